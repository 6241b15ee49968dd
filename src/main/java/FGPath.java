/**
 * Grid pathfinder: a flood fill from the target numbers each tile with its step distance, then the
 * walk from the start follows falling numbers and records corners as waypoints.
 */
class FGPath
{
   public FGPath() { };

   public void init( 
      int mapWidth, 
      int mapHeight, 
      int mapCellWidth, 
      int mapCellHeight )
   {
      m_mapWidth = mapWidth;
      m_mapHeight = mapHeight;
      m_mapCellWidth = mapCellWidth;
      m_mapCellHeight = mapCellHeight;

      // Integer division drops partial cells at the right and bottom, e.g. width 100 with cell 16
      // gives 6 tiles.
      m_tilesX = m_mapWidth / m_mapCellWidth;
      m_tilesY = m_mapHeight / m_mapCellHeight;

      allocateTiles();
   }

   public void clearObstacles()
   {
      clearAllTiles();
   }

   /**
    * Marks every tile the rectangle touches as blocked, clipped to the grid. Blocks persist until
    * clearObstacles; findPath keeps them.
    */
   public void addObstacleRect( int x, int y, int wid, int hig )
   {
      // a rectangle wholly left of or above the map covers no tile
      if( x + wid <= 0 || y + hig <= 0 )
      {
         return;
      }

      // find the tiles covered by the rectangle
      int tileX1 = x / m_mapCellWidth;
      // The - 1 makes the right edge exclusive: x 0, width 16, cell 16 covers only tile 0.
      int tileX2 = ( x + wid - 1) / m_mapCellWidth;
      int tileY1 = y / m_mapCellHeight;
      int tileY2 = ( y + hig - 1) / m_mapCellHeight;

      if( tileX1 < 0 )
      {
         tileX1 = 0;
      }
      if( tileX2 >= m_tilesX )
      {
         tileX2 = m_tilesX - 1;
      }
      if( tileY1 < 0 )
      {
         tileY1 = 0;
      }
      if( tileY2 >= m_tilesY )
      {
         tileY2 = m_tilesY - 1;
      }

      for( int tx = tileX1; tx <= tileX2; tx++ )
      {
         for( int ty = tileY1; ty <= tileY2; ty++ )
         {
            setTileValue( tx, ty, TILE_BLOCK );
         }
      }
   }

