/*
 * Holds draw entries in a singly linked list kept in ascending value order, then draws them front
 * to back, dispatching by kind to the player, effects or enemy manager.
 */
import javax.microedition.lcdui.Graphics;

final class DrawQueue
{
	public Node head = null;

	//->Methods
	public final void insertSorted(Node node)
	{
		if(head == null)
		{
			node.next = null;
			head = node;
			return;
		}

		Node current = head;
		Node prev = null;
		// Strict comparison places a new node before existing equal values, so inserting 5 into
		// 3,5 gives 3, new 5, old 5.
		while(current != null && node.value > current.value)
		{
			prev = current;
			current = current.next;
		}

		if(current == null)
		{
			prev.next = node;
			node.next = null;
			return;
		}
		
		if(prev == null) //Insert at beginning
		{
			node.next = current;
			head = node;
			return;
		}
		
		//Insert in the middle
		node.next = current;
		prev.next = node;
		return;
	}
	
	public final void clear()
	{
		head = null;
	}
	
	public final void drawAll(Graphics g)
	{
		Node current = head;
		while(current != null)
		{
			switch(current.kind)
			{
				case 0: Game.player.draw(g); break;
				case 1:  Game.effects.drawItem(g, current.slot); break;
				case 2: Game.enemyManager.draw(g, current.slot); break;
			}
			current = current.next;
		}
		// Drawing empties the queue, so entries must be inserted again every frame.
		head = null;
	}	
}
