/**
 * Per-tile record that Level.loadLevel fills and Level.render reads for its sheet, position,
 * animation frame state and active flag.
 */
final class Tile
{
	byte  sheet      = 0;
	short x          = 0, y = 0;
	short width      = 0, yOffset = 0;
	byte  type       = 0;
	byte  frames     = 1;
	byte  frameWidth = 0;
	byte  animSpeed  = 0;
	byte  frameIndex = 0;
	byte  timer;
	
	boolean active = true;

	Tile()
	{
	}
}
