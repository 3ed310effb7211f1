package com.telrator.common.security.authentication.ntlm;

/**
 * Abstract base class for NtlmContexts
 * 
 */
abstract class WinbindContext implements IContext
{
	/**
	 * Object has been initialized (true initially)
	 */
	protected boolean initialized = true;

	/**
	 * Backend for dispose method
	 */
	protected abstract void dispose(boolean disposing) throws SSPIException;

	/**
	 * Close down the context
	 */
	public void dispose() throws SSPIException
	{
		// dispose(true) runs at most once. The initialized flag is cleared only if that call does
		// not throw.
		if (initialized)
		{
			dispose(true);
			initialized = false;
		}
	}

}
