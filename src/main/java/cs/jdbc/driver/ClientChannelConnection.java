package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ChannelConnection;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The driver's client channel connection to its database server. Requests are queued as output
 * that the ReplySelectThread writes, and the replies it reads are handed to the caller waiting in
 * readReply.
 * 
 */
public class ClientChannelConnection extends ChannelConnection
{
	/**
	 * The select thread of all client channel connections, created and started on first use
	 */
	private static ReplySelectThread selectThread;

	/**
	 * Replies read but not yet taken by readReply
	 */
	private final LinkedList<byte[]> replies = new LinkedList<byte[]>();

	private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);

	/**
	 * Open a non-blocking channel, start its connect and hand it to the select thread.
	 */
	public ClientChannelConnection(String host, int port) throws IOException
	{
		super(SocketChannel.open());
		channel.configureBlocking(false);
		if (channel.connect(new InetSocketAddress(host, port)))
			connectionInitialized();
		getSelectThread().registerPendingRequest(this);
	}

	static synchronized ReplySelectThread getSelectThread()
	{
		if (selectThread == null)
		{
			selectThread = new ReplySelectThread();
			selectThread.start();
		}
		return selectThread;
	}

	/**
	 * Queue the request as output for the select thread to write.
	 */
	public void sendRequest(byte[] request)
	{
		synchronized (this)
		{
			output.add(ByteBuffer.wrap(request));
		}
		getSelectThread().registerPendingRequest(this);
	}

	/**
	 * Wait for the next reply. Once the connection is registered for close, this throws an
	 * IOException caused by the close reason.
	 */
	public synchronized byte[] readReply() throws IOException, InterruptedException
	{
		while (replies.isEmpty() && closeReason == null)
			wait();
		if (replies.isEmpty())
			throw new IOException("Connection closed: " + closeReason, closeReason);
		return replies.removeFirst();
	}

	/**
	 * Register the channel with the selector, or set the interest of its existing key. A key that
	 * is no longer valid, for example that of a closed selector, is replaced by a new
	 * registration.
	 */
	synchronized void handlePendingRequest(Selector selector) throws IOException
	{
		if (key == null || !key.isValid())
			key = channel.register(selector, interestOps(), this);
		else
			key.interestOps(interestOps());
	}

	/**
	 * Read what has arrived and hand it to the caller waiting for the reply. End of stream
	 * registers the connection for close.
	 */
	synchronized void readReady() throws IOException
	{
		readBuffer.clear();
		int count = channel.read(readBuffer);
		if (count < 0)
			registerForClose(new EOFException("Connection closed by the server"));
		else if (count > 0)
		{
			replies.add(Arrays.copyOf(readBuffer.array(), count));
			notifyAll();
		}
	}
}
