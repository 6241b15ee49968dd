class FGResLoader 
{
    public static final int MAX_RESOURCES = 256; 
    
    public static final int TYPE_UNDEFINED = -1;
    public static final int TYPE_IMAGE     = 1;
    public static final int TYPE_SOUND     = 2;
    
    //Attributes
    FGString m_resourceFilenames[] = new FGString[MAX_RESOURCES];
    FGImage m_images[] = new FGImage[MAX_RESOURCES];
    int    m_resTypes[] = new int[MAX_RESOURCES];  
    int    m_resIDs[] = new int[MAX_RESOURCES];
    
    boolean m_tags[]= new boolean[MAX_RESOURCES];
    
    int m_numResources; 
    int m_numLoadedResources; 

    //-------------------------------------------------------------------------
    public FGResLoader() 
    { 
        
    }
    
    //-------------------------------------------------------------------------
    public void clear()
    {
        for (int i=0; i<MAX_RESOURCES; i++)	
        {
            m_images[i]=null;
            m_resourceFilenames[i]=null;
        }
        m_numResources = 0;
        m_numLoadedResources = 0;
    }
    
    //-------------------------------------------------------------------------
    //Registers an image; it is loaded later by loadNextResource
    void registerImage(String resourceFilename)
    {
        registerResource(resourceFilename,TYPE_IMAGE,-1);
    }
    
    //-------------------------------------------------------------------------
    //Registers a sound with its id; it is handed to the sound manager
    //later by loadNextResource
    void registerSound(String resourceFilename,int i_id)
    {
        registerResource(resourceFilename,TYPE_SOUND,i_id);
    }
    
    //-------------------------------------------------------------------------
    void registerResource(String resourceFilename,int i_type,int i_id)
    {

        // Registration stops at MAX_RESOURCES (256) entries; the message says images, but sounds
        // count against the same limit.
        if (m_numResources>=MAX_RESOURCES)
        {
            FGEngine.fatal("Too many images registered for FGResLoader"); 
            return;
        }
        
        //Existing image?
        for (int i=0; i<m_numResources; i++){ 
            if (m_resourceFilenames[i].equals(resourceFilename)) 
            {
                m_tags[i]=true;
                return;
                
            }
        }
        
        //New image
        m_resourceFilenames[m_numResources] = new FGString();
        m_resourceFilenames[m_numResources].set(resourceFilename);
        m_images[m_numResources] = null;
        m_resTypes[m_numResources] = i_type;
        m_resIDs[m_numResources] = i_id;

        // A new entry is tagged right away, so it survives an endRegistration that runs before it
        // is loaded.
        m_tags[m_numResources] = true;
        
        m_numResources++;
        
        
    }

    //-------------------------------------------------------------------------
    boolean isResourceLoaded(String resourceFilename)
    {
        // This only checks that the name is registered, not that loadNextResource has reached it
        // yet.
        for (int i=0; i<m_numResources; i++){
            if (m_resourceFilenames[i].equals(resourceFilename)) 
            {
                return true;
            }
        }
        return false;
    }
    
    //-------------------------------------------------------------------------
    //Utility function used to register an entire set of images
    void registerImageSet(String start,String ext,int numImages,boolean doubleDigitsNumbers,boolean startFromZero)
    {
        for (int i=0;i<numImages;i++)
        {
            int n=i;
            // With startFromZero false the numbering starts at 1, so 3 images give names ending 1,
            // 2 and 3.
            if (startFromZero==false) n++;
            
            FGString frameName = new FGString();
            
            frameName.add(start);
            // The zero pad is added only below 10; with start "f" and ext ".png", n=7 gives
            // "f07.png" and n=12 gives "f12.png".
            if (doubleDigitsNumbers&&n<10)
            {
                frameName.add("0");
            }
            frameName.add(n);
            frameName.add(ext);
            
            registerImage(frameName.getNativeString());
        }
    }
    
    //-------------------------------------------------------------------------
    //get an image from a set.
    FGImage getImageFromSet(String start,String ext,int index,boolean doubleDigitsNumbers,boolean startFromZero)
    {
        // The name has to be built exactly as registerImageSet builds it, or getImage will not
        // find it.
        int n=index;
        if (startFromZero==false) n++;
        
        FGString frameName = new FGString();
        
        frameName.add(start);
        if (doubleDigitsNumbers&&n<10)
        {
            frameName.add("0");
        }
        frameName.add(n);
        frameName.add(ext);
        
        return getImage(frameName.getNativeString());
        
    }
    //-------------------------------------------------------------------------
    //Get a registered image by its file name
    public FGImage getImage(String resourceFilename)
    {
        for (int i=0; i<m_numResources; i++)
        {
            // A sound registered under the same file name does not match here; only TYPE_IMAGE
            // entries are returned.
            if (m_resourceFilenames[i].equals(resourceFilename)
             && m_resTypes[i] == TYPE_IMAGE) 
            {
                // This is null until loadNextResource has reached this entry.
                return m_images[i];
            }
        }
        
        FGString buffer = new FGString();
        
        buffer.set("FGResLoader.getImage >>> requested image not registered:");
        buffer.add(resourceFilename);
        FGEngine.fatal(buffer.getNativeString()); 
        return null;
    } 
      
    //-------------------------------------------------------------------------
    void loadNextResource()
    {
        if (m_numLoadedResources >= m_numResources) return;
        
        // Resources are loaded strictly in registration order, one per call; m_numLoadedResources
        // is both the count and the index of the next entry to load.
        if (m_resTypes[m_numLoadedResources] == TYPE_IMAGE)
        { 
            m_images[m_numLoadedResources] = FGImage.createImage(m_resourceFilenames[m_numLoadedResources].getNativeString());
        }else
        {
            // Sounds keep a null image slot; their data goes to the sound manager under m_resIDs.
            m_images[m_numLoadedResources] = null;
            
            FGEngine.getEngine().getSoundManager().registerSound(
            m_resourceFilenames[m_numLoadedResources].getNativeString(),
            m_resIDs[m_numLoadedResources]);
        }
        m_numLoadedResources++;
    }
    
    //-------------------------------------------------------------------------    
    int getNumResources()
    {
        return m_numResources;
    }
    
    //-------------------------------------------------------------------------    
    int getNumLoadedResources()
    {
        return m_numLoadedResources;
    }
    
    //-------------------------------------------------------------------------    
    boolean allResourcesLoaded()
    {
        // This uses <= rather than ==, so a loaded count pushed past the total by setImage or
        // setNumLoadedImages still counts as done.
        if (m_numResources<=m_numLoadedResources) return true;
        return false;
    }
    
    //-------------------------------------------------------------------------    
    //This function load all the resources in a continuous way, blocking process
    void loadAllResources()
    {
        while(allResourcesLoaded()==false)
        {
            loadNextResource();
        }
    }
  
    //-------------------------------------------------------------------------    
    //Debugging purpose only, prints the sorted list of registered files
    //to the standard output
    public void debugOutputImageList()
    {
        //Sort the file names, in order to print them sorted
        FGString[] fileNames = new FGString[m_numResources];
        
        for (int i=0; i<m_numResources; i++)
              fileNames[i] = m_resourceFilenames[i];

        //selection sort
        for (int i = 0; i < m_numResources; i++)
        {
            // This is a selection sort over copied references, so the registry order itself is
            // unchanged.
            int lesser = i;
            String lesserName = fileNames[lesser].getNativeString();
            for (int j = i + 1; j < m_numResources; j++)
            {
                String name = fileNames[j].getNativeString();
                if ((name.compareTo(lesserName) < 0))
                {
                    lesser = j;
                    lesserName = fileNames[lesser].getNativeString();
                }
            }

            FGString temp2 = fileNames[i];
            fileNames[i] = fileNames[lesser];
            fileNames[lesser] = temp2;
        }
        
        System.out.println("File list:");
        for (int i=0; i<getNumResources();i++)
        {
            System.out.println(fileNames[i].getNativeString());
        }
    }
    
    
    //-------------------------------------------------------------------------    
    public static final int PROGRESS_FILES=0;
    public static final int PROGRESS_BYTES=1;
    int getProgress(int i_progressType)
    {
        // With nothing registered the result is 0, not 100, and the division by zero is avoided.
        if (getNumResources()==0) return 0;
        
        // The argument is not used; progress is always the share of files loaded. For example, 3
        // of 8 gives 300/8 = 37.
        int n = (100*getNumLoadedResources())/getNumResources();
        if (n<0) n=0;
        if (n>100) n=100;
        return n;
    }
      
    //-------------------------------------------------------------------------    
    //this function is used for dynamic image loading
    public void beginRegistration()
    {
        //Untag the loaded resources; the ones registered again before
        //endRegistration get tagged and are kept.
        for (int i=0; i<m_numLoadedResources; i++) 
        {
            m_tags[i]=false;
        }
    }
    
    //-------------------------------------------------------------------------    
    //In this function we resets the info of the resource handler leaving
    //only in place the resource marked as the new resource to be loaded previously with beginRegistration    
    public void endRegistration()
    {
        // If nothing is loaded yet, no entry is dropped and the tags stay as they are.
        if (m_numLoadedResources==0) return;
        
        //First count the number of resources that have to be kept
        int resourceKept=0;
        int loadedKept=0;
        for (int i=0; i<m_numResources; i++) 
        {            
            if (m_tags[i]) 
            {
                resourceKept++;
                // Kept entries that were loaded, images and sounds alike, count toward the new
                // loaded count.
                if (i<m_numLoadedResources) loadedKept++;
            }
            else
            {
                //Free memory for this resource to be freed
                if (m_resTypes[i]==TYPE_SOUND)
                {
                    // The sound is unregistered from the sound manager, since dropping the entry
                    // here would otherwise leave it registered there.
                    FGEngine.getEngine().getSoundManager().unregisterSound(m_resIDs[i]);
                }
                else if (m_resTypes[i]==TYPE_IMAGE)
                {
                    m_images[i]=null;
                }
            }
            
        }
        
        //Now create the new arrays and copy the kept resources into them
        FGString[] fileNames = new FGString[resourceKept];
        FGImage[] images = new FGImage[resourceKept];
        int[] types = new int[resourceKept];
        int[] ids = new int[resourceKept];
        
        int index=0;
        for (int i=0; i<m_numResources; i++) 
        {
            if (m_tags[i]) 
            {
                fileNames[index] = new FGString();
                fileNames[index].set(m_resourceFilenames[i]);
                images[index] =     m_images[i];
                types[index] =      m_resTypes[i];
                ids[index] =        m_resIDs[i];
                index++;
            }
        }
        
        //Copy back the new array in the old arrays
        for (int i=0; i<resourceKept; i++) 
        {
            // The FGString objects already in the low slots are reused through set().
            m_resourceFilenames[i].set(fileNames[i]);
            m_images[i] = images[i];
            m_resTypes[i] = types[i];
            m_resIDs[i] = ids[i];
            // All tags are cleared, ready for the next beginRegistration cycle.
            m_tags[i]=false;
        }
        // Loading runs in order, so every kept loaded entry sits ahead of every kept entry not yet
        // loaded, and the kept order is the same.
        m_numLoadedResources=loadedKept;
        m_numResources=resourceKept;
    }

    //-------------------------------------------------------------------------
    //Get the name of the i-th file in the project file MUTABLE
    public FGString getFilename(int i_num)
    {
        // This returns the stored FGString itself, so changing it renames the entry.
        return m_resourceFilenames[i_num];
    }
    
    //-------------------------------------------------------------------------
    //Get the number of files present in the project file MUTABLE
    public int getNumFiles()
    {
        return  m_numResources;       
    }

    //-------------------------------------------------------------------------
    //Sets an image directly and counts it as loaded.
    //WARNING, I_IMAGENUM is not checked for correctness.
    public void setImage(FGImage i_image,int i_imageNum)
    {
        m_images[i_imageNum] = i_image;
        // Every call raises the loaded count, even if the slot was already set or holds a sound.
        m_numLoadedResources++;
    }
       
    //-------------------------------------------------------------------------
    public void setNumLoadedImages(int i_nLoadedImages)
    {
        m_numLoadedResources = i_nLoadedImages;
    }
}