   /**
    * The to and from points are not range checked; a point outside the map indexes outside the
    * tile array.
    */
   public boolean findPath( int fromX, int fromY, int toX, int toY )
   {
      // start with no waypoints
      m_numWaypoints = -1;

      // clear all tiles except blocking tiles
      clearNonBlockTiles();

      // get to and from tile positions
      int fromTileX = fromX / m_mapCellWidth;
      int fromTileY = fromY / m_mapCellHeight;
      int toTileX = toX / m_mapCellWidth;
      int toTileY = toY / m_mapCellHeight;

      // check from and to positions are passable

      // if the from or to tiles are on a blocking tile then fail
      if( getTileValue( fromTileX, fromTileY ) == TILE_BLOCK ||
          getTileValue( toTileX, toTileY ) == TILE_BLOCK )
      {
         return false;
      }

      // mark the to tile with zero, to start off the sequence
      setTileValue( toTileX, toTileY, (byte)0 );

      // for tiles containing the current number 'move out' to neighbouring tiles
      // and give them the next number.

      int currentNum = 0;

      boolean ended = false;

      // Each pass scans the whole grid for tiles holding currentNum, so the cost is roughly tiles
      // times path length.
      int numTiles = m_tilesX * m_tilesY;

      // iterate until we visit the from tile or we can't move any longer.
      while( ended == false )
      {
         boolean moved = false;

         for( int tile = 0; tile < numTiles; tile++ )
         {
            // Distances are stored in bytes, so 127 (TILE_BLOCK) and above cannot be told apart
            // from block or undefined values; paths must stay shorter than that.
            if( m_tiles[ tile ] != currentNum ) continue;

            // tile matches - expand outwards

            int tx = tile % m_tilesX; // find x pos of tile
            int ty = tile / m_tilesX; // find y pos of tile

            int xmin = tx - 1;
            int xmax = tx + 1;

            int ymin = ty - 1;
            int ymax = ty + 1;

            // clip to range
            if( xmin < 0 ) xmin = 0;
            if( xmax >= m_tilesX ) xmax = m_tilesX - 1;
            if( ymin < 0 ) ymin = 0;
            if( ymax >= m_tilesY ) ymax = m_tilesY - 1;

            // iterate over neighbours of tile
            for( int nx = xmin; nx <= xmax; nx++ )
            {
               // All eight neighbours, diagonals included, get distance + 1, so diagonal moves
               // cost the same as straight ones.
               for( int ny = ymin; ny <= ymax; ny++ )
               {
                  // if tile is TILE_UNDEF then can fill it in with next num
                  if( getTileValue( nx, ny ) == TILE_UNDEF )
                  {
                     setTileValue( nx, ny, (byte)(currentNum+1) );
                  }
               }
            }

            // somewhere on the map I moved a tile
            moved = true;
         }

         // if the start tile filled in stop now
         // as a path has been found
         if( getTileValue( fromTileX, fromTileY ) != TILE_UNDEF )
         {
            ended = true;
         }

         // if no tiles changed on an iteration, then no path can be found.
         if( moved == false )
         {
            return false;
         }

         currentNum++;
      }

      // A path existed from start to end

      // a path of currentNum steps or fewer has at most that many waypoints, the end included
      if( m_waypointsX.length < currentNum )
      {
         m_waypointsX = new int[ currentNum ];
         m_waypointsY = new int[ currentNum ];
      }

      // move through the map from start tile, following the path to end tile.
      m_numWaypoints = 0;
      // Starts at -1 (DIRECTION_NONE) so the first step never adds a waypoint at the start tile.
      int lastDirection = DIRECTION_NONE; // initial direction is undefined

      int tx = fromTileX;
      int ty = fromTileY;

      boolean done = false;
      while( done == false )
      {
         // check for end condition
         if( tx == toTileX && ty == toTileY )
         {
            // end of path reached
            done = true;
            continue;
         }

         // get the index of the navigation direction
         int direction = getNextTile( tx, ty );

         if( direction != lastDirection )
         {
            // direction of the path has changed - insert waypoint

            // direction has changed, unless this is the
            // start of the path, in which case coord is the from
            // coord.
            if( lastDirection != DIRECTION_NONE ) addWaypoint( tx, ty );

            lastDirection = direction;
         }   

         // get the new cell position
         tx = getNavX( tx, ty, direction );
         // getNavY receives the already updated tx; it does not use tx.
         ty = getNavY( tx, ty, direction );
      }

      // add the end position to the waypoints & return
      m_waypointsX[ m_numWaypoints ] = toX;
      m_waypointsY[ m_numWaypoints ] = toY;
      m_numWaypoints++;

      return true;
   }

   private void addWaypoint( int tx, int ty )
   {
      // findPath sized the arrays for the whole path

      // want to add the middle of the corner
      m_waypointsX[ m_numWaypoints ] = tx * m_mapCellWidth + (m_mapCellWidth / 2);
      m_waypointsY[ m_numWaypoints ] = ty * m_mapCellHeight + (m_mapCellHeight / 2);

      m_numWaypoints++;
   }

   /**
    * Returns the first neighbour in direction order 0..7 whose distance is one less, so ties go to
    * straight moves before diagonals.
    */
   public int getNextTile( int tx, int ty )
   {
      int curTile = getTileValue( tx, ty );
      if( curTile == 0 )
      {
         // this is the destination tile. There is no 'next tile'
         FGEngine.fatal( "getNextTile called on a tile value 0" );
         return DIRECTION_NONE;
      }

      int num = curTile - 1;

      // scan the tile values on the neighbouring tiles for the one whose
      // value is 'curTile - 1'. This will be the next direction to go to
      // in order to navigate to the target tile

      for( int direction = 0; direction < 8; direction++ )
      {
         if( getTileValue( tx, ty, direction ) == num )
         {
            return direction;
         }
      }

      FGEngine.fatal( "could not find tile in getNextTile" );
      return DIRECTION_NONE;
   }

