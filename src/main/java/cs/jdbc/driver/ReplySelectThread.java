package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The ReplySelectThread does the asynchronous reply handling for the
 * receive-side of the ClientChannelConnection. It finishes connects, reads
 * replies, writes pending output and registers failed connections for close.
 * 
 * See ReplySelectThread.run for details.
 * 
 */
class ReplySelectThread extends Thread implements JdbcMessageKeys
{
	/*
	 * Thresholds for detecting the Windows selector bug 4881228: too many
	 * zero-result selects in quick succession.
	 */
	private static final int ZERO_SELECT_COUNT_THRESHOLD = 100;
	/**
	 * Zero-result selects more than this many milliseconds apart count as isolated and reset the
	 * count. For example, 101 zero selects, each within 1000 ms of the previous one, trigger the
	 * workaround.
	 */
	private static final long ZERO_SELECT_TIME_THRESHOLD = 1000L;
	private LinkedList pending;
	private Object pendingMutex;
	private Selector selector;
	private volatile boolean isShutdown;
	private int consecutiveZeroSelectCount;

	/*
	 * the last time select() returned zero, in currentTimeMillis
	 */
	private long lastZeroSelectTime;

	ReplySelectThread()
	{
		super("DbChannel-ReplySelectThread");
		// Daemon, so this thread never keeps the JVM alive by itself.
		setDaemon(true);
		this.pending = new LinkedList();
		this.pendingMutex = new Object();
		/* disable the interrupt state if it is set */
		Thread.interrupted();
		try
		{
			this.selector = Selector.open();
		}
		catch (IOException ex)
		{
			throw new UnexpectedException(ex);
		}
	}

	public void registerPendingRequest(ClientChannelConnection conn)
	{
		synchronized (pendingMutex)
		{
			pending.add(conn);
			// The wakeup makes a blocked select return, so the new request is handled in
			// processPendingRequests.
			wakeup();
		}
	}

	public void wakeup()
	{
		// The select thread does not need to wake itself, because it processes pending requests
		// after every select.
		if (Thread.currentThread() != this)
			selector.wakeup();
	}

	/*
	 * Detects the Windows selector bug 4881228: select() returning zero
	 * repeatedly in rapid succession.
	 */
	private boolean isWindowsChannelBug4881228(int readyCount)
	{
		// The check applies only where the file separator is a backslash.
		if (File.separatorChar != '\\')
		{
			/* not windows */
			return false;
		}
		if (readyCount != 0)
		{
			/* select returned something */
			consecutiveZeroSelectCount = 0;
			return false;
		}
		final long curTime = System.currentTimeMillis();
		// On the first zero select lastZeroSelectTime is 0, so the elapsed time is large and
		// counting starts over.
		final long elapsedTime = curTime - lastZeroSelectTime;
		lastZeroSelectTime = curTime;
		if (elapsedTime > ZERO_SELECT_TIME_THRESHOLD)
		{
			/*
			 * an isolated zero select; start counting again.
			 */
			consecutiveZeroSelectCount = 0;
			return false;
		}
		else
		{
			/*
			 * zero selects in quick succession; after too many of them, treat
			 * it as the bug.
			 */
			consecutiveZeroSelectCount++;
			if (consecutiveZeroSelectCount > ZERO_SELECT_COUNT_THRESHOLD)
			{
				consecutiveZeroSelectCount = 0;
				// Setting this to 0 makes the next zero select count as isolated.
				lastZeroSelectTime = 0L;
				return true;
			}
			return false;
		}
	}

