class FGPaletteChanger
{
   public FGPaletteChanger()
   {

   }

   /**
    * Loads the colour difference table through the engine file system; a missing file is fatal.
    */
   public void init( String plsFileName )
   {
      FGData fileData = getFile( plsFileName );
      if( fileData == null )
      {
         FGEngine.fatal( "Could not load palette difference file" );
         return;
      }

      init( fileData );
   }

   /**
    * Layout: the six bytes "FGPLDF", an int version that must be 1, an int change count, then six
    * bytes per change: original RGB followed by replacement RGB.
    */
   public void init( FGData data )
   {
      FGDataReader reader = new FGDataReader();
      reader.init( data );

      // read file header
      if( (char)reader.readByte() != 'F' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }

      if( (char)reader.readByte() != 'G' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }

      if( (char)reader.readByte() != 'P' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }

      if( (char)reader.readByte() != 'L' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }
      if( (char)reader.readByte() != 'D' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }
      if( (char)reader.readByte() != 'F' )
      {
         FGEngine.fatal( "invalid plf data" );
         return;
      }

      int fileVersion = reader.readInt();

      if( fileVersion != 1 )
      {
         FGEngine.fatal( "invalid palette file version" );
         return;
      }

      // The order of the six parallel arrays below must match the per-change byte order read in
      // the loop.
      m_numChanges = reader.readInt();

      m_origReds = new byte[ m_numChanges ];
      m_origGreens = new byte[ m_numChanges ];
      m_origBlues = new byte[ m_numChanges ];
      m_changedReds = new byte[ m_numChanges ];
      m_changedGreens = new byte[ m_numChanges ];
      m_changedBlues = new byte[ m_numChanges ];

      for( int change = 0; change < m_numChanges; change++ )
      {
         m_origReds[ change ] = reader.readByte();
         m_origGreens[ change ] = reader.readByte();
         m_origBlues[ change ] = reader.readByte();
         m_changedReds[ change ] = reader.readByte();
         m_changedGreens[ change ] = reader.readByte();
         m_changedBlues[ change ] = reader.readByte();
      }
   }

   FGImage createRepalettedImage( String imageFileName )
   {
      FGData fileData = getFile( imageFileName );
      if( fileData == null )
      {
         FGEngine.fatal( "Could not load repaletting image data" );
         return null;
      }

      return createRepalettedImage( fileData );
   }

   /**
    * Rewrites the PLTE chunk of PNG data in place and fixes that chunk's CRC, so the caller's
    * buffer is modified; returns null if the data is not PNG or has no palette.
    */
   FGImage createRepalettedImage( FGData data )
   {
      FGDataReader reader = new FGDataReader();
      reader.init( data );

      // The eight-byte PNG signature.
      if( reader.readByte() != ((byte)137) ) return null;
      if( reader.readByte() != ((byte)'P') ) return null;
      if( reader.readByte() != ((byte)'N') ) return null;
      if( reader.readByte() != ((byte)'G') ) return null;
      if( reader.readByte() != 0xD ) return null;
      if( reader.readByte() != 0xA ) return null;
      if( reader.readByte() != 0x1A ) return null;
      if( reader.readByte() != 0xA ) return null;

      int paletteBaseOffset = -1;
      int paletteNumDataBytes = -1;

      // Each chunk is a length int, a type int, the data bytes and a CRC int; only the type is
      // checked until PLTE is found.
      while( reader.getError() == false )
      {
         int chunkOffset = reader.getDataPos();
         int chunkSize = reader.readInt();
         int chunkID = reader.readInt();
         // The four type characters packed big-endian into one int, as readInt returns them.
         if( chunkID == (('P'<<24) + ('L'<<16) + ('T'<<8) + ('E')) )
         {
            // Found palette chunk.
            paletteBaseOffset = chunkOffset; // palette chunk starts here
            paletteNumDataBytes = chunkSize;

            break;
         }

         // Skip the data bytes for uninteresting chunks, then the crc
         reader.setDataPos( reader.getDataPos() + chunkSize );
         reader.readInt();
      }

      if( paletteBaseOffset == -1 )
      {
         return null; // no palette found
      }

      // move to start of palette
      reader.setDataPos( paletteBaseOffset );

      // skip chunk length and chunk type
      reader.readInt();
      reader.readInt();

      int numPaletteEntries = 0;
      // Each palette entry is one red, green and blue byte, e.g. 48 data bytes give 16 entries.
      if( paletteNumDataBytes % 3 != 0 )
      {
         return null; // not on a modulo 3 boundary = not valid
      }
      else
      {
         numPaletteEntries = paletteNumDataBytes / 3;
      }

      for( int entryNum=0; entryNum<numPaletteEntries; entryNum++ )
      {
         // adjust the palette entry given the difference specification
         // in plf file
         adjustTriplet( data, reader.getDataPos() );
         reader.setDataPos( reader.getDataPos() + 3 );
      }

      // Calculate new CRC for the palette

      // skip old CRC in palette chunk
      int crcPos = reader.getDataPos(); // save current pos for write
      // The old CRC sits right after the palette data; its position is kept so the new value can
      // overwrite it.
      reader.readInt();

      reset(); // reset CRC structure

      // A PNG chunk CRC covers the four type bytes and the data but not the length, hence offset +
      // 4 and data length + 4.
      update(
         data.m_data,
         paletteBaseOffset + 4, // start at the chunk type
         paletteNumDataBytes + 4 );   // crc over chunk type and palette data

      // lower order 4 bytes now hold crc for palette
      int newCRC = (int)( getValue() & 0xFFFFFFFF );

      // Write new palette CRC into image
      FGDataWriter writer = new FGDataWriter();
      writer.init( data );
      writer.setDataPos( crcPos );
      writer.writeInt( newCRC );

      FGImage image = new FGImage();
      image.init( data );

      return image;
   }

