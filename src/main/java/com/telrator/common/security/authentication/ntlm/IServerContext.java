package com.telrator.common.security.authentication.ntlm;

/**
 * Server side of an NTLM handshake
 * 
 */
public interface IServerContext extends IContext
{
	/**
	 * Accept the client's type 1 or type 3 message
	 */
	void accept(byte[] token) throws SSPIException;

	/**
	 * The authenticated user, once the handshake is done
	 */
	String getUserName();

	/**
	 * The names of the groups of the given user
	 */
	String[] getGroups(String user) throws SSPIException;

	void impersonateClient();

	void revertImpersonation();

	/**
	 * The reply code of the failed authentication
	 */
	String getLastError();
}
