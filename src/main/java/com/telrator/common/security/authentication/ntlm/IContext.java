package com.telrator.common.security.authentication.ntlm;

/**
 * Methods that the client and the server NTLM contexts share
 * 
 */
public interface IContext
{
	/**
	 * Set up the context
	 */
	void initialize() throws SSPIException;

	/**
	 * Did handshake complete?
	 */
	boolean done();

	/**
	 * The current token to pass to the other side
	 */
	byte[] getToken();

	/**
	 * Print out the current token in hex
	 */
	void hexDump(String label);

	/**
	 * Close down the context
	 */
	void dispose() throws SSPIException;
}
