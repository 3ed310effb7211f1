/*
 * Holds the user, domain and password passed to the constructor and returns them unchanged through
 * IClientCredential.
 */
package com.telrator.common.security.authentication.ntlm;

/**
 * User, domain and password handed to the ntlm_auth client helper
 * 
 */
public class WinbindClientCredential implements IClientCredential
{
	private final String user;
	private final String domain;
	private final char[] password;

	public WinbindClientCredential(String user, String domain, char[] password)
	{
		this.user = user;
		this.domain = domain;
		// The array is stored as given, so later changes the caller makes to it show through
		// getPassword.
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getDomain()
	{
		return domain;
	}

	public char[] getPassword()
	{
		return password;
	}
}
