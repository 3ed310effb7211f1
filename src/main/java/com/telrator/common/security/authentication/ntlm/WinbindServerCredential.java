package com.telrator.common.security.authentication.ntlm;

/**
 * Credential of a server context. The ntlm_auth server helper checks the client through
 * winbindd, so it holds nothing.
 * 
 */
public class WinbindServerCredential
{
}
