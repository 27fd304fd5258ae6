/*
 * Shows a sequence of splash images, one per stage up to /splash4.png, advancing every three
 * seconds through a 50 ms timer tick, or earlier on a key or command while no download runs.
 * Reaching stage 4 starts a one-shot background download on a second timer, and paint shows its
 * progress bar or status text beneath the image. Once past stage 4, each later tick or key calls
 * finish when the download is not running and the resources report ready. finish stops the ticks,
 * starts music and switches screen using errorCode.
 */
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
    /**
     * animTimer runs the repeating tick; splashTimer runs the download once.
     */
    Timer animTimer, splashTimer = null;
    TimerTask animTask, splashTask = null;
   
    private long tickIntervalMs = 3000L;
    private long lastTickTime = 0L;
    private boolean stopped = false;
    private boolean loading = false;    
    int stage = 1;
    private Image splashImage = null;
    int paintCount = 0;      
    /**
     * Screen code handed to switchScreen by finish: 2 by default, 23 after a failed download.
     */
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
        Game.screenWidth = (short)getWidth();
        Game.screenHeight = (short)getHeight();
        // The camera is set to the screen centre, and cameraX serves as the horizontal centre when
        // drawing text.
        Game.cameraX = (short)(Game.screenWidth / 2);
        Game.cameraY = (short)(Game.screenHeight / 2);
        setCommandListener(this);
        animTimer = new Timer();
        animTask = new TimerTask() 
        {
            public final void run()
            {
                Game.updateFrameTime();
                long gameTime = Game.getGameTime();           
                // The first tick only records the time; a later tick advances when more than 3000
                // ms have passed, so a tick recorded at 1000 advances at 4001, and that tick skips
                // its repaint.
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
        // Called directly so the first image is loaded before the first tick repaints.
        advanceStage();
    }
    
    private boolean advanceStage() 
    {
        // Past the last stage nothing is loaded; finishing is retried on every later tick or key
        // until the download is done and resources are ready.
        if (stage > 4) 
        {
            if (!stopped && !loading && Game.resources.isReady()) 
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
                        // Cancelling its own timer and setting the done flag keep the download to
                        // a single run; loading blocks keys, commands and finishing while it runs.
                        splashTimer.cancel();
                        done = true;
                        loading = true;                    
                        if (!Game.resources.download()) 
                            errorCode = 23;
                        loading = false;                    
                    }
                }
            };
            splashTimer.schedule(splashTask, 1L);
        }
        
        try 
        {
            splashImage = Image.createImage("/splash" + stage + ".png");
        }
        catch (IOException e) 
        {
            Game.showError(e.getMessage());
            System.err.println(e.getMessage());
        }
        // stage is incremented even when loading fails, so the previous image stays shown.
        stage++;
        return true;
    }
    
    public final void startAnimation() 
    {
        // Schedules a new tick on animTimer with the same logic as the one built in setup.
        animTask = new TimerTask() 
        {
            public final void run() 
            {
                Game.updateFrameTime();
                long gameTime = Game.getGameTime();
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
        // From here on, stopped makes paint, keys and commands do nothing.
        stopped = true;
        animTimer.cancel();
        Game.playMusic(0, 10, -1);
        Game.game.switchScreen(errorCode);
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
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // stage is already one past the image shown, so images 3 and 4 get a black background
            // and earlier ones white.
            if (stage > 3) 
                g.setColor(0, 0, 0);
            else 
                g.setColor(255, 255, 255);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            // Anchor 0 is top-left, so the offsets centre the image by hand.
            g.drawImage(splashImage, Game.screenWidth / 2 - splashImage.getWidth() / 2, Game.screenHeight / 2 - splashImage.getHeight() / 2, 0);
            if (loading) 
            {
                if (Game.resources.downloadTotal > 0L) 
                {                
                    // Once the whole download is counted, the bar switches to showing save
                    // progress.
                    if (Game.resources.downloadProgress == Game.resources.downloadTotal) 
                    {
                        g.setColor(200, 0, 0);
                        // Integer percent: saving 30 of 120 gives 25, so on a 240-wide screen the
                        // bar fills 238*25/100 = 59 pixels.
                        long progressBar = Game.resources.saveProgress * 100L / Game.resources.saveTotal;
                        g.fillRect(1, Game.screenHeight - 8, (int)((Game.screenWidth - 2) * progressBar / 100L), 6);
                        g.setColor(255, 0, 0);
                        g.drawRect(1, Game.screenHeight - 8, Game.screenWidth - 2, 6);
                        g.setColor(255, 0, 0);
                        // Anchor 17 is HCENTER|TOP, centring the label on cameraX 26 pixels above
                        // the bottom edge.
                        g.drawString("Saving", Game.cameraX, Game.screenHeight - 26, 17);
                    } 
                    else 
                    {
                        g.setColor(200, 0, 0);
                        long progressBar = Game.resources.downloadProgress * 100L / Game.resources.downloadTotal;
                        g.fillRect(1, Game.screenHeight - 8, (int)((Game.screenWidth - 2) * progressBar / 100L), 6);
                        g.setColor(255, 0, 0);
                        g.drawRect(1, Game.screenHeight - 8, Game.screenWidth - 2, 6);
                        g.setColor(255, 0, 0);                    
                        g.drawString(Game.loadingStatus, Game.cameraX, Game.screenHeight - 26, 17);
                    }            
                } 
                else 
                {
                    // A zero total means no download size is known yet.
                    g.setColor(255, 0, 0);                
                    g.drawString("Verifying Resources", Game.cameraX, Game.screenHeight - 26, 17);
                }
            } 
            else 
            {
                // Outside a download, the error message is shown, with an extra line above it
                // after a failed download.
                g.setColor(255, 0, 0);                   
                String failedText = "Failed Download";
                g.drawString(Game.errorMessage, Game.cameraX, Game.screenHeight - 26, 17);
                if (errorCode == 23)
                    g.drawString(failedText, Game.cameraX, Game.screenHeight - 46, 17);
            }
        }
    }
}
