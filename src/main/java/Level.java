import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one loaded level: its pixel size, tiles, tile sheets and solid rectangles, plus the view
 * rectangle that scrolls over them.
 */
final class Level
{
   // stores the current level index
   public byte       levelIndex = -1;

   /**
    * Map size in pixels; tileColumns and tileRows are derived from these by dividing by 32.
    */
   public short      mapWidth;
   public short      mapHeight;

   /**
    * Whole 32-pixel cells. render finds a cell's tile at tiles[row * tileColumns + column], so the
    * file must list grid tiles in that order. Tiles past tileColumns * tileRows are drawn by a
    * separate loop.
    */
   public short      tileColumns;
   public short      tileRows;

   // our position - updated by follow target
   public Rect       view = new Rect( ( short ) 0, ( short ) 0, Game.screenWidth, Game.screenHeight );

   // start point
   public short      playerX;
   public short      playerY;

   // tile info
   byte              sheetCount = 0;
   short             tileCount = 0;
   Tile[]            tiles = null;
   TileSheet[]       sheets = null;

   // handles tile animations
   long              animDeadline = 0;
   /**
    * True only in a render call where the 50 ms deadline had passed; tile timers count those
    * ticks, not frames.
    */
   boolean           animating = false;

   // solid area information
   byte              collisionMode = 0;
   Rect[]            solids = null;
   int               solidCount = 0;
   /**
    * isInBounds uses minY as the top limit, while isPassable uses minSolidY.
    */
   short             minY;
   short             minSolidY;

   /**
    * When 1, followTarget subtracts lockOffset from the target x before moving the view.
    */
   byte              scrollLocked = 0;
   short             lockOffset = 0;

   /**
    * Index of the last type-16 tile read, or -1 if none. In level 0 its animation wraps one frame
    * early.
    */
   int               gateTile = -1;

   /**
    * clampView keeps view.y at or above this value.
    */
   short             scrollMinY;

   public Level()
   {

   } // end constructor

   /**
    * Call only after loadLevel has created all three arrays, because none of them is null-checked
    * here.
    */
   public final void unload()
   {
      for ( int i = 0; i < tiles.length; i++ )
      {
         tiles[ i ] = null;
      }

      tiles = null;
      // Collect after each group is dropped, so its memory can be reclaimed before the next group
      // is released.
      System.gc();

      for ( int i = 0; i < sheets.length; i++ )
      {
         if ( sheets[ i ] != null )
         {
            sheets[ i ].release();
         }
         sheets[ i ] = null;
      }

      sheets = null;
      System.gc();

      for ( int i = 0; i < solids.length; i++ )
      {
         solids[ i ] = null;
      }

      solids = null;
      System.gc();
   }

   /** Reposition the start point without affecting the level index */
   public final void setPosition( short x, short y )
   {
      // Not checked against the map bounds.
      playerX = x;
      playerY = y;
   }

