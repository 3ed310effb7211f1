package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Client side of NTLM authentication through the ntlm_auth helper.
 * 
 */
class WinbindClientContext extends WinbindContext implements IClientContext
{
	private static Logger logger = Logger.getLogger(WinbindClientContext.class);

	/**
	 * Two-letter reply codes that the helper puts at the start of each answer line.
	 */
	public static final String[] helperResponse = { "TT", "AF", "NA", "BH" };

	/**
	 * Local Helper process
	 */
	private Process auth;

	/**
	 * input pipe from auth
	 */
	private BufferedReader dis;

	/**
	 * output pipe to auth
	 */
	private BufferedWriter dos;

	private boolean started = false;
	private boolean disposing = false;
	private String token;

	private String code;
	private boolean done;

	private IClientCredential credential;

	/**
	 * The helper is started and the first message is read here, so a launch or handshake failure
	 * shows up as an SSPIException from the constructor.
	 */
	WinbindClientContext(IClientCredential credential) throws SSPIException
	{
		this.credential = credential;
		initialize();
	}

	@Override
	public void dispose(boolean disposing)
	{
		try
		{
			// The helper is stopped only while running and only if no earlier dispose was
			// recorded. The finally block records the flag even when stopping throws.
			if (started && !this.disposing)
				stop();
		}
		catch (IOException exception)
		{
			throw new RuntimeException(exception);
		}
		finally
		{
			this.disposing = disposing;
		}
	}

	public void initialize() throws SSPIException
	{
		// Calling initialize again while the helper is running does nothing.
		if (started)
			return;

		try
		{
			// A null user or domain becomes an empty argument string, which is still passed to the
			// process.
			String user_arg = (credential.getUser() != null) ? "--username=" + credential.getUser() : "";
			String domain_arg = (credential.getDomain() != null) ? "--domain=" + credential.getDomain() : "";
			ProcessBuilder pb = new ProcessBuilder("ntlm_auth", "--helper-protocol=ntlmssp-client-1", "--diagnostics", user_arg, domain_arg);
			auth = pb.start();

			logger.info("Client context started");

			dis = new BufferedReader(new InputStreamReader(auth.getInputStream()));
			dos = new BufferedWriter(new OutputStreamWriter(auth.getOutputStream()));

			started = true;
			done = false;

			// The password has to be acknowledged before YR is written. Any reply other than OK
			// ends setup with an IOException.
			if (credential.getPassword() != null)
				doPW(String.valueOf(credential.getPassword()));
			doYR();
			code = readCode();
			token = readData();
		}
		catch (IOException exception)
		{
			// The started flag separates a failure to launch the helper from a failure after the
			// pipes were opened. A started helper is stopped before the exception leaves.
			String message = started ? "Error in winbind YR handshake" : "ntlm_auth could not be started";
			try
			{
				if (started)
					stop();
			}
			catch (IOException stopException)
			{
				// ignore
			}
			throw new SSPIException(message, exception);
		}
	}

	/**
	 * Did handshake complete?
	 */
	public boolean done()
	{
		return done;
	}

	/**
	 * Print out current negotiate tokens in hex
	 */
	@Override
	public void hexDump(String label)
	{
		byte[] btoken = getToken();
		if (btoken == null)
		{
			btoken = new byte[0];
		}
		WinbindHexDump.dumpHexData(System.out, label, btoken, btoken.length);
	}

	/**
	 * Do handshake based on passed in type 2 message
	 */
	public void handshake(byte[] token) throws SSPIException
	{
		String message = Base64.encode(token);

		try
		{
			// Whatever the reply, the finally block below stops the helper, so this context serves
			// a single handshake call.
			doCommand("TT", message);

			code = readCode();
			this.token = readData();

			// AF and the failure codes both set done. A TT reply leaves done false.
			if ("AF".equals(code))
			{
				done = true;
			}
			else if ("BH".equals(code) || "NA".equals(code))
			{
				done = true;
				logger.info("Authentication failed");
			}
		}
		catch (IOException exception)
		{
			throw new SSPIException("Handshake error [" + code + "]", exception);
		}
		finally
		{
			try
			{
				if (started)
					stop();
			}
			catch (IOException exception)
			{
				// ignore
			}
		}
	}

	/**
	 * Get the token data to pass to the service
	 */
	public byte[] getToken()
	{
		// A null token gives an empty array, never null.
		return (token == null) ? new byte[0] : Base64.decode(token);
	}

	/** Hand the password to the Helper */
	private void doPW(String password) throws IOException
	{
		dos.write("PW ");
		dos.write(Base64.encode(password.getBytes()));
		dos.newLine();
		dos.flush();

		logger.info("Client context writes PW");

		String reply = dis.readLine();
		if (reply == null || !reply.startsWith("OK"))
			throw new IOException("ntlm_auth did not accept the password");
	}

	/** Start the negotiate process */
	private void doYR() throws IOException
	{
		dos.write("YR ");
		dos.newLine();
		dos.flush();

		logger.info("Client context writes YR");
	}

	/** Send data and command to Helper */
	private void doCommand(String command, String data) throws IOException
	{
		if (Base64.decode(data) != null)
		{
			dos.write(command + " ");
			dos.write(data);
			dos.newLine();
			dos.flush();
		}
		logger.info("Client context writes " + command);
	}

	/** Read response code from Helper */
	private String readCode() throws IOException
	{
		char[] chars = new char[2];
		char[] one = new char[1];

		// A reply line is two code characters, one separator character, then the data that
		// readData reads up to the end of the line.
		dis.read(chars, 0, 2);
		dis.read(one, 0, 1);

		String ret = new String(chars);
		logger.info("Client context read " + ret);

		return ret;
	}

	/** Read response data from Helper */
	private String readData() throws IOException
	{
		return dis.readLine();
	}

	private void stop() throws IOException
	{
		dos.close();
		dis.close();
		auth.destroy();
		// Clearing started lets a later initialize launch a new helper.
		started = false;
		logger.info("Client context stopped");
	}

	private boolean isStarted()
	{
		return started;
	}
}
