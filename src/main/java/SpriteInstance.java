final class SpriteInstance
{
	TileSheet sprite = null;
	short x, y, width;
	byte direction;
	byte state = 0;
	byte flags = 0;
	byte layer;
	short speed;
	byte alpha;
	short animTick = 0;
	long elapsedTime = 0L; 
	Node drawItem = new Node();
	
	public SpriteInstance()
	{
		// Kind 1 makes DrawQueue.drawAll hand this entry to Game.effects.
		drawItem.kind = 1;
	}
}
