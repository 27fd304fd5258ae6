/**
 * Pair of short coordinates; Level.toScreenPoint returns a new one on each call.
 */
final class Point
{
	public short x = 0, y = 0;

	public Point()
	{

	}

}
