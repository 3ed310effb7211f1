package cs.jdbc.driver;

/**
 * A self-documenting program that displays the driver version
 * information. It is documented as a java program to facilitate its use in
 * various developer environments. Some development environments display the
 * jars as closed and make it inconvenient to display the information directly.
 * 
 * This is a stand alone utility with no dependencies. It displays its output on
 * the standard output stream.
 * 
 */
public class DriverVersion
{
	/**
	 * Public no-argument constructor. main needs no instance.
	 */
	public DriverVersion()
	{}

	/*
	 * Main program, used to display this information without initializing the
	 * current driver suite.
	 */
	public static void main(String[] args)
	{
		// The version and build text are fixed literals, so the output does not depend on any
		// driver class being loaded or initialized.
		System.out.println("Example JDBC driver version " +
				"6.2.5/JDK 1.6.0_22" + " compiled with -source " +
			"1.5" + "/" + "2013-12-06 08:05:18 PST");
		System.out.println("");
		System.out.println("Confidential property of Example Data Systems");
		System.out.println("Copyright 2013");
		System.out.println("Example Data Systems, Inc. All rights reserved.");
	}
}
