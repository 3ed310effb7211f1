/*
 * Drives ClientChannelConnection against loopback servers started per test: echoed requests, a
 * refused connect, a close by the server, and shutdown of a separate select thread. readReply
 * waits without a time limit, so each test's timeout turns a hang into a failure.
 */
package cs.jdbc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ClientChannelConnectionTest
{
	/**
	 * A loopback server for one connection: it echoes what it reads, or closes the connection at
	 * once.
	 */
	private static ServerSocket server(final boolean echo) throws IOException
	{
		// Port 0 picks a free port, and a backlog of 1 is enough because the thread accepts only
		// one connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					byte[] buffer = new byte[8192];
					int count;
					// Echoes until read returns -1 at end of stream; without echo,
					// try-with-resources closes the socket right after accept.
					while (echo && (count = socket.getInputStream().read(buffer)) > 0)
						socket.getOutputStream().write(buffer, 0, count);
				}
				catch (IOException ex)
				{
					/*
					 * the test has ended the connection
					 */
				}
			}
		};
		// A daemon thread, so one still blocked in accept or read cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static ClientChannelConnection connect(ServerSocket server) throws IOException
	{
		return new ClientChannelConnection(server.getInetAddress().getHostAddress(), server.getLocalPort());
	}

	@Test(timeout = 10000)
	public void repliesComeBackInOrder() throws Exception
	{
		try (ServerSocket server = server(true))
		{
			ClientChannelConnection conn = connect(server);
			conn.sendRequest("SELECT 1".getBytes());
			assertEquals("SELECT 1", new String(conn.readReply()));
			// Sending the second request only after the first reply keeps both echoes out of a
			// single read, which readReady would return as one reply.
			conn.sendRequest("SELECT 2".getBytes());
			assertEquals("SELECT 2", new String(conn.readReply()));
		}
	}

	@Test(timeout = 10000)
	public void refusedConnectFailsTheReply() throws Exception
	{
		// Closing the listener frees a port with nothing listening on it, so the connect is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		ClientChannelConnection conn = connect(closed);
		try
		{
			conn.readReply();
			fail("a refused connect gave a reply");
		}
		catch (IOException ex)
		{
			// readReply passes the close reason as the cause, so this checks that the refused
			// connect's ConnectException is what closed the connection.
			assertTrue(ex.getCause() instanceof ConnectException);
		}
	}

	@Test(timeout = 10000, expected = IOException.class)
	public void closeByTheServerFailsTheReply() throws Exception
	{
		try (ServerSocket server = server(false))
		{
			// The server closes at once, so readReady sees end of stream and registers an
			// EOFException, and readReply then throws.
			connect(server).readReply();
		}
	}

	@Test(timeout = 10000)
	public void shutdownEndsTheThread() throws Exception
	{
		// A new thread rather than the shared one from getSelectThread, so other connections keep
		// theirs. The join is bounded, so isAlive is checked after at most five seconds.
		ReplySelectThread thread = new ReplySelectThread();
		thread.start();
		thread.shutdown();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
