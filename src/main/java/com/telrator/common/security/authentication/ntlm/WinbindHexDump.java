package com.telrator.common.security.authentication.ntlm;

import java.io.PrintStream;

/**
 * Hex dump of NTLM tokens
 * 
 */
class WinbindHexDump
{
	/**
	 * Print the label, then the first length bytes of data, 16 to a line: the offset, the bytes
	 * in hex and their printable ASCII.
	 */
	static void dumpHexData(PrintStream out, String label, byte[] data, int length)
	{
		out.println(label);
		for (int offset = 0; offset < length; offset += 16)
		{
			StringBuilder hex = new StringBuilder(String.format("%04x:", offset));
			StringBuilder ascii = new StringBuilder();
			for (int i = offset; i < offset + 16; i++)
			{
				if (i < length)
				{
					hex.append(String.format(" %02x", data[i] & 0xff));
					ascii.append((data[i] >= 0x20 && data[i] < 0x7f) ? (char) data[i] : '.');
				}
				else
					hex.append("   ");
			}
			out.println(hex + "  " + ascii);
		}
	}
}
