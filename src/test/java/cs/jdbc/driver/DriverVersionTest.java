/*
 * Captures what DriverVersion.main prints to System.out and compares the first line with the
 * expected banner.
 */
package cs.jdbc.driver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DriverVersionTest
{
	@Test
	public void mainPrintsTheVersionBanner()
	{
		PrintStream standardOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			DriverVersion.main(new String[0]);
		}
		finally
		{
			// Restored in finally, so later tests print to the real stream even if main throws; \R
			// splits on any line break.
			System.setOut(standardOut);
		}
		assertEquals("Example JDBC driver version 6.2.5/JDK 1.6.0_22 compiled with -source 1.5/2013-12-06 08:05:18 PST",
			printed.toString().split("\\R")[0]);
	}
}
