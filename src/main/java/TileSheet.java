/*
 * Holds one image loaded from the game's resources and draws either all of it or a single frame.
 * The bytes come from Game.resources.readResource when that returns any; otherwise the image is
 * created by path, and load failures go to Game.showError. A frame is drawn by clipping to one
 * cell of a cols by rows grid and offsetting the whole image so the wanted cell falls inside the
 * clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileSheet
{
   /**
    * Defaults to 1 by 1, so the whole image is one frame until a grid is set.
    */
   byte           cols     = 1, rows = 1;
   short          frameWidth, frameHeight;
   public Image   image    = null;

   public TileSheet( )
   {
   }

   public final void release( )
   {
      image = null;
   }

   public final boolean loadFrames( String file, int cols, int rows )
   {
      if ( image != null )
      {
         image = null;
         System.gc();
      }

      try
      {
         byte[] img = null;
         // If nothing is read, the image loads by path instead.
         if ( ( img = Game.resources.readResource( file ) ) != null && img.length > 0 )
         {
            image = Image.createImage( img, 0, img.length );
         }
         else
         {
            image = Image.createImage( file );
         }
      }
      catch ( IOException e )
      {
         Game.showError( "Failed to load image: " + file + " : "
               + e.getMessage() );
         return false;
      }

      setGrid( ( byte ) cols, ( byte ) rows );

      return true;
   }

   public final boolean loadImage( String file )
   {
      if ( image != null )
      {
         image = null;
         System.gc();
      }

      try
      {
         byte[] img = null;
         if ( ( img = Game.resources.readResource( file ) ) != null && img.length > 0 )
         {
            image = Image.createImage( img, 0, img.length );
         }
         else
         {
            image = Image.createImage( file );
         }
      }
      catch ( IOException e )
      {
         Game.showError( "Failed to load image: " + file + " : "
               + e.getMessage() );
         return false;
      }

      // images wider than 255 pixels are split into 32 pixel frames
      if ( image.getWidth() > 255 )
      {
         // Example: a 320 pixel wide image gets 32 pixel frames and 10 columns; a 200 pixel wide
         // image is one 200 pixel frame.
         frameWidth = 32;
      }
      else
      {
         frameWidth = ( short ) image.getWidth();
      }

      cols = ( byte ) ( image.getWidth() / frameWidth );

      frameHeight = ( short ) image.getHeight();

      return true;
   }

   // set individual frame dimensions to select them properly
   public final void setGrid( byte cols, byte rows )
   {
      // Does nothing without an image. For example, a 128x32 image with cols 4 and rows 1 gives
      // 32x32 frames.
      if ( image != null )
      {
         this.cols = cols;
         this.rows = rows;

         frameWidth = ( short ) ( image.getWidth() / this.cols );
         frameHeight = ( short ) ( image.getHeight() / this.rows );
      }
   }

   public final boolean drawFrame( Graphics g, int x, int y, int frameX,
         int frameY, boolean centered )
   {
      // With centered set, (x, y) is the bottom middle of the frame: a 32x40 frame at (100, 200)
      // draws into the cell at (84, 160).
      if ( centered )
      {
         x -= frameWidth / 2;
         y -= frameHeight;
      }

      // The clip stays on this cell after return, so later draws are limited to it until the
      // caller resets the clip.
      g.setClip( x, y, frameWidth, frameHeight );

      frameX *= frameWidth;
      frameY *= frameHeight;

      // adjust drawing based on selected frame
      frameX = x - frameX;
      frameY = y - frameY;

      g.drawImage( image, frameX, frameY, 0 );

      return true;
   }

   public final boolean draw( Graphics g, int x, int y )
   {
      g.drawImage( image, x, y, 0 );

      return true;
   }
}
