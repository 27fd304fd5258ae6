/*
 * Holds the game's global state as static fields, plus the shared helpers for screen commands,
 * error reporting, frame timing and audio. Level and TileSheet call back into it for resources,
 * loading status and errors. Timing works in a set order: resetTiming, then one updateFrameTime
 * per frame, with setPaused calls around each pause; getGameTime returns what the last update
 * stored. One MIDI player and sixteen effect slots share the playingMusic reference, and playSound
 * stops whatever that reference holds before it starts its clip. showError drops the player and
 * canvas, resets the level objects and switches to menu 24.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member is static, so this state lasts for the whole run, and Level and TileSheet read it
 * directly as Game fields.
 */
final class Game
{
   public static byte           state                = 0;

   // stores the currently selected stage in our case, must be before the
   // defaultStage variable initialization
   public static int            stage                = 1;
   /**
    * Static initializers run in text order, so this copies stage's value of 1; declared before
    * stage, it would read 0. Later changes to stage do not reach it.
    */
   public static int            defaultStage         = stage;

   // resource access and the active game instance
   public static SaveData       resources            = null;
   public static Stargate       game                 = null;
   public static Display        display              = null;
   /**
    * Cleared by showError. isCanvasReady casts it to GameCanvas, so at that point it must be a
    * non-null GameCanvas.
    */
   public static Canvas         canvas               = null;

   // handles menu commands
   public static Command        selectCommand        = null, backCommand = null, exitCommand = null,
         pauseCommand = null;
   /**
    * Keeps setCommands from adding the pause command to a screen more than once; only
    * clearCommands sets it back to false.
    */
   public static boolean        commandsAdded        = false;

   // random generator
   public static Random         random               = null;

   /**
    * Level sizes its view from screenWidth and screenHeight when a Level is constructed, so these
    * must be set first. Level.followTarget subtracts cameraX and cameraY from the target position.
    */
   public static short          screenWidth          = 0, screenHeight = 0, cameraX = 0,
         cameraY = 0;

   /**
    * When false, playMusic and playSound return without loading or starting anything.
    */
   public static boolean        soundEnabled         = false;
   public static boolean        vibrationEnabled     = true;

   // handset kinds; this build's handset has vibration
   public final static byte     handsetWithVibra     = 0, handsetNoVibra = 1;
   public static byte           handsetType          = handsetWithVibra;

   public static byte           difficulty           = 0;
   public static byte           levelNumber          = 0;
   /**
    * Initialized from levelNumber, which is 0 at that point.
    */
   public static byte           currentMenu          = levelNumber;

   public static boolean        paused               = false;
   public static boolean        gameOver             = false;
   public static boolean        won                  = false;

   public static String         version              = "";

   public final static String[] mainMenuItems        = { "New Game", "Options", "Help", "Credits",
         "Quit" };

   public final static String[] soundMenuItems       = { "Sound", "Vibration", "Back" };

   public final static String[] soundOnlyItems       = { "Sound", "Back" };

   public final static String[] onOffItems           = { "On", "Off" };

   public final static String[] difficultyItems      = { "Super Easy", "Easy", "Normal", "Hard",
         "Very Hard" };

   /**
    * No is at index 0 and Yes at index 1.
    */
   public final static String[] yesNoItems           = { "No", "Yes" };

   public final static String[] pauseItems           = { "Continue", "Options", "End Game" };

   public final static String[] missionTitles        = { "Derelict", "Malfunction", "Paradise Lost",
         "Aten's Curse" };

