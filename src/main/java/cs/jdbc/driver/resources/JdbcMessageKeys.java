package cs.jdbc.driver.resources;

/**
 * Marks the classes that read their messages from the JdbcMessages resource bundle
 * 
 */
public interface JdbcMessageKeys
{
}