   // loads the level data, tiles and graphics for the given index; use the
   // setPosition() method to move the start point afterwards
   public final void loadLevel( byte levelIndex ) throws IOException
   {
      // Any exception is passed to Game.showError and not rethrown. The status still ends as
      // "Level Loaded", and fields not yet read keep their previous or default values.
      try
      {
         Game.setLoadingStatus( "Loading Level" + levelIndex );

         this.levelIndex = levelIndex;

         // Default start point, used unless a type-6 tile overrides it below.
         playerX = 16;
         playerY = 160;

         Game.player.firing = false;

         // open the level data file
         DataInputStream inputStream = new DataInputStream(
               Game.resources.openResource( "/lvl" + levelIndex + "/" + levelIndex + ".dat" ) );
         Game.setLoadingStatus( "Reading Data" );

         // read level name and description
         short len = inputStream.readShort();             // level name
         String name = "";
         for ( int i = 0; i < len; i++ )
         {
            name = name + ( char ) inputStream.readByte();
         }

         len = inputStream.readShort();                   // level desc
         String desc = "";
         for ( int i = 0; i < len; i++ )
         {
            desc = desc + ( char ) inputStream.readByte();
         }

         // The read order is fixed: name, desc, size, view, sheet count, tiles, then solid info.
         // Changing any read shifts every later field.
         mapWidth = inputStream.readShort();
         mapHeight = inputStream.readShort();

         // read view info
         view.x = inputStream.readShort();
         view.y = inputStream.readShort();

         // read tile info

         // read sheet count
         sheetCount = inputStream.readByte();

         // read tile information
         tileCount = inputStream.readShort();

         tiles = new Tile[ tileCount ];

         Game.setLoadingStatus( "Loading Tiles" );

         // Each tile record is 14 bytes: sheet 1, x 2, y 2, width 1, yOffset 1, then type, frames,
         // frameWidth, animSpeed, frameIndex and two reserved bytes.
         for ( int i = 0; i < tileCount; i++ )
         {
            Tile tile = new Tile();
            tile.sheet = inputStream.readByte();
            tile.x = inputStream.readShort();
            tile.y = inputStream.readShort();
            tile.width = inputStream.readByte();
            tile.yOffset = inputStream.readByte();
            // yOffset is unsigned in the file, so the byte -56 becomes 200 and the range is 0 to
            // 255.
            if ( tile.yOffset < 0 )
               tile.yOffset += 256;

            tile.type = inputStream.readByte();
            tile.frames = inputStream.readByte();
            tile.frameWidth = inputStream.readByte();
            tile.animSpeed = inputStream.readByte();
            tile.frameIndex = inputStream.readByte();
            inputStream.readByte(); // reserved 1
            inputStream.readByte(); // reserved 2

            tiles[ i ] = tile;
         }

         Game.setLoadingStatus( "Loading Collision Info" );

         // read solid area information
         minSolidY = inputStream.readShort(); // min y for non solid area
         minY = inputStream.readShort(); // min y for level
         solidCount = inputStream.readShort();
         // A negative count throws NegativeArraySizeException, which the handler below reports.
         solids = new Rect[ solidCount ];

         for ( int i = 0; i < solidCount; i++ )
         {
            Rect r = new Rect();
            r.x = inputStream.readShort();
            r.y = inputStream.readShort();
            r.width = inputStream.readShort();
            r.height = inputStream.readShort();
            solids[ i ] = r;
         }
         inputStream.close();

         // map size in 32 pixel tiles
         tileColumns = ( short ) ( mapWidth / 32 );
         tileRows = ( short ) ( mapHeight / 32 );

         Game.setLoadingStatus( "Loading Tile Gfx" );

         // Once all the data has been read, we can load the tile images.
         sheets = new TileSheet[ sheetCount ];
         for ( byte i = 0; i < sheetCount; i++ )
         {
            sheets[ i ] = new TileSheet();
            if ( !sheets[ i ].loadImage( "/lvl" + levelIndex + "/" + i + ".png" ) )
               continue;
         }

         Game.setLoadingStatus( "Set Tile Info" );

         for ( int i = 0; i < tileCount; i++ )
         {
            Tile tile = tiles[ i ];
            if ( tile != null )
            {
               // A multi-frame tile sets its sheet to frames columns by 1 row, so the sheet's
               // frameWidth becomes the image width divided by frames.
               if ( tile.frames > 1 )
               {
                  if ( sheets[ tile.sheet ] == null )
                  {
                     continue;
                  }

                  sheets[ tile.sheet ].setGrid( tile.frames, ( byte ) 1 );

                  // init anim information
                  switch ( tile.animSpeed )
                  {
                     case 0:
                        // no animation
                        tile.animSpeed = 1;
                        break;
                     case 4:
                     case 5:
                        // no animation
                        tile.animSpeed = 1;
                        break;
                     case 6:
                     case 7:
                        // fast
                        tile.animSpeed = 2;
                        break;
                     case 8:
                     case 9:
                     case 10:
                        // slow
                        tile.animSpeed = 3;
                        break;
                  }

                  // The timer starts full, so the first frame change comes animSpeed ticks after
                  // loading.
                  tile.timer = tile.animSpeed;
               }

               // init special tiles
               switch ( tile.type )
               {
                  case 0:
                     break;
                  case 6:
                     // player start position
                     playerX = tile.x;
                     // The start point is the tile's bottom edge, y + yOffset.
                     playerY = ( short ) ( tile.y + tile.yOffset );
                     tile.active = false;
                     break;
                  case 16:
                     gateTile = i;
                     Game.effects
                           .spawnItem( ( byte ) 1, ( byte ) 1, ( byte ) 15,
                                 ( short ) ( tile.x + 15 ),
                                 ( short ) ( tile.y - 8 + tile.yOffset ), null );

                     // gate
                     break;
                  case 17:
                     // item, value is index to the sheet to get the graphic
                     Game.effects
                           .spawnItem(
                                 ( byte ) 1,
                                 ( byte ) 1,
                                 ( byte ) 16,
                                 ( short ) ( tile.x + ( tile.width / tile.frames ) / 2 ),
                                 ( short ) ( tile.y + tile.yOffset ), sheets[ tile.sheet ] );
                     tile.active = false;
                     break;
                  case 99:
                     tile.active = false;
                     break;
               }
            }
         }
      }
      catch ( Exception e )
      {
         Game.showError( e.getMessage() );
      }

      Game.setLoadingStatus( "Level Loaded" );
   }