   /**
    * Built once at class initialization, so it holds the value version had at that moment; later
    * assignments to version do not change it.
    */
   public static String         aboutText            = "Stargate SG-1 (TM)\n\n"
                                                           + "Version "
                                                           + version
                                                           + '\n'
                                                           + '\n'
                                                           + "J2ME Version licensed to Bluepeak Games."
                                                           + '\n'
                                                           + '\n'
                                                           + "www.bluepeakgames.example"
                                                           + '\n'
                                                           + '\n'
                                                           + "Produced under license from Orbit Licensing Group."
                                                           + '\n'
                                                           + "-------------"
                                                           + '\n'
                                                           + "Producer:"
                                                           + '\n'
                                                           + "Jordan Reed"
                                                           + '\n'
                                                           + '\n'
                                                           + "Project Manager:"
                                                           + '\n'
                                                           + "Casey Lin"
                                                           + '\n'
                                                           + '\n'
                                                           + "Programmer:"
                                                           + '\n'
                                                           + "Taylor Brooks"
                                                           + '\n'
                                                           + '\n'
                                                           + "Original Programming:"
                                                           + '\n'
                                                           + "Morgan Hale"
                                                           + '\n'
                                                           + '\n'
                                                           + "Level Editor:"
                                                           + '\n'
                                                           + "Riley Stone"
                                                           + '\n'
                                                           + '\n'
                                                           + "Artists:"
                                                           + '\n'
                                                           + "Avery Quinn"
                                                           + '\n'
                                                           + "Jamie Cole"
                                                           + '\n'
                                                           + "Sam Porter"
                                                           + '\n'
                                                           + '\n'
                                                           + "Beta Testing:"
                                                           + '\n'
                                                           + "Drew Ellis";

   static
   {
      new StringItem( null, aboutText );
   }

   public final static String   helpText             = "Select/OK - Fire"
                                                           + '\n'
                                                           + "Control Pad - Movement"
                                                           + '\n'
                                                           + '\n'
                                                           + "-- Numberic Pad --"
                                                           + '\n'
                                                           + '\n'
                                                           + "2 - Move Up"
                                                           + '\n'
                                                           + "8 - Move Down"
                                                           + '\n'
                                                           + "4 - Move Left"
                                                           + '\n'
                                                           + "6 - Move Right"
                                                           + '\n'
                                                           + "5 - Fire"
                                                           + '\n'
                                                           + "* - Toggle Sound"
                                                           + '\n'
                                                           + '\n'
                                                           + "Cut scenes can be skipped with the fire button"
                                                           + '\n'
                                                           + '\n'
                                                           + "Help: "
                                                           + '\n'
                                                           + "supprot@bluepeakgames.example";

   static
   {
      new StringItem( null, helpText );
   }

   public static StringBuffer   chevronBuffer        = new StringBuffer( "Chevron " );

   /**
    * Level.loadLevel sets this through setLoadingStatus as each loading stage begins.
    */
   public static String         loadingStatus        = "";
   /**
    * showError stores the message here just before it builds menu 24.
    */
   public static String         errorMessage         = "";
   /**
    * True from setPaused(true) until setPaused(false); resetTiming also clears it.
    */
   public static boolean        timerPaused          = false;

   // main engine objects
   public static Level          level                = null;
   public static Player2        player               = null;
   /**
    * May be null; resetGame checks before clearing it.
    */
   public static EnemyManager   enemyManager         = null;

   public static LoadingOverlay cutscene             = null;
   public static MissionScript  missionScript        = null;
   public static ActorManager   effects              = null;
   public static DrawQueue      drawQueue            = null;

   public static boolean        resumeScript         = false;

   // stores the time per frame
   public static long           frameDelta           = 1;

   // used to manage audio playback
   public static Player       playingMusic         = null;
   /**
    * Holds the current MIDI track. It stays open across playMusic calls with the same index and is
    * closed only when a different index is requested.
    */
   public static Player         themePlayer          = null;
   /**
    * Index of the track themePlayer holds, or -1. stopMusic sets it to -1, which makes the next
    * playMusic close and reopen the stream even for the same index.
    */
   public static int            currentMusicId       = -1;
   /**
    * Set together with currentMusicId when a track loads; playSound sets it to -1 on every call.
    */
   public static int            loadedMusicId        = -1;
   /**
    * Slots 0 to 8 hold the clips for playSound ids 13 to 16, 22 to 24, 98 and 99. Slots 9 to 15
    * hold the chevron clips for ids 100 to 106, which loadChevronSounds also fills.
    */
   public static Player[]       sfxPlayers           = new Player[ 16 ];

   /**
    * Game time in ms at the last updateFrameTime, that is, wall clock minus pausedTotal.
    */
   private static long          lastFrameTime        = 0;
   /**
    * Sum of all finished pauses in ms. It is subtracted from the wall clock so paused time does
    * not count as game time.
    */
   private static long          pausedTotal          = 0;
   /**
    * Wall-clock ms when the current pause began; 0 when no pause is in progress.
    */
   private static long          pauseStart           = 0;

