package cs.jdbc.driver;

/**
 * Connects to the host and port of the first two arguments, sends each further argument as a
 * request and prints each reply as text.
 * 
 */
public class ChannelExample
{
	public static void main(String[] args) throws Exception
	{
		ClientChannelConnection conn = new ClientChannelConnection(args[0], Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++)
		{
			conn.sendRequest(args[i].getBytes());
			System.out.println(new String(conn.readReply()));
		}
	}
}