   public int getNavX( int tx, int ty, int direction )
   {
      switch( direction )
      {
         case DIRECTION_NONE: { return tx; }
         case DIRECTION_UP: { return tx; }
         case DIRECTION_DOWN: { return tx; }
         case DIRECTION_LEFT: { return tx - 1; }
         case DIRECTION_RIGHT: { return tx + 1; }
         case DIRECTION_UPLEFT: { return tx - 1; }
         case DIRECTION_UPRIGHT: { return tx + 1; }
         case DIRECTION_DOWNLEFT: { return tx - 1; }
         case DIRECTION_DOWNRIGHT: { return tx + 1; }
      };

      return tx; // not reachable
   }

   public int getNavY( int tx, int ty, int direction )
   {
      switch( direction )
      {
         case DIRECTION_NONE: { return ty; }
         case DIRECTION_UP: { return ty - 1; }
         case DIRECTION_DOWN: { return ty + 1; }
         case DIRECTION_LEFT: { return ty; }
         case DIRECTION_RIGHT: { return ty; }
         case DIRECTION_UPLEFT: { return ty - 1; }
         case DIRECTION_UPRIGHT: { return ty - 1; }
         case DIRECTION_DOWNLEFT: { return ty + 1; }
         case DIRECTION_DOWNRIGHT: { return ty + 1; }
      };

      return ty; // not reachable
   }

   /**
    * Out-of-grid neighbours read as TILE_UNDEF, which never equals a real distance.
    */
   private int getTileValue( int tx, int ty, int direction )
   {
      int ntx = getNavX( tx, ty, direction );
      int nty = getNavY( tx, ty, direction );

      // position is out of range
      if( ntx < 0 ) return TILE_UNDEF;
      if( nty < 0 ) return TILE_UNDEF;
      if( ntx >= m_tilesX ) return TILE_UNDEF;
      if( nty >= m_tilesY ) return TILE_UNDEF;

      return getTileValue( ntx, nty );
   }

   public static final int DIRECTION_NONE = -1;
   public static final int DIRECTION_UP = 0;
   public static final int DIRECTION_DOWN = 1;
   public static final int DIRECTION_LEFT = 2;
   public static final int DIRECTION_RIGHT = 3;
   public static final int DIRECTION_UPLEFT = 4;
   public static final int DIRECTION_UPRIGHT = 5;
   public static final int DIRECTION_DOWNLEFT = 6;
   public static final int DIRECTION_DOWNRIGHT = 7;

   private void allocateTiles()
   {
      m_tiles = new byte[ m_tilesX * m_tilesY ];
      clearAllTiles();
   }

   private void clearAllTiles()
   {
      for( int i = 0; i < m_tilesX * m_tilesY; i++ )
      {
         m_tiles[ i ] = TILE_UNDEF;
      }
   }

   private void clearNonBlockTiles()
   {
      for( int i = 0; i < m_tilesX * m_tilesY; i++ )
      {
         if( m_tiles[ i ] != TILE_BLOCK )
         {
            m_tiles[ i ] = TILE_UNDEF;
         }
      }
   }

   private int getTileValue( int tx, int ty )
   {
      // todo ranges
      return m_tiles[ ty * m_tilesX + tx ];
   }

   private void setTileValue( int tx, int ty, byte val )
   {
      // todo ranges
      m_tiles[ ty * m_tilesX + tx ] = val;
   }

   public int getNumWaypoints() { return m_numWaypoints; }
   public int getWaypointX( int w ) { return m_waypointsX[ w ]; }
   public int getWaypointY( int w ) { return m_waypointsY[ w ]; }

   public static final byte TILE_BLOCK = (byte)127;
   /**
    * -1 marks an unvisited tile; distances start at 0 at the target.
    */
   public static final byte TILE_UNDEF = (byte)-1;

   /**
    * The waypoint arrays start at this size; findPath makes them larger for a longer path.
    */
   public static final byte MAX_WAYPOINTS = 32;

   // set of tiles byte per tile
   private byte[] m_tiles = null;
   private int m_tilesX;
   private int m_tilesY;

   private int m_mapWidth;
   private int m_mapHeight;
   private int m_mapCellWidth;
   private int m_mapCellHeight;

   private int[] m_waypointsX = new int[ MAX_WAYPOINTS ];
   private int[] m_waypointsY = new int[ MAX_WAYPOINTS ];
   private int m_numWaypoints;
}
