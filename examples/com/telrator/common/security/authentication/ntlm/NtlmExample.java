package com.telrator.common.security.authentication.ntlm;

import java.util.Arrays;

/**
 * Authenticates the user, domain and password of the arguments through a client and a server
 * context, then prints the user name and groups that the server context gives.
 * 
 */
public class NtlmExample
{
	public static void main(String[] args) throws Exception
	{
		WinbindClientContext client = new WinbindClientContext(
			new WinbindClientCredential(args[0], args[1], args[2].toCharArray()));
		WinbindServerContext server = new WinbindServerContext(new WinbindServerCredential());
		try
		{
			client.hexDump("Type 1");
			server.accept(client.getToken());
			server.hexDump("Type 2");
			client.handshake(server.getToken());
			client.hexDump("Type 3");
			server.accept(client.getToken());
			System.out.println("User: " + server.getUserName());
			System.out.println("Groups: " + Arrays.toString(server.getGroups(args[0])));
		}
		finally
		{
			client.dispose();
			server.dispose();
		}
	}
}
