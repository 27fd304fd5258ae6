/**
 * Singly linked entry holding a kind, a value and a slot, chained through next.
 */
final class Node
{
	public byte		kind;
	public short	value		= 0;
	public byte		slot;
	Node		 	next;
	
	Node() {}
}
