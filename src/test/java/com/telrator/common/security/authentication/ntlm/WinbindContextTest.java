/*
 * Exercises the winbind NTLM contexts against a live winbindd: a full handshake with the right
 * password, refusal of a wrong one, and group lookup. Each test builds its own server context, and
 * authenticate sends the three messages in the order the contexts require.
 */
package com.telrator.common.security.authentication.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Runs against the winbindd and the account BACKEND\ntlmuser of .ci/setup-winbind.
 */
public class WinbindContextTest
{
	private static WinbindClientContext client(String password) throws SSPIException
	{
		return new WinbindClientContext(new WinbindClientCredential("ntlmuser", "BACKEND", password.toCharArray()));
	}

	/**
	 * The whole handshake: type 1 to the server, its challenge to the client, type 3 to the server
	 */
	private static void authenticate(WinbindServerContext server, String password) throws SSPIException
	{
		WinbindClientContext client = client(password);
		server.accept(client.getToken());
		client.handshake(server.getToken());
		server.accept(client.getToken());
	}

	@Test
	public void handshakeAuthenticatesAndDisposeStopsTheHelper() throws SSPIException
	{
		WinbindServerContext server = new WinbindServerContext(new WinbindServerCredential());
		authenticate(server, "Ntlm-Pass1");
		assertTrue(server.done());
		assertEquals("BACKEND\\ntlmuser", server.getUserName());

		// After dispose the context no longer reports done, yet it still accepts a fresh type 1
		// message and answers it with a challenge.
		server.dispose();
		assertFalse(server.done());
		WinbindClientContext client = client("Ntlm-Pass1");
		server.accept(client.getToken());
		client.dispose();
		byte[] challenge = server.getToken();
		// An NTLM message starts with the NTLMSSP signature and carries its type at offset 8, so 2
		// marks a type 2 challenge. The client was already disposed, so the challenge does not
		// depend on it.
		assertEquals("NTLMSSP", new String(challenge, 0, 7));
		assertEquals(2, challenge[8]);
	}

	@Test
	public void wrongPasswordIsRefused() throws SSPIException
	{
		WinbindServerContext server = new WinbindServerContext(new WinbindServerCredential());
		try
		{
			// The exception may come from any step of authenticate; fail runs only if all three
			// steps succeed.
			authenticate(server, "Wrong-Pass1");
			fail("a wrong password was accepted");
		}
		catch (SSPIException ex)
		{
			assertEquals("Authentication failed.", ex.getMessage());
		}
		// The reply code of the refused attempt can still be read from the server after the
		// exception.
		assertEquals("NA", server.getLastError());
	}

	@Test
	public void groupsAreReadFromId() throws SSPIException
	{
		WinbindServerContext server = new WinbindServerContext(new WinbindServerCredential());
		assertTrue(Arrays.asList(server.getGroups("ntlmuser")).containsAll(Arrays.asList("ntlmuser", "users")));
		// An unknown user yields an empty array rather than an exception, and getGroups needs no
		// handshake first.
		assertArrayEquals(new String[0], server.getGroups("no-such-user"));
	}
}
