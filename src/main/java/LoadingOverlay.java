/*
 * Draws a black full-screen overlay with either a text line scrolling leftward or a three-frame
 * image animation stepping every 280 ms, chosen by state. update runs the step for the current
 * state and aborts once an armed deadline has passed. abortLoading returns the canvas to state 0
 * and resets the overlay, and when no save data exists it also resets the game and builds menu 2.
 */
import javax.microedition.lcdui.Graphics;

final class LoadingOverlay
{
	private byte state;
	private TileSheet frameImage;
	private long scrollDeadline;
	private short textX, textY;
	private int textWidth;
	private String text;
	private long nextFrameTime;
	private byte frameIndex;
	private long deadline;
	private long timeoutTime;
	
	//->Methods
	public LoadingOverlay()
	{
		state = 0;
		frameImage = null;
		scrollDeadline = 0;
		nextFrameTime = 0;
		frameIndex = 0;
		deadline = 0;
		timeoutTime = 0;
	}
	
	public final void checkDeadline(int keyCode)
	{
		// The key code is unused; a key aborts only once the delay set by setDelay has run out.
		if(timeoutTime > Game.getGameTime())
			return;
		abortLoading();
	}
	
	public final void update()
	{
		switch(state)
		{
			case 0: scrollText(); break;			
			case 1: animateFrame(); break;
		}

		if(deadline != 0 && deadline < Game.getGameTime())
			abortLoading();
	}
	
	public final void render(Graphics g)
	{
		// Width is measured here because a Graphics font is needed; showText sets it to -1 to mark
		// it unmeasured.
		if(textWidth < 0 && text != null && text.length() > 0)
			textWidth = g.getFont().stringWidth(text);
			
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);			
		if(frameImage != null)
			frameImage.draw(g, Game.cameraX - frameImage.frameWidth/2, textY/2 - frameImage.frameHeight/2);
		drawText(g);
	}
	
	public final void drawText(Graphics g)
	{
		if(text == null || text.length() == 0)
			return;
		g.setColor(255, 255, 255);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.drawString(text, textX, textY, 0);
	}
	
	public final boolean loadFrame(int id)
	{
		if(frameImage != null) 
			frameImage.release();
		frameImage = null;
		System.gc();
		frameImage = new TileSheet();
		return frameImage.loadImage("/chars/" + id + ".png");
	}
	
	public final boolean showText(String newText, int y)
	{
		textX = Game.screenWidth;
		textY = (short)y;
		
		if(textY == 0)
			textY = (short)(Game.screenHeight - 16);
		
		text = newText;
		textWidth = -1;
		
		resetTimer();
		return true;
	}
	
	public final void scrollText()
	{
		if(scrollDeadline < Game.getGameTime())
		{
			textX -= 14;
			resetTimer();
			// Aborts once the text's right edge is 100 pixels past the left edge; with a width of
			// 200, textX must fall below -300.
			if(textX + textWidth + 100 < 0) 
				abortLoading();
		}
	}
	
	public final void animateFrame()
	{
		if(nextFrameTime < Game.getGameTime() || frameImage == null)
		{
			nextFrameTime = Game.getGameTime() + 280;
			// frameIndex wraps through 0, 1 and 2, so images 500 to 502 are reloaded in turn; a
			// null image forces an immediate load.
			loadFrame(500 + frameIndex);
			frameIndex = (byte)((frameIndex + 1) % 3);
		}
	}
	
	public final void resetTimer()
	{
		scrollDeadline = Game.getGameTime() + 270;
	}
	
	public final void setDelay(int delay)
	{
		timeoutTime = Game.getGameTime() + delay;
	}
	
	public final void setState(byte newState)
	{
		state = newState;
		textY = Game.screenHeight;
		setDeadline(1250);
	}	

	public final void reset()
	{
		frameImage = null;
		text = null;
		setState((byte)0);
		// Undoes the bottom position and the 1250 ms deadline that setState just set, so no
		// deadline stays armed after a reset.
		textY = 0;
		frameIndex = 0;
		deadline = 0;
		System.gc();
	}	

	private void setDeadline(int delayMs)
	{
		deadline = Game.getGameTime() + delayMs;
	}
	
	private boolean abortLoading() 
	{
		GameCanvas gameCanvas = (GameCanvas)Game.canvas;
		gameCanvas.setState((byte)0);
		reset();
		boolean valid = Game.resources.hasSaveData();
		if(!valid)
		{
			Game.resetGame();
			Game.game.buildMenu(2, 0);
		}
		return valid;
	}
}
