/*
 * Runs the server side of an NTLM exchange through the ntlm_auth helper in squid-2.5-ntlmssp mode,
 * talking to it line by line over its standard pipes. The first accept call launches the helper
 * and sends the client's token with YR. Later calls send each token with KK until the helper
 * answers AF, NA or BH. Each reply is a two-letter code, one separator character, then a base64
 * line that getToken decodes. The started and done flags, shared by accept, stop and dispose,
 * decide which step runs next. getGroups runs id on its own to list a user's groups.
 */
package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

class WinbindServerContext extends WinbindContext implements IServerContext
{
	private static Logger logger = Logger.getLogger(WinbindServerContext.class);

	public static final String[] helperResponse = { "TT", "AF", "NA", "BH" };

	private Process auth;
	private BufferedReader dis;
	private BufferedWriter dos;

	private boolean started = false;
	private boolean done = false;

	private String code;
	private String token;
	private WinbindServerCredential credential;

	private String error;
	private String user;

	WinbindServerContext(WinbindServerCredential credential) throws SSPIException
	{
		this.credential = credential;
		initialize();
	}

	public void initialize() throws SSPIException
	{
		// Only clears the flags; the helper process is not launched until the first accept call.
		started = false;
		done = false;
	}

	public void revertImpersonation()
	{
		// TODO: implement
		logger.info("revertImpersonation: Not implemented");
	}

	public void impersonateClient()
	{
		// TODO: implement
		logger.info("impersonateClient: Not implemented");
	}

	public void accept(byte[] token) throws SSPIException
	{
		try
		{
			if (!isStarted())
			{
				start();
				// A null token still sends a bare "YR " line, since doYR writes only non-empty
				// data.
				doYR((token == null) ? null : Base64.encode(token));
				code = readCode();
				this.token = readData();
			}
			else if (!done)
			{
				doKK(Base64.encode(token));
				code = readCode();
				this.token = readData();

				if ("AF".equals(code))
				{
					done = true;
					// On AF the helper's data line is the authenticated user name, which
					// getUserName returns only after done is set.
					user = this.token;
				}
				else if (("BH".equals(code)) || ("NA".equals(code)))
				{
					logger.info("Authentication failed");
					// Keeps the helper's failure code for getLastError until stop clears it.
					error = code;
					done = true;
					throw new SSPIException("Authentication failed.");
				}
			}
			else
			{
				// A call after the exchange has finished sends nothing to the helper and only
				// records this message.
				logger.warn("Invalid server context state");
				error = "Invalid server context state";
				done = true;
			}
		}
		catch (IOException exception)
		{
			logger.log("server context setup error", exception);
			throw new SSPIException("Handshake error [" + code + "]", exception);
		}
	}

	/**
	 * Stops the helper only if one is running, and wraps a failure to close the pipes in an
	 * SSPIException.
	 */
	protected void dispose(boolean disposing) throws SSPIException
	{
		try
		{
			if (started)
				stop();
		}
		catch (IOException exception)
		{
			logger.log("server context dispose error", exception);
			throw new SSPIException("Error stopping ntlm_auth helper", exception);
		}
	}

	public boolean done()
	{
		return done;
	}

	public byte[] getToken()
	{
		return (token == null) ? new byte[0] : Base64.decode(token);
	}

	public void hexDump(String label)
	{
		byte[] btoken = getToken();
		if (btoken == null)
		{
			btoken = new byte[0];
		}
		WinbindHexDump.dumpHexData(System.out, label, btoken, btoken.length);
	}

	public String getUserName()
	{
		if (done())
		{
			return user;
		}
		return null;
	}

	public String[] getGroups(String user) throws SSPIException
	{
		List<String> groups = new ArrayList<String>();
		int retVal = 0;
		try
		{
			ProcessBuilder pb = new ProcessBuilder("id", user);
			Process proc = pb.start();
			retVal = proc.waitFor();
			// A non-zero exit from id raises nothing and yields an empty group array.
			if (retVal == 0)
			{
			    BufferedReader in = new BufferedReader(
			            new InputStreamReader(proc.getInputStream()));
			    String line = in.readLine();
			    in.close();
			    System.out.println("Line: " + line);
			    // The groups= field lists the groups as id(name), separated by commas.
			    int field = line.indexOf("groups=");
			    // For a line such as "uid=1000(u) gid=1000(g) groups=1000(g),27(sudo)", the split
			    // gives "1000(g)" and "27(sudo)", and the regex keeps the text in parentheses,
			    // giving g and sudo.
			    if (field >= 0)
			        for (String group : line.substring(field + "groups=".length()).split(","))
			            groups.add(group.replaceAll(".*\\((.*)\\)", "$1"));
			}
		}
		catch (Exception e)
		{
			// retVal is still 0 here if the failure came before waitFor returned.
			throw new SSPIException("Unable to run id for user " + user + " return code " + retVal, e);
		}
		return groups.toArray(new String[0]);
	}

	private void start() throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder("ntlm_auth", "--helper-protocol=squid-2.5-ntlmssp", "--diagnostics");
		auth = pb.start();
		dis = new BufferedReader(new InputStreamReader(auth.getInputStream()));
		dos = new BufferedWriter(new OutputStreamWriter(auth.getOutputStream()));
		started = true;
		user = null;
		logger.info("Server context started");
	}

	private void doYR(String data) throws IOException
	{
		dos.write("YR ");
		if ((data != null) && (data.length() > 0))
			dos.write(data);
		dos.newLine();
		dos.flush();

		logger.info("Server context writes YR");
	}

	private void doKK(String data) throws IOException
	{
		dos.write("KK ");
		dos.write(data);
		dos.newLine();
		dos.flush();

		logger.info("Server context writes KK");
	}

	/**
	 * Consumes the two code characters and then the separator after them, so that readData begins
	 * at the payload.
	 */
	private String readCode() throws IOException
	{
		char[] chars = new char[2];
		char[] one = new char[1];

		dis.read(chars, 0, 2);
		dis.read(one, 0, 1);

		String ret = new String(chars);
		logger.info("Server context read " + ret);

		return ret;
	}

	private String readData() throws IOException
	{
		return dis.readLine();
	}

	/**
	 * Clears code, token and error along with the flags, so a later accept launches a fresh helper
	 * and starts with YR again.
	 */
	private void stop() throws IOException
	{
		dos.close();
		dis.close();
		auth.destroy();
		started = false;
		done = false;

		code = null;
		token = null;
		error = null;

		logger.info("Server context stopped");
	}

	private boolean isStarted()
	{
		return started;
	}

	public String getLastError()
	{
		return error;
	}
}
