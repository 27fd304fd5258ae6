import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends Canvas implements CommandListener
{
    Timer animTimer, splashTimer = null;
    TimerTask animTask, splashTask = null;
   
    /**
     * The 50 ms timer moves to the next splash once more than this many ms have passed since the
     * last advance.
     */
    private long tickIntervalMs = 3000L;
    private long lastTickTime = 0L;
    private boolean stopped = false;
    private boolean loading = false;    
    int stage = 1;
    private Image splashImage = null;
    int paintCount = 0;      
    byte errorCode = 2;  

    public SplashScreen(int stageStart) 
    {
        setup(stageStart);
    }
    public SplashScreen()
    {
        setup(1);
    }    
    private void setup(int stageStart)
    {
        stage = stageStart;
        Globals.screenWidth = (short)getWidth();
        Globals.screenHeight = (short)getHeight();
        Globals.cameraX = (short)(Globals.screenWidth / 2);
        Globals.cameraY = (short)(Globals.screenHeight / 2);
        setCommandListener(this);
        animTimer = new Timer();
        animTask = new TimerTask() 
        {
            public final void run()
            {
                Globals.updateFrameTime();
                long gameTime = Globals.getGameTime();           
                // The first tick only records the start time.
                if (lastTickTime == 0L) 
                {
                    lastTickTime = gameTime;
                }
                else if (gameTime - tickIntervalMs > lastTickTime) 
                {
                    lastTickTime = gameTime;
                    advanceStage();
                    return;
                }
                if (splashImage != null) 
                {
                    repaint();
                }
            }
        };
        animTimer.schedule(animTask, 0L, 50L);
        // Loads the first image at once rather than waiting for the first timed advance.
        advanceStage();
    }
    
    private boolean advanceStage() 
    {
        // All four splashes have been shown; finishing waits until the download has ended and the
        // resources are ready, so ticks and keys keep retrying until then.
        if (stage > 4) 
        {
            if (!stopped && !loading && Globals.resources.isReady()) 
                finish();
            return false;
        }
        
        // On the last splash, fetch the resources once on a background timer
        if (stage == 4 && splashTimer == null && splashTask == null) 
        {
            splashTimer = new Timer();
            splashTask = new TimerTask() 
            {
                boolean done = false;

                public final void run() 
                {
                    if (!done) 
                    {
                        // The timer is cancelled on the first run, and the done flag stops any
                        // further run.
                        splashTimer.cancel();
                        done = true;
                        // While this is set, keys and commands cannot advance the splash, finish
                        // cannot run, and paint shows progress instead.
                        loading = true;                    
                        if (!Globals.resources.download()) 
                            errorCode = 23;
                        loading = false;                    
                    }
                }
            };
            // Runs one ms later on its own timer, so the download does not block the animation
            // timer or key handling.
            splashTimer.schedule(splashTask, 1L);
        }
        
        try 
        {
            splashImage = Image.createImage("/splash" + stage + ".png");
        }
        catch (IOException e) 
        {
            Globals.showError(e.getMessage());
            System.err.println(e.getMessage());
        }
        // The stage moves on even when its image fails to load, and the previous image stays on
        // screen.
        stage++;
        return true;
    }
    
    /**
     * Only valid before finish, because scheduling on a cancelled Timer throws
     * IllegalStateException.
     */
    public final void startAnimation() 
    {
        animTask = new TimerTask() 
        {
            public final void run() 
            {
                Globals.updateFrameTime();
                long gameTime = Globals.getGameTime();
                if (lastTickTime == 0L) 
                {
                    lastTickTime = gameTime;
                }
                else if (gameTime - tickIntervalMs > lastTickTime) 
                {
                    lastTickTime = gameTime;                    
                    advanceStage();
                    return;
                }
                if (splashImage != null) 
                {
                    repaint();
                }
            }
        };
        animTimer.schedule(animTask, 0L, 50L);
    }
    
    public final void finish() 
    {
        stopped = true;
        animTimer.cancel();
        Globals.playMusic(0, 10, -1);
        Globals.game.enterState(errorCode);
        splashImage = null;
    }
    
    public final void commandAction(Command command, Displayable canvas) 
    {
        if (!stopped && !loading) 
            advanceStage();
    }
    
    protected final void keyPressed(int keyCode) 
    {
        if (keyCode == -10) 
            return;
        if (!stopped && !loading) 
            advanceStage();
    }
    public final void paint(Graphics g) 
    {
        if (!stopped) 
        {
            paintCount++;
            g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
            // The stage has already been incremented past the shown image, so splash3 and splash4
            // get a black background and splash1 and splash2 get white.
            if (stage > 3) 
                g.setColor(0, 0, 0);
            else 
                g.setColor(255, 255, 255);
            g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
            g.drawImage(splashImage, Globals.screenWidth / 2 - splashImage.getWidth() / 2, Globals.screenHeight / 2 - splashImage.getHeight() / 2, 0);
            if (loading) 
            {
                if (Globals.resources.downloadTotal > 0L) 
                {                
                    // Once every byte has been downloaded, the bar switches to showing save
                    // progress.
                    if (Globals.resources.downloadProgress == Globals.resources.downloadTotal) 
                    {
                        g.setColor(200, 0, 0);
                        // The percentage is computed first, then scaled to the bar; at 50 percent
                        // on a 240 px screen the bar is 119 px wide.
                        long progressBar = Globals.resources.saveProgress * 100L / Globals.resources.saveTotal;
                        g.fillRect(1, Globals.screenHeight - 8, (int)((Globals.screenWidth - 2) * progressBar / 100L), 6);
                        g.setColor(255, 0, 0);
                        g.drawRect(1, Globals.screenHeight - 8, Globals.screenWidth - 2, 6);
                        g.setColor(255, 0, 0);
                        // Anchor 17 is HCENTER|TOP, so the text is centred on cameraX.
                        g.drawString("Saving", Globals.cameraX, Globals.screenHeight - 26, 17);
                    } 
                    else 
                    {
                        g.setColor(200, 0, 0);
                        long progressBar = Globals.resources.downloadProgress * 100L / Globals.resources.downloadTotal;
                        g.fillRect(1, Globals.screenHeight - 8, (int)((Globals.screenWidth - 2) * progressBar / 100L), 6);
                        g.setColor(255, 0, 0);
                        g.drawRect(1, Globals.screenHeight - 8, Globals.screenWidth - 2, 6);
                        g.setColor(255, 0, 0);                    
                        g.drawString(Globals.loadingStatus, Globals.cameraX, Globals.screenHeight - 26, 17);
                    }            
                } 
                else 
                {
                    g.setColor(255, 0, 0);                
                    g.drawString("Verifying Resources", Globals.cameraX, Globals.screenHeight - 26, 17);
                }
            } 
            else 
            {
                g.setColor(255, 0, 0);                   
                String failedText = "Failed Download";
                // The error message is always drawn here, and the download failure line goes 20 px
                // above it.
                g.drawString(Globals.errorMessage, Globals.cameraX, Globals.screenHeight - 26, 17);
                if (errorCode == 23)
                    g.drawString(failedText, Globals.cameraX, Globals.screenHeight - 46, 17);
            }
        }
    }
}
