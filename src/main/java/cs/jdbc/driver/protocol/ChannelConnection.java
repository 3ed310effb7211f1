package cs.jdbc.driver.protocol;

import com.telrator.common.logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A connection over a non-blocking SocketChannel. It holds the channel, its SelectionKey and the
 * queue of pending output; the select thread finishes its connect and writes its output.
 * 
 */
public class ChannelConnection
{
	private final Logger logger = Logger.getLogger(getClass());

	protected final SocketChannel channel;
	protected SelectionKey key;

	/**
	 * Output not yet written to the channel
	 */
	protected final LinkedList<ByteBuffer> output = new LinkedList<ByteBuffer>();

	/**
	 * The first reason the connection was registered for close, null while open
	 */
	protected Throwable closeReason;

	private boolean initialized;

	protected ChannelConnection(SocketChannel channel)
	{
		this.channel = channel;
	}

	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * Close the channel, keeping the first reason, and release any caller waiting on the
	 * connection.
	 */
	public synchronized void registerForClose(Throwable reason)
	{
		if (closeReason == null)
			closeReason = reason;
		try
		{
			channel.close();
		}
		catch (IOException ex)
		{
			/*
			 * ignore errors while closing
			 */
		}
		notifyAll();
	}

	public synchronized boolean isConnectionInitialized()
	{
		return initialized;
	}

	public synchronized void connectionInitialized()
	{
		initialized = true;
	}

	/**
	 * Complete the channel's connect. A connection registered for close is left as it is.
	 */
	public synchronized void channelConnect() throws IOException
	{
		if (closeReason == null)
			channel.finishConnect();
	}

	/**
	 * Complete the connect of a connectable key, then wait for replies and pending output.
	 */
	public synchronized void finishConnect() throws IOException
	{
		channelConnect();
		connectionInitialized();
		key.interestOps(interestOps());
	}

	/**
	 * Write the pending output. Write interest is dropped once all of it is written.
	 */
	public synchronized void processOutput() throws IOException
	{
		while (!output.isEmpty())
		{
			channel.write(output.getFirst());
			if (output.getFirst().hasRemaining())
				return;
			output.removeFirst();
		}
		key.interestOps(interestOps());
	}

	/**
	 * The interest the connection's state needs: connect while the connect is pending, else
	 * read, plus write while output is pending.
	 */
	protected synchronized int interestOps()
	{
		if (!initialized)
			return SelectionKey.OP_CONNECT;
		return output.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE;
	}
}