   /**
    * Only exact RGB matches change; the first matching change wins, so later duplicates are
    * ignored.
    */
   private void adjustTriplet( FGData data, int pos )
   {
      byte r = data.m_data[ pos ];
      byte g = data.m_data[ pos+1 ];
      byte b = data.m_data[ pos+2 ];

      // see if we have any corresponding entry in the difference list
      for( int change = 0; change < m_numChanges; change++ )
      {
         if( ( r == m_origReds[ change ] ) &&
             ( g == m_origGreens[ change ] ) &&
             ( b == m_origBlues[ change ] ) ) // map to the replacement value
         {
            data.m_data[ pos ] = m_changedReds[ change ];
            data.m_data[ pos + 1 ] = m_changedGreens[ change ];
            data.m_data[ pos + 2 ] = m_changedBlues[ change ];
            break; // changed, so we can stop looking
         }
      }

      return; // non-matching entries not changed
   }

   private FGData getFile( String fileName )
   {
      return FGEngine.getEngine().getFileSystem().getFile( fileName );
   }

   // CRC32 code, used for generation of crcs within PNG image files.
   // Updates are performed directly on the java byte array.

   byte[] m_origReds;

   byte[] m_origGreens;

   byte[] m_origBlues;

   byte[] m_changedReds;

   byte[] m_changedGreens;

   byte[] m_changedBlues;

   int m_numChanges;

   private int crc = 0;

   private static int[] crc_table = make_crc_table();

   /**
    * Standard reflected CRC-32 table with polynomial 0xedb88320, the one used by PNG and zlib.
    */
   private static int[] make_crc_table()
   {
     int[] crc_table = new int[ 256 ];

     for( int n = 0; n < 256; n++ )
      {
        int c = n;
        int k = 8;
        while( --k >= 0 ) 
         {
           if( (c & 1) != 0 )
              c = 0xedb88320 ^ (c >>> 1);
           else
              c = c >>> 1;
        }
        crc_table[ n ] = c;
      }

      return crc_table;
   }

   private long getValue()
   {
     return crc & 0xffffffffL;
   }

   private void reset()
   {
     crc = 0;
   }

   /**
    * The CRC is kept inverted between calls, so reset to 0 matches the usual all-ones start and
    * final xor.
    */
   private void update(int b)
   {
     int c = ~crc;
     c = crc_table[(c ^ b) & 0xff] ^ (c >>> 8);
     crc = ~c;
   }

   private void update(byte[] buf, int index, int len)
   {
     int c = ~crc;

     --len;
     while( len >= 0 ) 
      {
        c = crc_table[(c ^ buf[ index++ ]) & 0xff] ^ (c >>> 8);

        --len;
     }

     crc = ~c;
   }

   private void update(byte[] buf)
   {
     update(buf, 0, buf.length);
   }
}