   /**
    * Returns the result of GameCanvas.initGame. canvas must be a non-null GameCanvas here, or the
    * cast or the call throws.
    */
   public static final boolean isCanvasReady()
   {
      return ( ( GameCanvas ) canvas ).initGame();
   }

   /**
    * Each manager may be null, so each is checked before it is cleared. After showError the player
    * is already null, so the reposition is skipped.
    */
   public static final void resetGame()
   {
      level = null;
      if ( enemyManager != null )
      {
         enemyManager.clear();
      }

      if ( effects != null )
      {
         effects.clearAll();
      }

      if ( cutscene != null )
      {
         cutscene.reset();
      }

      if ( player != null )
      {
         player.setX( ( short ) 20 );
      }

      // suggest that the garbage collector clear some memory
      System.gc();
   }

   /**
    * For a positive number this returns 0 to number-1. The remainder lies between -(number-1) and
    * number-1, and abs folds the negatives: nextInt -17 with number 5 gives -2, then 2. A number
    * of 0 throws ArithmeticException, and random must be set before the first call.
    */
   public static final int randomInt( int number )
   {
      return Math.abs( random.nextInt() % number );
   }

   /**
    * Fields that are null are skipped, since some implementations throw on removeCommand(null).
    * Clearing commandsAdded lets the pause command be added again.
    */
   public static final void clearCommands( Displayable d )
   {
      Command[] commands = { backCommand, exitCommand, selectCommand, pauseCommand };
      for ( int i = 0; i < commands.length; i++ )
      {
         if ( commands[ i ] != null )
         {
            d.removeCommand( commands[ i ] );
         }
      }

      // With pauseCommand null, the next state-0 setCommands builds a new pause command; the other
      // states build new commands either way.
      backCommand = null;
      exitCommand = null;
      selectCommand = null;
      pauseCommand = null;

      commandsAdded = false;
   }

   /**
    * Builds the commands for a screen state, adds each non-null command field to d and registers
    * cl as the listener. Only state 2 removes the earlier commands first; in the other states,
    * fields still set from earlier calls are added to d as well.
    */
   public static final void setCommands( int state, Displayable d,
         CommandListener cl )
   {
      switch ( state )
      {
         // game; a pause command already on the screen is kept, so that commandAction still
         // knows it
         case 0:
            if ( pauseCommand == null )
            {
               pauseCommand = new Command( "Pause", Command.BACK, 1 );
            }
            break;

         case 4:
         case 6:
         case 7:
         case 20:
            backCommand = new Command( "Back", Command.BACK, 2 );
            selectCommand = new Command( "Select", Command.OK, 1 );
            break;
         case 12:
         case 13:
            backCommand = new Command( "Back", Command.BACK, 1 );
            break;
         case 14:
         case 22:
            selectCommand = new Command( "Select", Command.OK, 1 );
            break;
         case 9:
            selectCommand = new Command( "Continue", Command.OK, 1 );
            backCommand = new Command( "Quit", Command.BACK, 2 );
            break;
         case 23:
            // game over
            selectCommand = new Command( "Retry", Command.OK, 1 );
            exitCommand = new Command( "Exit", Command.EXIT, 2 );
            break;
         case 24:
            // show error
            selectCommand = new Command( "Continue", Command.OK, 1 );
            break;
         // clearCommands removes every command from d, pause included, and resets commandsAdded,
         // so only Exit and Select remain on this screen.
         case 2:
            clearCommands( d );
            exitCommand = new Command( "Exit", Command.EXIT, 2 );
            selectCommand = new Command( "Select", Command.OK, 1 );
            break;
      }

      if ( backCommand != null )
      {
         d.addCommand( backCommand );
      }

      if ( exitCommand != null )
      {
         d.addCommand( exitCommand );
      }

      if ( selectCommand != null )
      {
         d.addCommand( selectCommand );
      }

      // For example, two state-0 calls in a row add Pause only once; after clearCommands, the next
      // state-0 call adds a new Pause.
      if ( pauseCommand != null && !commandsAdded )
      {
         d.addCommand( pauseCommand );
         commandsAdded = true;
      }

      d.setCommandListener( cl );
   }

   /**
    * Drops player and canvas, so callers must not use them after this returns. Menu 24 shows
    * errorMessage with a Continue command.
    */
   public static final void showError( String msg )
   {
      // These are nulled before resetGame, so resetGame skips the player reposition.
      player = null;
      canvas = null;

      resetGame();

      // Stored before buildMenu so that the error screen reads the new text.
      errorMessage = msg;

      game.buildMenu( 24, 0 );
   }

