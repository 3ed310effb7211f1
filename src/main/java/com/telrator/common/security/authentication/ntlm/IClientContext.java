package com.telrator.common.security.authentication.ntlm;

/**
 * Client side of an NTLM handshake
 * 
 */
public interface IClientContext extends IContext
{
	/**
	 * Do handshake based on passed in type 2 message
	 */
	void handshake(byte[] token) throws SSPIException;
}
