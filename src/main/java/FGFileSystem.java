import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
===========================================
This is a filesystem class which can store large amounts of data
on the device as well as keep a FAT (File Allocation Table)

There is no max filesize, just as big as the individual handheld allows.
===========================================
*/
class FGFileSystem
{
  /*
  ===========================================================================
  Constants
  ===========================================================================
  */
  public static final boolean VERBOSE                 = false;
  /**
   * Every file and the FAT live as records of this one record store, so deleting the store wipes
   * all of them.
   */
  public static final String  RMS_FILENAME            = "fgfs";
  /**
   * MIDP record IDs start at 1, so the FAT only lands on this ID if it is the first record added
   * to a fresh store, which is why init() and deleteAllFiles() write the FAT straight after the
   * store is created.
   */
  public static final int     FAT_ID                  = 1;
  public static final boolean AUDIT_FILES             = false;
  public static final int     MAX_PAK_READERS         = 5;
  /**
   * Written FAT records shorter than this are padded with zero bytes; readFAT() stops after the
   * stored count, so the padding is never parsed.
   */
  public static final int     DEFAULT_MINIMUM_FAT_SIZE= 200;


  /*
  ===========================================================================
  Globals
  ===========================================================================
  */

  private FGFileData[] m_files;
  private FGResLoader m_audit;
  /**
   * Parallel arrays: entry i of both belongs to the same reader, and only the first
   * m_numPakReaders slots are in use.
   */
  int[] m_pakReaderIDs    = new int[MAX_PAK_READERS];
  FGPakReader[] m_pakReaders = new FGPakReader[MAX_PAK_READERS];
  int m_numPakReaders;
  int m_minimumFatSize;
  private boolean m_bOutputFAT;
  
  /*
  =====================
  CTOR
  =====================
  */
  public FGFileSystem()
  {
    // FAT writes are on by default, so every putFile or deleteFile rewrites the FAT record.
    m_bOutputFAT = true;
    m_minimumFatSize = DEFAULT_MINIMUM_FAT_SIZE;
  }

  /*
  =====================
  setMinimumFatSize
  The FAT record is padded up to this size
  =====================
  */
  public void setMinimumFatSize(int theMinFat)
  {
    m_minimumFatSize = theMinFat;
  }

  /*
  =====================
  init
  =====================
  */
  public void init()
  {
    m_numPakReaders = 0;
    String[] recordStores = RecordStore.listRecordStores();
    boolean found = false;

    if (recordStores != null)
    {
      for (int iRec = 0; iRec < recordStores.length; iRec++)
      {
        if (recordStores[iRec].equals(RMS_FILENAME))
        {
          found = true;
        }
      }

    }

    // With no store yet, writing an empty FAT creates the store and makes the FAT record 1.
    if (found == false)
    {
      m_files = new FGFileData[0];
      writeFAT();
    }
    else
    {
      // If the FAT cannot be parsed, readFAT() deletes the store and starts an empty FAT.
      readFAT();
    }
  }


  /*
  =====================
  disableFATOutput
  Stops the FAT from being written
  every time we make a change
  =====================
  */
  public void disableFATOutput()
  {
    m_bOutputFAT = false;
  }
  /*
  =====================
  enableFATOutput
  =====================
  */
  public void enableFATOutput()
  {
    m_bOutputFAT = true;
    // Changes made while output was disabled reach RMS only here.
    writeFAT();
  }

  /*
  =====================
  addPakReader
  =====================
  */
  public void addPakReader(FGPakReader thePakReader, int theID)
  {
    // A sixth reader is dropped without any signal to the caller.
    if (m_numPakReaders >= MAX_PAK_READERS)
    {
      return;
    }
    m_pakReaderIDs[m_numPakReaders] = theID;
    m_pakReaders[m_numPakReaders]   = thePakReader;
    m_numPakReaders++;
  }

  /*
  =====================
  removePakReader
  =====================
  */
  public void removePakReader(int theID)
  {
    int index = -1;
    for (int iReader = 0; iReader < m_numPakReaders; iReader++)
    {
      if (m_pakReaderIDs[iReader] == theID)
      {
        index = iReader;
        break;
      }
    }

    if (index == -1)
    {
      return;
    }

    // Shifting down keeps the remaining readers in the order they were added, and that order sets
    // lookup priority in getFile().
    for (int iReader = index; iReader < (m_numPakReaders - 1); iReader++)
    {
      m_pakReaderIDs[iReader] = m_pakReaderIDs[iReader + 1];
      m_pakReaders[iReader] = m_pakReaders[iReader + 1];
    }

    m_numPakReaders--;
    // Clears the freed slot so the removed reader is no longer referenced.
    m_pakReaders[m_numPakReaders] = null;
  }

  /*
  =====================
  outputAuditData
  =====================
  */
  public void outputAuditData()
  {
  }
  