   /**
    * Draws the active tiles in the cells the view covers, then every tile past the grid, and steps
    * their animations.
    */
   public final void render( Graphics g )
   {
      // animate
      if ( animDeadline < Game.getGameTime() )
      {
         animating = true;
         animDeadline = Game.getGameTime() + 50;
      }
      else
      {
         animating = false;
      }

      int drawX = 0, drawY = 0;
      int index = 0;
      Tile tile = null;

      // active and in view
      g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );

      // The bounds include the cell holding the bottom and right screen edges, so one extra row or
      // column is covered when an edge falls exactly on a cell boundary.
      for ( int y = ( view.y / 32 ); y <= ( ( view.y + Game.screenHeight ) / 32 ); y++ )
      {
         for ( int x = ( view.x / 32 ); x <= ( ( view.x + Game.screenWidth ) / 32 ); x++ )
         {
            int realX = x;

            // Columns past the right edge wrap once to the start of the same row.
            if ( x >= tileColumns )
            {
               realX = x - tileColumns;
            }

            // This is a tiles index: with 20 columns, y 3 and x 5 it is 65.
            index = y * tileColumns + realX;

            // active and in view
            if ( index < tileCount )
            {
               tile = tiles[ index ];
            }
            else
            {
               continue;
            }

            // Assumes the slot is filled, which loadLevel does for every index below tileCount
            // unless it stopped early.
            if ( tile.active )
            {
               // animate
               if ( tile.animSpeed != 1 && animating )
               {
                  // not paused
                  tile.timer -= 1;

                  if ( tile.timer < 1 )
                  {
                     tile.timer = tile.animSpeed;
                     tile.frameIndex += 1;

                     // handle special animating tiles

                     // gate
                     if ( gateTile == index && levelIndex == 0 )
                     {
                        // The level 0 gate cycles over frames - 1: with 4 frames it shows 0, 1, 2.
                        // The last frame is only reached through setTileAnim.
                        tile.frameIndex %= tile.frames - 1;
                     }
                     else
                     {
                        tile.frameIndex %= tile.frames;
                     }
                  }
               }

               // render map correctly
               if ( index >= 0 )
               {
                  // translate for scrolling offset
                  drawX = tile.x - view.x;
                  drawY = tile.y - view.y;

                  // render
                  if ( tile.frames > 1 )
                  {
                     // The clip is one frame wide and yOffset tall, and the strip is shifted left
                     // by frameIndex * frameWidth. With frameIndex 2 and width 32, it is drawn 64
                     // px left.
                     g.setClip( drawX, drawY, tile.frameWidth, tile.yOffset );
                     g.drawImage(
                           sheets[ tile.sheet ].image, drawX - ( tile.frameIndex * tile.frameWidth ),
                           drawY, 0 );

                     // Restore the full-screen clip so the next tile is not cut.
                     g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
                  }
                  else
                  {
                     g.drawImage(
                           sheets[ tile.sheet ].image, drawX - ( tile.frameIndex * tile.frameWidth ),
                           drawY, 0 );
                  }
               }
            }
         }
      }

