//
// .pak file format
//
// header:
//
// magic string : FGPAK
// int : fileformatversion
// int : number of files in archive
//
// filelist
//
// UTF string             - filename
// int                    - compressed length (in bytes)
// int                    - length (in bytes)
// int                    - offset (in bytes) from start of archive
//
// file images ...

class FGPakReader
{
   // Holds data about a file in the pak
   class FGFileData
   {
      public FGString m_fileName; // filename

      int m_offset;     // byte offset from start of the pak file
      int m_uncompSize; // uncompressed file size
      int m_compSize;   // compressed file size

      boolean m_bSaved;
   }

   /**
    * Entries in header order; lookups scan them linearly and the first matching name wins when
    * names repeat.
    */
   private FGFileData[] m_files; // files in the pak

   /**
    * Every returned file is copied out of this buffer, so it must stay alive for the reader's
    * lifetime.
    */
   private FGData m_pakData;   // data for whole pak

   private int m_numFiles;

   public FGPakReader()
   {
   }

   public boolean init( String pakFileName )
   {
      FGData pakData = FGEngine.getEngine().getFileSystem().getFile(
         pakFileName );

      if( pakData == null )
      {
         System.out.println( "Could not open pak file" );
         return false;
      }

      return init( pakData );
   }

   /**
    * Returns false on a bad magic string or any compressed entry; m_pakData is already set and
    * m_files may be partly filled by then.
    */
   public boolean init( FGData pakFileData )
   {
      m_pakData = pakFileData;

      FGDataReader reader = new FGDataReader();
      reader.init( m_pakData );

      // Check for correct pak header
      FGData header = new FGData();
      // Five bytes for the five characters of the magic string.
      header.init( 5 );
      reader.readRaw( header, 5 );
      FGString headerString = new FGString( header );
      if( headerString.equals( new FGString( "FGPAK" ) ) == false )
      {
         System.out.println( "Invalid pak file format" );
         return false;
      }

      // Skip file format version number.
      reader.readInt();

      // Read number of files
      m_numFiles = reader.readInt();

      // A negative count from a corrupt header throws here rather than returning false.
      m_files = new FGFileData[ m_numFiles ];

      // Collect info about the archived files.
      for( int i=0; i<m_numFiles; i++ )
      {
         m_files[ i ] = new FGFileData();

         FGFileData data = m_files[ i ];

         data.m_fileName = reader.readUTF();
         data.m_compSize = reader.readInt();
         data.m_uncompSize = reader.readInt();
         // Only stored entries are accepted, so a compressed size equal to the uncompressed size
         // is required.
         if( data.m_compSize != data.m_uncompSize )
         {
            System.out.println(
               "pak file has compression" +
               ". J2ME side doesn't support compression" );
            return false;
         }
         // The offset follows both sizes, matching the field order of the filelist record.
         data.m_offset = reader.readInt();
      }

      return true;
   }

   /**
    * Allocates a buffer of exactly the uncompressed size; returns null if the name is absent.
    */
   public FGData getFile( String fileName )
   {
      // Find the file.
      int fileIdx = getFileIdx( fileName );
      if( fileIdx == -1 )
      {
         return null;
      }

      // Get the amount of space to alloc. for the uncompressed file data.
      FGFileData data = m_files[ fileIdx ];
      int numBytesToAlloc = data.m_uncompSize;

      FGData fileData = new FGData();
      fileData.init( numBytesToAlloc );

      return getFile( fileName, fileData );
   }

   /**
    * The caller's buffer must hold at least the file's length; the name is looked up again here.
    */
   public FGData getFile( String fileName, FGData fileData )
   {
      // Find the file.
      int fileIdx = getFileIdx( fileName );
      if( fileIdx == -1 )
      {
         return null;
      }
      FGFileData data = m_files[ fileIdx ];

      int offset = data.m_offset;
      int numBytesToDecomp = data.m_uncompSize;

      // A plain copy, since init rejects compressed entries; the offset and length are not checked
      // against the pak size.
      System.arraycopy(
         m_pakData.m_data,
         offset,
         fileData.m_data,
         0,
         numBytesToDecomp );
      
      fileData.m_dataLength = numBytesToDecomp;

      return fileData;
   }

   /**
      Gets the start of the named file within the pak file in bytes.
      Returns -1 if the file was not found.
   */
   public int getFileStart( String fileName )
   {
      // Find the file.
      int fileIdx = getFileIdx( fileName );
      if( fileIdx == -1 )
      {
         return -1;
      }

      FGFileData data = m_files[ fileIdx ];

      return data.m_offset;
   }

   public int getNumFiles()
   {
      return m_numFiles;
   }

   /**
    * No bounds check; valid indices run from 0 to getNumFiles() - 1.
    */
   public FGString getFileName( int fileIdx )
   {
      return m_files[ fileIdx ].m_fileName;
   }

   public int getFileLength( String fileName )
   {
      int fileIdx = getFileIdx( fileName );
      if( fileIdx == -1 )
      {
         return -1;
      }

      FGFileData data = m_files[ fileIdx ];

      return data.m_uncompSize;
   }

   private int getFileIdx( String fileName )
   {
      for( int i=0; i<m_numFiles; i++ )
      {
         if( m_files[ i ].m_fileName.equals( fileName ) )
         {
            return i;
         }
      }

      // File not found.
      return -1;
   }
}
