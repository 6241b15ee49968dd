import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//Simple playback sound manager It supports MIDI and WAV registration
class FGSoundManager implements Runnable 
{
    public static final boolean VERBOSE = false;
    
    public static final byte TYPE_WAV = 0;
    public static final byte TYPE_MIDI = 1;
    
    class FGSoundData 
    {
        FGSoundData() { }
        public Player m_player;
        public int       m_id;
        public byte      m_type;
        FGData  m_soundData;
    }
    Vector m_sounds = new Vector();
    
    FGSoundData m_lastPlayedSound;
    
    //-------------------------------------------------------------------
    //Worker thread that carries out the play and stop requests.
    Thread m_thread;
    
    //-------------------------------------------------------------------
    public FGSoundManager() 
    {

    }
    
    //-------------------------------------------------------------------
    private boolean m_bCreateNewPlayers=false; 
    /**
     * When true, each play builds a new Player from the stored data and doStop drops it. When
     * false, one Player is built at registration and reused.
     */
    public void setNewPlayerCreation(boolean i_bCreateNewPlayers) 
    {
        m_bCreateNewPlayers=i_bCreateNewPlayers;
    }

    //-------------------------------------------------------------------
    public void init() 
    {
        // -1 means no pending action, so the worker only polls.
        m_nextAction = -1;

        m_thread = new Thread(this);
        m_thread.start();
    }
    
    public void shutDown() 
    {
        synchronized (m_synch) 
        { 
            // Stopped under the lock, so not while the worker is in doPlay.
            doStop();
            // The worker thread returns once it reads this action.
            m_nextAction = NEXT_ACTION_TERMINATE; 
            for (int i = 0; i < m_sounds.size(); i++)
            {
                Player player = ((FGSoundData) m_sounds.elementAt(i)).m_player;
                if (player != null) player.close();
            }
        }
    }

    public void registerSound(String resourceFilename, int ID) 
    {
        FGString soundName= new FGString(resourceFilename);
        FGData dataSound = FGEngine.getEngine().getFileSystem().getFile(soundName.getNativeString());
        if (dataSound == null) return;
        
        byte type;
        // The type comes from the file name containing ".wav" or ".mid", not from its ending.
        if (soundName.indexOf(new FGString(".wav")) != -1) 
            type = TYPE_WAV;
        else if (soundName.indexOf(new FGString(".mid")) != -1) 
            type = TYPE_MIDI;
        else 
        {
            // An unknown extension gets type -1, which registerSound treats as MIDI.
            registerSound(dataSound,ID,(byte)-1);
            return;
        }
        
        registerSound(dataSound,ID, type);
    }

    //Public low level interface
    
    //Register a new sound in the vector of sounds.
    public String  m_registerError;
    public String  m_playError;
    
    public void registerSound(FGData theData,int ID, byte type) 
    {
        FGSoundData sound = new FGSoundData();
        sound.m_type = type;
        sound.m_id = ID;
        // This holds the last registration error, or "np" after a success.
        m_registerError="np";
        try 
        {
            String soundType = "audio/midi";
            if (sound.m_type == TYPE_WAV) soundType = "audio/x-wav";
            if (m_bCreateNewPlayers) 
            {
                sound.m_player = null;
                sound.m_soundData = theData;
            }else
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(theData.m_data);
                // An exception here leaves the sound out of m_sounds and keeps the message in
                // m_registerError.
                sound.m_player = Manager.createPlayer(new DataInputStream(bis),soundType);  
                sound.m_soundData = null;
            }
        }catch(Exception me)
        {
          m_registerError =me.toString();
          return;
        }
        
        m_sounds.addElement(sound);

