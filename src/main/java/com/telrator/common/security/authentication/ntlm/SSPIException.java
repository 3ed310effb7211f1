/*
 * Checked exception declared by the NTLM context methods, carrying a message and, optionally, the
 * underlying cause.
 */
package com.telrator.common.security.authentication.ntlm;

/**
 * Failure of an NTLM context
 * 
 */
public class SSPIException extends Exception
{
	public SSPIException(String message)
	{
		super(message);
	}

	public SSPIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