   public static final void setLoadingStatus( String message )
   {
      loadingStatus = message;
   }

   /**
    * After this, the next updateFrameTime measures from 0, so its delta is the whole wall-clock
    * value, which the 100 ms limit cuts to 100.
    */
   public static final void resetTiming()
   {
      pausedTotal = 0;
      pauseStart = 0;
      frameDelta = 1;
      lastFrameTime = 0;
      timerPaused = false;
   }

   // call to enable paused timing
   public final static void setPaused( boolean set )
   {
      // Repeated calls with the same value change nothing, so the first pause start time is kept.
      if ( set && !timerPaused )
      {
         // pausing, record when the pause started
         pauseStart = System.currentTimeMillis();
         timerPaused = true;
      }
      else if ( !set && timerPaused )
      {
         // unpausing
         pausedTotal += System.currentTimeMillis() - pauseStart;
         // Example: a pause at 5000 ms and a resume at 7000 ms add 2000 to pausedTotal, so game
         // time carries on from where it stopped.
         pauseStart = 0;
         timerPaused = false;
      }
   }

   // updates the frame delta value, excluding paused time
   public final static void updateFrameTime()
   {
      // Removes paused time; for example, wall clock 12000 with pausedTotal 2000 gives a game time
      // of 10000.
      long newTime = System.currentTimeMillis() - pausedTotal;

      // Example: last 10000 and new 10250 give 250, which becomes 100 below, so a long stall
      // cannot cause one large jump in movement.
      frameDelta = newTime - lastFrameTime;

      // keep the delta at least 1 ms
      if ( frameDelta < 1 )
      {
         frameDelta = 1;
      }

      // limit the delta to 100 ms
      if ( frameDelta > 100 )
      {
         frameDelta = 100;
      }
      // Stored even when the delta was limited, so a limited frame drops the extra time instead of
      // carrying it into the next frame.
      lastFrameTime = newTime;
   }

   // returns the current time
   public final static long getGameTime()
   {
      // return the value of last time calculated by updateFrameTime()
      return lastFrameTime;
   }

   /**
    * plays the given music track, loading it first if it is not the current one
    */
   public static final void playMusic( int index, int volume, int repeat )
   {
      // -1 means no track, and nothing happens.
      if ( index == -1 )
      {
         return;
      }

      if ( soundEnabled )
      {
         // do we need to open the new stream?
         if ( currentMusicId != index )
         {
            // close old stream
            stopMusic();
            // The old track is closed and released before a different one opens, so only one MIDI
            // player is held.
            if ( themePlayer != null )
            {
               themePlayer.close();
               themePlayer = null;
            }

            System.gc();

            // Only indexes 0 and 1 name a file.
            String filename = "";

            switch ( index )
            {
               case 0:
                  filename = "stargate.mid";
                  break;
               case 1:
                  filename = "sound/theme.mid";
                  break;
            }

            try
            {
               // try to open the music stream
               themePlayer = Manager.createPlayer(
                     resources.openResource( "/" + filename ), "audio/midi" );
            }
            catch ( Exception e )
            {
               showError( "Failed to load midi: " + filename + " : "
                     + e.getMessage() );
               // Both ids go to -1, so the next call with this index tries the load again.
               currentMusicId = -1;
               loadedMusicId = -1;

               return;
            }

            currentMusicId = index;
            loadedMusicId = index;
         }

         try
         {
            // play the music
            playingMusic = themePlayer;
            // Runs for both newly opened and reused players. A reused player resumes from its
            // current media time, and start failures are ignored.
            themePlayer.start();
         }
         catch ( Exception e )
         {

         }
      }
   }

   /**
    * Fills slots 9 to 15, the slots playSound uses for ids 100 to 106, so those clips are not
    * loaded at play time.
    */
   public static final void loadChevronSounds()
   {
      int start = 9;

      loadSound( start++, "sound/chev1_n.amr" );
      loadSound( start++, "sound/chev2_n.amr" );
      loadSound( start++, "sound/chev3_n.amr" );
      loadSound( start++, "sound/chev4_n.amr" );
      loadSound( start++, "sound/chev5_n.amr" );
      loadSound( start++, "sound/chev6_n.amr" );
      loadSound( start++, "sound/chev7_n.amr" );

   }