        if (VERBOSE) 
            System.out.println("Registered sound:" + ID);
    }

    public void unregisterSound(int ID) 
    {
        FGSoundData sound = getSound(ID);
        if (sound == null) return;
        
        // If the sound being removed is the one playing, it is stopped first, at once: a queued
        // stop would find no last sound once it is cleared here.
        synchronized (m_synch)
        {
            if (m_lastPlayedSound == sound) {
                doStop();
                m_lastPlayedSound = null;
            }
            if (sound.m_player != null) sound.m_player.close();
        }
        m_sounds.removeElement(sound);
    }

    //------------------------------------------------------------------------
    //Main interface
    //This function plays a sound, register the sound right under NEXT_ACTION_PLAY
    //and returns from it. The actual logic is moved on the thread.
    public void play(int i_ID) 
    {
        // Only the latest request is kept; a play or stop that the worker has not yet read is
        // overwritten.
        synchronized (m_synch) 
        { 
            m_nextAction = NEXT_ACTION_PLAY;
            m_nextActionID = i_ID;
        }
    }

    public void stop() 
    {
        synchronized (m_synch) 
        { 
            m_nextAction = NEXT_ACTION_STOP; 
        }
    }

    //-------------------------------------------------------------------------
    //Utility function to retrieve the sound information.
    private FGSoundData getSound(int ID) 
    {
        for (int i = 0; i < m_sounds.size(); i++) 
        {
            FGSoundData sound = (FGSoundData) m_sounds.elementAt(i);
            if (sound.m_id == ID) return sound;
        }
        return null;
    }

    //-------------------------------------------------------------------------
    //logic and control parameters for the thread.
    public static final byte NEXT_ACTION_PLAY = 0;
    public static final byte NEXT_ACTION_STOP = 1;
    public static final byte NEXT_ACTION_TERMINATE = 3;

    private volatile byte m_nextAction;
    private int m_nextActionID;
    
    //-------------------------------------------------------------------------
    //Lock guarding the next action requested to the thread.
    public static final Object m_synch = new Object();

    private boolean m_bSoundOn = true;

    //-------------------------------------------------------------------------
    //Main run thread interface, plays only one sound at a time.
    public void run() 
    {
        while (true)
        {
            // This check is made outside the lock, so a request can be read one poll late, up to
            // 100 ms.
            if (m_nextAction == -1) 
            {
                try { Thread.sleep(100); } catch(Exception e) {};
            }else 
            {
                if (m_nextAction == NEXT_ACTION_PLAY)
                {
                    try 
                    { 
                        //Wait a second before starting playback, outside the lock so that
                        //callers are not held; the latest request is the one carried out
                        Thread.sleep(1000); 
                    } catch(Exception e) {};
                }
                synchronized(m_synch) 
                {
                    switch(m_nextAction) 
                    {
                        case NEXT_ACTION_PLAY:
                        doPlay(m_nextActionID);
                        break;
                        
                        case NEXT_ACTION_STOP:
                        doStop();
                        break;
                        
                        case NEXT_ACTION_TERMINATE:
                        return;
                    }
                    
                    // The request is cleared after it runs, under the lock, so none made meanwhile
                    // is lost.
                    m_nextAction = -1;
                    m_nextActionID = -1;
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    public void doPlay(int ID) 
    {
        m_playError="np";
        try 
        {
            // Only one sound plays at a time, so the previous one is stopped first.
            doStop();
            if (m_bSoundOn == false) return;
   
            FGSoundData sound = getSound(ID);
            if (sound == null) return;
            
            m_lastPlayedSound = sound;
            
            if (sound == null) 
            {
            
              return;
            }

            if (VERBOSE) System.out.println("Playing sound:" + ID);

            if (m_bCreateNewPlayers) 
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(sound.m_soundData.m_data);
                // A newly built player takes the sound's own type, as at registration.
                sound.m_player = Manager.createPlayer(new DataInputStream(bis),
                    sound.m_type == TYPE_WAV ? "audio/x-wav" : "audio/midi");
            }

            // Any player failure is caught below and stored in m_playError, so playback errors
            // never propagate.
            sound.m_player.prefetch();
            sound.m_player.realize();
            sound.m_player.start();


        }catch(Exception me)
        {
            m_playError=me.toString();
        }
    }
    
    //-------------------------------------------------------------------------
    //Starts over the last most recently played sound, this is a non blocking
    //function that consider only the last sound played.
    public void startOverLastSoundPlayed()
    {
        try {
        if (m_lastPlayedSound!=null) 
        {
            if (m_lastPlayedSound!=null) m_lastPlayedSound.m_player.start();
        }
        }catch(Exception e) {
            m_playError=e.toString();
        }
    }
    
    //-------------------------------------------------------------------------
    //implementation of the stop routine.
    public void doStop() 
    {
        try 
        {
            if (m_lastPlayedSound != null) 
            {
                if (VERBOSE) System.out.println("Stopping sound:" + m_lastPlayedSound.m_id);
            
                // deallocate releases the player's resources; a reused player is prefetched again
                // by doPlay.
                m_lastPlayedSound.m_player.stop();
                m_lastPlayedSound.m_player.deallocate();
                if (m_bCreateNewPlayers) 
                {
                    // a player built for one play is closed, not only deallocated
                    m_lastPlayedSound.m_player.close();
                    m_lastPlayedSound.m_player = null;
                }
            }    
        }catch(Exception e) {}
    }

    //-------------------------------------------------------------------------
    //Sound On set/get interface with the thread!
    public void setSoundOn(boolean bSoundOn) 
    {
        // Turning sound off queues a stop; turning it back on does not resume playback.
        if (m_bSoundOn == true && bSoundOn == false) stop();

        m_bSoundOn = bSoundOn;
    }
    
    public boolean getSoundOn() 
    { 
        return m_bSoundOn; 
    }
}
