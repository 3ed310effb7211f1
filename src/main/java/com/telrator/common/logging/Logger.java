package com.telrator.common.logging;

/**
 * Plain logger: each call writes one line, the level, the class name and the message, to
 * System.err, followed by the stack trace where a Throwable is given.
 * 
 */
public class Logger
{
	private final String name;

	private Logger(String name)
	{
		this.name = name;
	}

	/**
	 * The logger of the given class
	 */
	public static Logger getLogger(Class<?> type)
	{
		return new Logger(type.getName());
	}

	public void debug(String message)
	{
		write("DEBUG", message, null);
	}

	public void info(String message)
	{
		write("INFO", message, null);
	}

	public void warn(String message)
	{
		write("WARN", message, null);
	}

	public void error(Throwable throwable)
	{
		write("ERROR", String.valueOf(throwable), throwable);
	}

	public void log(String message, Throwable throwable)
	{
		write("ERROR", message, throwable);
	}

	private void write(String level, String message, Throwable throwable)
	{
		System.err.println(level + " " + name + " " + message);
		if (throwable != null)
			throwable.printStackTrace();
	}
}