  /*
  =====================
  getFile

  Loads the file into the given buffer
  =====================
  */
  public FGData getFile(String fileName, FGData resData)
  {
    FGData fileData = getFile(fileName);
    if (fileData == null)
    {
      return null;
    }

    // A buffer too small gets nothing copied and the call returns null, with resData left
    // unchanged.
    if (fileData.m_dataLength > resData.m_allocated)
    { //The data is too big to fit in the buffer given
      return null;
    }

    System.arraycopy(fileData.m_data, 0, resData.m_data, 0, 
                     fileData.m_dataLength);
    resData.m_dataLength = fileData.m_dataLength;
    return resData;
  }
  /*
  =====================
  getFile

  Creates a new FGData buffer, loads
  the file, returns it
  =====================
  */
  public FGData getFile(String fileName)
  {
    FGData fileData = null;

    // Pak readers are searched first, in the order they were added, so they take priority over RMS
    // and JAR copies of the same name.
    for (int i = 0; i < m_numPakReaders; i++)
    {
      fileData = m_pakReaders[i].getFile(fileName);
      if (fileData != null)
      {
        return fileData;
      }
    }

    int resID;
    try
    {
      resID = getFileID(fileName);
      if (resID == -1)
      {

        //We didn't find the DATA in RMS, then it must be in a JAR
        String jarFile = "/" + fileName;
        int size = -1;
        DataInputStream dataInputStream = null;
        InputStream inputStream = this.getClass().getResourceAsStream(jarFile);
        if (inputStream == null)
        { //For some reason we don't have it either!
          return null;
        }

        dataInputStream = new DataInputStream(inputStream);
        // available() may return 0 when the stream length is unknown, so a non-positive result
        // falls back to reading byte by byte.
        size = dataInputStream.available();
        byte[] tempData;
        if (size <=0)
        {
          /*
          =======================
          The size is unknown, so read
          the stream byte by byte
          =======================
          */
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int b;

          while ((b = dataInputStream.read()) != -1)
          {
            baos.write(b);          
          }

          tempData = baos.toByteArray();
          dataInputStream.close();

          FGData resData = new FGData();
          resData.adopt(tempData, tempData.length);
          return resData;
        }

        FGData resData = new FGData();
        resData.init(size);
        // One read() may return less than asked, so readFully takes the whole size; available()
        // may count less than the whole resource, so any rest is read on to the end.
        dataInputStream.readFully(resData.m_data, 0, size);
        resData.m_dataLength = size;
        int b = dataInputStream.read();
        if (b != -1)
        {
          ByteArrayOutputStream all = new ByteArrayOutputStream();
          all.write(resData.m_data, 0, size);
          do
          {
            all.write(b);
          }
          while ((b = dataInputStream.read()) != -1);
          resData.adopt(all.toByteArray(), all.size());
        }
        dataInputStream.close();
        return resData;
      }
      byte[] tempData  = readFromRMS(resID);
      if (tempData == null)
      {
        return null;
      }

      fileData = new FGData();
      fileData.adopt(tempData, tempData.length);
    }
    catch (Exception ex)
    {
      // Any failure, including an I/O error on the JAR stream, makes the lookup return null.
      fileData = null;
    }
    return fileData;
  }

  /*
  =====================
  putFile
  =====================
  */
  public boolean putFile(String fileName, FGData data)
  {
    return putFile(fileName, data, 0, data.m_dataLength);
  }
  public boolean putFile(String fileName, FGData data, int offset, int length)
  {
    int index = getFileIndex(fileName);
    if (index == -1)
    { //The file doesn't already exist
      FGFileData fileData = new FGFileData();
      fileData.m_fileName = new FGString(fileName);
      fileData.m_fileLength = length;
      // Passing -1 never matches an existing record, so writeToRMS() adds a new one and returns
      // its ID.
      fileData.m_resID = writeToRMS(data.m_data, offset, length, -1);

      if (fileData.m_resID == -1)
      {
        System.out.println("New file did not write");
        return false;
      }

      // The FAT entry is added only after the record write succeeds, so a failed write leaves no
      // entry.
      addToFiles(fileData);
    }
    else
    { //The file already exists
      // The entry keeps its record ID and the record is overwritten in place; its length
      // changes only once the record is written.
      if (writeToRMS(data.m_data, offset, length, m_files[index].m_resID) == 
          -1)
      {
        System.out.println("Replace file did not write");
        return false;
      }
      m_files[index].m_fileLength = length;
    }

    // This does nothing while FAT output is disabled.
    writeFAT();
    return true;
  }
  