   public static final void playSound( int soundId, int times )
   {
      // Cleared on every call, whether or not sound is enabled.
      loadedMusicId = -1;
      int index = -1;
      // only load & play if enabled
      if ( soundEnabled )
      {

         String filename = "";

         switch ( soundId )
         {
            case 13:
               // player shot
               index = 0;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/pfire.amr";
               }
               break;
            case 14:
               index = 1;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/pfire3.amr";
               }
               break;
            case 15:
               index = 2;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/pfire4.amr";
               }
               break;
            case 16:
               // item pickup
               index = 3;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/item.amr";
               }
               break;
            case 22:
               // player died
               index = 4;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/play-d.amr";
               }
               break;
            case 23:
               // enemy died
               index = 5;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/enemy-d.amr";
               }
               break;
            case 24:
               // spider died
               index = 6;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/spider-d.amr";
               }
               break;
            case 98:
               // warning/alert
               index = 7;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/alarm.amr";
               }
               break;
            case 99:
               // gate open
               index = 8;
               if ( sfxPlayers[ index ] == null )
               {
                  filename = "sound/gateopen.amr";
               }
               break;
            // Chevron ids always set filename, but as with the other ids it is used only while the
            // slot is still empty.
            case 100:
               index = 9;
               filename = "sound/chev1_n.amr";
               break;
            case 101:
               index = 10;
               filename = "sound/chev2_n.amr";
               break;
            case 102:
               index = 11;
               filename = "sound/chev3_n.amr";
               break;
            case 103:
               index = 12;
               filename = "sound/chev4_n.amr";
               break;
            case 104:
               index = 13;
               filename = "sound/chev5_n.amr";
               break;
            case 105:
               index = 14;
               filename = "sound/chev6_n.amr";
               break;
            case 106:
               index = 15;
               filename = "sound/chev7_n.amr";
               break;
         }

         // Loads on first use. A failed load calls showError and leaves the slot null; the null
         // slot then makes the try block below throw, and that exception is swallowed.
         if ( sfxPlayers[ index ] == null )
         {
            loadSound( index, filename );
         }

         try
         {
            // A clip that is already current and still playing is left to finish; slot 9 (id 100)
            // is the exception and restarts on every call.
            if ( playingMusic == sfxPlayers[ index ]
                  && playingMusic.getState() == Player.STARTED && index != 9 )
            {
               // don't interrupt
               return;
            }

            // Whatever was playing, music or another clip, is stopped first. stopMusic also resets
            // currentMusicId, so the next playMusic reopens its track.
            stopMusic();
            // play the sound
            playingMusic = sfxPlayers[ index ];
            try
            {
               // Rewinds so a clip that finished or was stopped partway plays from the start; if a
               // player rejects this, it starts from its current position.
               sfxPlayers[ index ].setMediaTime( 0 );
            }
            catch ( Exception de )
            {

            }

            sfxPlayers[ index ].start();
         }
         catch ( Exception e )
         {

         }
      }
   }

   // loads sound
   private static final void loadSound( int index, String filename )
   {
      // try to open the sound stream
      try
      {
         // On failure, showError also nulls player and canvas and switches to the error menu, and
         // the slot keeps its previous value.
         sfxPlayers[ index ] = Manager.createPlayer(
               resources.openResource( "/" + filename ), "audio/amr" );
      }
      catch ( Exception e )
      {
         showError( "Failed to load sound: " + filename + " : "
               + e.getMessage() );
         return;
      }
   }

   /**
    * Closes the players and drops the references; the next playSound reloads each slot.
    */
   public static final void stopSounds()
   {
      playingMusic = null;
      for ( int i = 0; i < sfxPlayers.length; i++ )
      {
         // unlock streams
         if ( sfxPlayers[ i ] != null )
            sfxPlayers[ i ].close();
         sfxPlayers[ i ] = null;
      }
      System.gc();
   }

   // stops audio playback
   public static final void stopMusic()
   {
      try
      {
         // Reset before stop(), so the id is cleared even when stop throws, as it does when
         // playingMusic is null; the exception is swallowed.
         currentMusicId = -1;
         playingMusic.stop();
         playingMusic = null;
      }
      catch ( Exception e )
      {

      }
   }
}