	public void run()
	{
		while (!isShutdown)
		{
			try
			{
				int readyCount = selector.select();
				/* disable the interrupt state if it is set */
				Thread.interrupted();
				if (isWindowsChannelBug4881228(readyCount))
				{
					/*
					 * close every connection waiting for connect or read, then
					 * replace the selector with a new one.
					 */
					Set keys = selector.keys();
					Iterator keyIter = keys.iterator();
					while (keyIter.hasNext())
					{
						final SelectionKey key = (SelectionKey) keyIter.next();
						final int interestOps = key.interestOps();
						// Keys that are interested only in writing are skipped and left open.
						if ((interestOps & SelectionKey.OP_CONNECT) == 0
							&& (interestOps & SelectionKey.OP_READ) == 0)
							continue;
						final ChannelConnection conn = (ChannelConnection) key
							.attachment();
						conn.getLogger().debug("windows channel bug 4881228");

						Exception ex = new IllegalStateException(msg("1906501"));
						conn.registerForClose(ex);
						/*
						 * complete the connect of connections that are not yet
						 * initialized.
						 */
						if (!conn.isConnectionInitialized())
						{
							conn.channelConnect();
							conn.connectionInitialized();
						}
					}
					// Closing the selector cancels all of its keys. The new selector watches only
					// channels registered afterwards, for example through processPendingRequests.
					selector.close();
					selector = Selector.open();
				}
				else if (readyCount > 0)
				{
					Set keys = selector.selectedKeys();
					Iterator keyIter = keys.iterator();
					while (keyIter.hasNext())
					{
						final SelectionKey key = (SelectionKey) keyIter.next();
						/*
						 * remove from the selected set so it is not handled
						 * again.
						 */
						keyIter.remove();
						try
						{
							// A connectable key is only finished on this pass. Reading and writing
							// wait for a later select.
							if (key.isValid() && key.isConnectable())
							{
								((ChannelConnection) key.attachment())
									.finishConnect();
							}
							else
							{
								if (key.isValid() && key.isReadable())
									((ClientChannelConnection) key.attachment())
										.readReady();
								if (key.isValid() && key.isWritable())
									((ChannelConnection) key.attachment())
										.processOutput();
							}
						}
						catch (Throwable t)
						{
							// A failure on one key closes only that connection, and the loop
							// continues with the remaining keys.
							t.printStackTrace();
							((ChannelConnection) key.attachment())
								.registerForClose(t);
						}
					}
				}
				// This runs after every select, including wakeups with no ready keys, so newly
				// registered requests are always picked up.
				processPendingRequests();
			}
			catch (ClosedSelectorException ex)
			{
				/*
				 * selector has been closed
				 */
			}
			catch (Throwable t)
			{
				/*
				 * throttle back on unexpected exceptions.
				 */
				t.printStackTrace();
				try
				{
					// Pauses for one second before the next select so repeated failures do not
					// spin the loop.
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					/*
					 * ignore and continue processing
					 */
				}
			}
		}
		if (selector != null)
		{
			try
			{
				selector.close();
			}
			catch (IOException ex)
			{
				/*
				 * ignore errors while closing
				 */
			}
		}
	}

	private void processPendingRequests()
	{
		LinkedList list;
		synchronized (pendingMutex)
		{
			// The list is swapped under the lock so handlePendingRequest runs without holding
			// pendingMutex. Requests added in the meantime go to the new list, and their wakeup
			// causes another pass.
			list = pending;
			pending = new LinkedList();
		}
		while (list.size() > 0)
		{
			final ClientChannelConnection conn = (ClientChannelConnection) list
				.removeFirst();
			try
			{
				conn.handlePendingRequest(selector);
			}
			catch (IOException ex)
			{
				final IOException iex = new IOException(msg("1906502"));
				iex.initCause(ex);
				conn.getLogger().error(iex);
			}
		}
	}

	public void shutdown()
	{
		// isShutdown is volatile. The wakeup makes select return so the loop sees the flag and
		// then closes the selector.
		isShutdown = true;
		wakeup();
	}

	private static final ResourceBundle rb = ResourceBundle
		.getBundle("cs.jdbc.driver.resources.JdbcMessages");

	private static String msg(String key)
	{
		return rb.getString(key);
	}
}