      // render tiles placed beyond the map grid
      for ( int i = ( tileColumns * tileRows ); i < tileCount; i++ )
      {
         tile = tiles[ i ];

         // These tiles are not culled against the view: they animate on every tick and are drawn
         // even when off screen.
         if ( tile.active )
         {
            // animate
            if ( tile.animSpeed != 1 && animating )
            {
               // not paused
               tile.timer -= 1;

               if ( tile.timer < 1 )
               {
                  tile.timer = tile.animSpeed;
                  tile.frameIndex += 1;

                  // handle special animating tiles

                  // gate
                  if ( gateTile == i && levelIndex == 0 )
                  {
                     tile.frameIndex %= tile.frames - 1;
                  }
                  else
                  {
                     tile.frameIndex %= tile.frames;
                  }
               }
            }

            // render map correctly
            if ( i >= 0 )
            {
               // translate for scrolling offset
               drawX = tile.x - view.x;
               drawY = tile.y - view.y;

               // render
               if ( tile.frames > 1 )
               {
                  g.setClip( drawX, drawY, tile.frameWidth, tile.yOffset );
                  g.drawImage(
                        sheets[ tile.sheet ].image, drawX - ( tile.frameIndex * tile.frameWidth ),
                        drawY, 0 );

                  g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
               }
               else
               {
                  g.drawImage(
                        sheets[ tile.sheet ].image, drawX - ( tile.frameIndex * tile.frameWidth ),
                        drawY, 0 );
               }
            }
         }
      }
   }

   /**
    * Both limits are inclusive: y from minY to mapHeight, x from 0 to mapWidth.
    */
   final boolean isInBounds( short x, short y )
   {
      // check vertical boundary
      if ( y < minY )
      {
         return false;
      }

      if ( y > mapHeight )
      {
         return false;
      }

      // if the player is going past the left map boundary, lock him
      if ( x < 0 )
      {
         return false;
      }
      // if the player is going past the right map boundary, lock him
      if ( x > mapWidth )
      {
         return false;
      }

      return true;
   }

   /**
    * Same limits, but the top limit is minSolidY. In mode 0, a point inside any solid rectangle is
    * also blocked.
    */
   public final boolean isPassable( short x, short y )
   {
      // check against min y for solid areas,
      if ( y < minSolidY )
      {
         return false;
      }

      if ( y > mapHeight )
      {
         return false;
      }

      // if the player is going past the left map boundary, lock him
      if ( x < 0 )
      {
         return false;
      }
      // if the player is going past the right map boundary, lock him
      if ( x > mapWidth )
      {
         return false;
      }

      if ( collisionMode == 0 )
      {
         // check against rectangles
         for ( int i = 0; i < solids.length; i++ )
         {
            if ( solids[ i ].contains( x, y ) )
            {
               return false;
            }
         }
      }

      return true;
   }

   final boolean isInView( short x, short y, byte size )
   {
      // Tests a size-by-size square whose top-left corner is at x, y.
      return view.intersects( x, y, size, size );
   }

   final short toScreenX( short x )
   {
      return ( short ) ( x - view.x );
   }

   final Point toScreenPoint( short x, short y )
   {
      Point p = new Point();
      p.y = ( short ) ( y - view.y );
      p.x = ( short ) ( x - view.x );
      return p;
   }

   /**
    * Horizontal dead zone of delay pixels on each side; vertical tracking is exact. With delay 20,
    * view.x 100 and charX 150, view.x becomes 130.
    */
   public final void followTarget( short x, short y, short delay )
   {
      short charX = ( short ) ( x - Game.cameraX );
      short charY = ( short ) ( y - Game.cameraY );

      // active scroll locking
      if ( scrollLocked == 1 )
      {
         charX -= lockOffset;
      }

      // x movement - pre defined delay - keep player on screen
      if ( view.x < charX - delay )
      {
         view.x = ( short ) ( charX - delay );
      }
      else if ( view.x > charX + delay )
      {
         view.x = ( short ) ( charX + delay );
      }

      // no lag verticle movement
      view.y = charY;

      // Clamp last, so the lock offset and the dead zone cannot move the view past the map.
      clampView();
   }

   /**
    * The bottom clamp runs after the top clamp, and the right after the left. A map narrower than
    * the screen therefore ends up negative: 160 wide on a 176-pixel screen gives view.x -16.
    */
   private void clampView()
   {
      // keep view from going past top of map
      if ( view.y < scrollMinY )
      {
         view.y = scrollMinY;
      }

      // keep view from going past bottom of map
      if ( view.y > ( mapHeight - Game.screenHeight ) )
      {
         view.y = ( short ) ( mapHeight - Game.screenHeight );
      }

      // keep view from going past left side of map
      if ( view.x < 0 )
      {
         view.x = 0;
      }

      // keep view from going past right of map
      if ( view.x > ( mapWidth - Game.screenWidth ) )
      {
         view.x = ( short ) ( mapWidth - Game.screenWidth );
      }
   }

   /**
    * id must be a valid tile index. Value 1 stops the animation and shows the sheet's last column;
    * any value also restarts the timer.
    */
   final void setTileAnim( short id, byte value )
   {
      tiles[ id ].animSpeed = value;
      tiles[ id ].timer = value;

      if ( value == 1 )
      {
         // off
         tiles[ id ].frameIndex = ( byte ) ( sheets[ tiles[ id ].sheet ].cols - 1 );
      }
   }
}
