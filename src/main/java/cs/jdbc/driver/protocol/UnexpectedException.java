package cs.jdbc.driver.protocol;

/**
 * Unchecked wrapper of a failure that the driver does not expect to happen
 * 
 */
public class UnexpectedException extends RuntimeException
{
	public UnexpectedException(Throwable cause)
	{
		super(cause);
	}
}
