final class SpriteInstance
{
	TileSheet sprite = null;
	short x, y, behavior;
	byte direction;
	byte state = 0;
	byte frame = 0;
	byte type;
	short height;
	byte variant;
	short animTick = 0;
	long nextFrameTime = 0L; 
	Node drawItem = new Node();
	
	public SpriteInstance()
	{
		// Kind 1 makes DrawQueue.drawAll hand this entry to Game.effects.
		drawItem.kind = 1;
	}
}