  /*
  =====================
  deleteAllFiles

  Deletes all data in the dynamic memory file system
  =====================
  */
  public void deleteAllFiles()
  {
    try
    {
      // Deleting the store also removes the FAT, and the writeFAT() below recreates the store with
      // a fresh empty FAT as record 1, even while FAT output is disabled: else the next new file
      // would take record 1 and the FAT, once written, would overwrite it.
      RecordStore.deleteRecordStore(RMS_FILENAME);
    }
    catch (RecordStoreNotFoundException rsnfe)
    {
      rsnfe.printStackTrace();
    }
    catch (RecordStoreException rse)
    {
    }
    m_files = new FGFileData[0];
    boolean bOutputFAT = m_bOutputFAT;
    m_bOutputFAT = true;
    writeFAT();
    m_bOutputFAT = bOutputFAT;
  }

  /*
  =====================
  deleteFile

  Deletes a dynamic file on disk
  from RMS and the internal FAT
  =====================
  */
  public void deleteFile(String fileName)
  {
    int resID = getFileID(fileName);
    if (resID == -1)
    {
      return;
    }

    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(RMS_FILENAME, false);
      // Any failure opening the store or deleting the record is ignored, and the FAT entry is
      // still removed below.
      recordStore.deleteRecord(resID);
    }
    catch (Exception ex) { }
    finally
    {
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception ex2) { }
      }

    }

    // getFileID() returned a real ID, so removeFromFiles() drops exactly one entry.
    removeFromFiles(resID);
    writeFAT();
  }
  
  /*
  =====================
  getFileLength
  =====================
  */
  public int getFileLength(String fileName)
  {
    int index = getFileIndex(fileName);
    if (index == -1)
    {
      return -1;
    }
    return m_files[index].m_fileLength;
  }
  
  /*
  =====================
  fileExists

  Very inefficient
  (do we care much?)
  =====================
  */
  public boolean fileExists(String fileName)
  {
    if (getFileIndex(fileName) != -1)
    {
      return true;
    }

    for (int i = 0; i < m_numPakReaders; i++)
    {
      if (m_pakReaders[i].getFileLength(fileName) != -1)
      {
        return true;
      }
    }
    return false;
  }

  /*
  =====================
  getNumVolatileFiles
  =====================
  */
  public int getNumVolatileFiles()
  {
    // Counts only RMS files; pak and JAR files are not included.
    return m_files.length;
  }

  /*
  =====================
  getFilename
  =====================
  */
  public FGString getFilename(int i)
  {
    // i must be in the range 0 to getNumVolatileFiles() - 1.
    return m_files[i].m_fileName;
  }  

  
  /*
  =====================
  getFileID

  Returns the RMS ID of the file
  If -1 is returned, the file
  is not present
  =====================
  */
  private int getFileID(String fileName)
  {
    for (int i = 0; i < m_files.length; i++)
    {
      // The first match wins; putFile() replaces an existing name, not adding a new one, so names
      // stay unique.
      if (m_files[i].m_fileName.equals(fileName))
      {
        return m_files[i].m_resID;
      }
    }
    return -1;
  }

  /*
  =====================
  getFileIndex

  Returns the index of the RMS file
  If -1 is returned, the file
  is not present
  =====================
  */
  private int getFileIndex(String fileName)
  {
    for (int i = 0; i < m_files.length; i++)
    {
      if (m_files[i].m_fileName.equals(fileName))
      {
        return i;
      }
    }
    return -1;
  }

  /*
  =====================
  writeFAT
  =====================
  */
  public void writeFAT()
  {
    if (m_bOutputFAT == false)
    {
      return;
    }
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(baos);

      // FAT layout is an int count, then for each file a UTF name, an int record ID and an int
      // length, in the order readFromStream() expects.
      dataOutputStream.writeInt(m_files.length);
      for (int i = 0; i < m_files.length; i++)
      {
        m_files[i].writeToStream(dataOutputStream);
      }

      byte[] tempData = baos.toByteArray();
      /*
      =======================
      Do the fat padding here
      =======================
      */
      if (tempData.length < m_minimumFatSize)
      {
        byte[] resData = new byte[m_minimumFatSize];
        System.arraycopy(tempData, 0, resData, 0, tempData.length);
        writeToRMS(resData, 0, resData.length, FAT_ID);
      }
      else
      {
        writeToRMS(tempData, 0, tempData.length, FAT_ID);
      }
    }
    catch (Exception ex)
    {
    }

  }

  /*
  =====================
  readFAT
  =====================
  */
  public void readFAT()
  {
    try
    {
      byte[] tempData = readFromRMS(FAT_ID);
      ByteArrayInputStream bis = new ByteArrayInputStream(tempData);
      DataInputStream dataInputStream = new DataInputStream(bis);
      // The leading count sizes the array; padding after the last entry is ignored.
      m_files = new FGFileData[dataInputStream.readInt()];

      for (int i = 0; i < m_files.length; i++)
      {
        m_files[i] = new FGFileData();
        m_files[i].readFromStream(dataInputStream);
        // an entry that could not be read whole means a damaged FAT
        if (m_files[i].m_fileName == null)
        {
          throw new Exception("damaged FAT");
        }
      }

    }
    catch (Exception ex)
    {
      // The store starts again empty, with an empty FAT as its record 1.
      m_files = new FGFileData[0];

      //If the FAT is damaged, just blow away all the files!
      try
      {
        RecordStore.deleteRecordStore(RMS_FILENAME);
      }
      catch (Exception ex2)
      {
        
      }
      writeFAT();
    }

  }

  /*
  =====================
  readFromRMS
  =====================
  */
  public byte[] readFromRMS(int recID)
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(RMS_FILENAME, false);

      // An empty store returns null without calling getRecord().
      if (recordStore.getNumRecords() > 0)
      {
        // getRecord returns its own copy of the record bytes.
        return recordStore.getRecord(recID);
      }
      return null;

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception ex2)
        {
        }
      }
    }

    return null;
  }

  /*
  =====================
  writeToRMS

  If no record 'recID' exists,
  the data is added and the
  id of the added record in RMS
  is returned. Otherwise,
  the record is replaced with 
  data. Returns -1 on failure.
  =====================
  */
  public int writeToRMS(byte[] data, int offset, int length, int recID)
  {
    RecordStore recordStore = null;

    try
    {
      // Opening with create set to true creates the store if it is missing.
      recordStore = RecordStore.openRecordStore(RMS_FILENAME, true);

      // An existing ID is overwritten; otherwise a new record is added and its new ID replaces
      // recID as the return value.
      if (recordIDExists(recordStore, recID) == true)
      {
        recordStore.setRecord(recID, data, offset, length);
      }
      else
      {
        recID = recordStore.addRecord(data, offset, length);
      }
    }
    catch (Exception ex)
    {
      return -1;
    }
    finally
    {
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception ex2)
        {
        }
      }
    }

    return recID;
  }

  /*
  =====================
  recordIDExists
  =====================
  */
  public boolean recordIDExists(int recID)
  {
    // MIDP record IDs start at 1, so smaller values can never exist.
    if (recID < 1)
    {
      return false;
    }

    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(RMS_FILENAME, true);

      if (recordIDExists(recordStore, recID) == true)
      {
        return true;
      }
      return false;
    }
    catch (Exception ex)
    {
    }
    finally
    {
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception ex2)
        {
        }
      }
    }

    return false;
  }

  /*
  =====================
  recordIDExists
  =====================
  */

  public boolean recordIDExists(RecordStore recordStore, int recID)
  {
    try
    {
      // getRecordSize throws for an ID that is missing or deleted, and any exception here counts
      // as absent.
      recordStore.getRecordSize(recID);
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  /*
  =====================
  addToFiles
  =====================
  */
  public void addToFiles(FGFileData data)
  {
    // The array grows by exactly one on each add, copying every existing entry.
    FGFileData[] tmp = new FGFileData[m_files.length + 1];
    for (int i = 0; i < m_files.length; i++)
    {
      tmp[i] = m_files[i];
    }
    tmp[m_files.length] = data;
    m_files = tmp;
  }

  /*
  =====================
  removeFromFiles
  =====================
  */
  public void removeFromFiles(int resID)
  {
    // The new array is one shorter, which assumes exactly one entry holds resID.
    FGFileData[] tmp = new FGFileData[m_files.length - 1];
    int index = 0;
    for (int i = 0; i < m_files.length; i++)
    {
      if (m_files[i].m_resID == resID)
      {
        continue;
      }
      tmp[index] = m_files[i];
      index++;
    }
    m_files = tmp;
  }

  /*
  ===========================================================================

  FGFileData Inner class

  ===========================================================================
  */
  class FGFileData
  {
    FGString m_fileName;
    int      m_resID;
    int      m_fileLength;

    /*
    =====================
    writeToStream
    =====================
    */
    void writeToStream(DataOutputStream dataOutputStream)
    {
      try
      {
        // The field order must match readFromStream(), or every later entry in the FAT is misread.
        dataOutputStream.writeUTF(m_fileName.getNativeString());
        dataOutputStream.writeInt(m_resID);
        dataOutputStream.writeInt(m_fileLength);
      }
      catch (Exception ex)
      {
      }
    }

    /*
    =====================
    readFromStream
    =====================
    */
    void readFromStream(DataInputStream dataInputStream)
    {
      try
      {
        m_fileName = new FGString(dataInputStream.readUTF());
        m_resID = dataInputStream.readInt();
        m_fileLength = dataInputStream.readInt();
      }
      catch (Exception ex)
      {
        // a part-read entry is left without a name, which readFAT() takes as damage
        m_fileName = null;
      }

    }

  }
}
