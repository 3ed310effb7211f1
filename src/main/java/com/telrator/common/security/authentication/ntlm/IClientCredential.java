package com.telrator.common.security.authentication.ntlm;

/**
 * The account that a client context authenticates as
 * 
 */
public interface IClientCredential
{
	String getUser();

	String getDomain();

	char[] getPassword();
}
