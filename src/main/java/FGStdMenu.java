//-----------------------------------------------------------------------------
// Interactive menu with vertical scrolling
class FGStdMenu
{
    // Piping in pixels
    public static final int PIPING=2;           
    public static final int H_GUTTER=4;        
    public static final int ARROWS_V_GUTTER=2; 
    
    // Standard menu model, can be changed externally
    public FGMenuModel m_model = new FGMenuModel();
    
    //Fonts used during the menu
    FGFont m_font;                          
    FGFont m_titleFont;                     
    
    //Arrows up and down for vertical scrolling
    FGImage m_upArrowImage;                 
    FGImage m_downArrowImage;               
    
    //Menu colors used
    int m_backColor;                     
    int m_borderColor;                   
    int m_selectorColor;                 
    
    //Absolute position of the menu on the screen
    int m_x;                                
    int m_y;                                
    
    int m_menuWidth;
    int m_menuInternalWidth;
    int m_menuHeight;
    
    boolean m_bShowScrollArrows;
    int m_scroll;                           
    int m_visibleItems;
    
    //-------------------------------------------------------------------------
    public FGStdMenu()
    {
        
    }

    //-------------------------------------------------------------------------
    public void init(FGFont i_titleFont,
                     FGFont i_font,
                     FGImage i_upArrowImage,FGImage i_downArrowImage,
                     int i_backColor,int i_borderColor,int i_selectorColor)
    {
        m_titleFont=i_titleFont;
        m_font=i_font;
        m_upArrowImage=i_upArrowImage;
        m_downArrowImage=i_downArrowImage;
        
        m_backColor=i_backColor;
        m_borderColor=i_borderColor;
        m_selectorColor=i_selectorColor;
        
        // -1 for both coordinates centers the menu; setPos with any other pair places it there.
        m_x=-1; //negative value means must be centered horizontally and vertically
        m_y=-1; //negative value means must be centered horizontally and vertically
        
        //Resets the model
        m_model.reset();
    }

    //-------------------------------------------------------------------------
    public FGMenuModel getModel()
    {
        return m_model;
    }
    
    //-------------------------------------------------------------------------
    public void handleKey(int key)
    {
        //up key
        if (key==FGEngine.AVK_UP)
            selectionUp();
            
        //down key
        if (key==FGEngine.AVK_DOWN)
            selectionDown(); 
            
    }
    
    //-------------------------------------------------------------------------
    public void selectionUp()
    {
        m_model.selectionUp();
        manageScroll();
    }
    
    //-------------------------------------------------------------------------
    public void selectionDown()
    {
        m_model.selectionDown();
        manageScroll();
    }
    
    //-------------------------------------------------------------------------
    public void manageScroll()
    {
        //Ensure selection on screen
        int selectionIndex=m_model.getSelectionIndex();
        
        // The first step keeps the selection inside the window. For example, with 4 visible items
        // and the selection at 7, scroll becomes 4.
        if (m_scroll>selectionIndex)
            m_scroll=selectionIndex;
        else if (m_scroll+m_visibleItems<=selectionIndex)
            m_scroll=selectionIndex-m_visibleItems+1;
        
        //Ensure that all screen is filled with elements (if I have enough elements)
        if (m_scroll<0)
            m_scroll=0;
        else if (m_scroll > m_model.getNumItems()-m_visibleItems)
            m_scroll=m_model.getNumItems()-m_visibleItems;
    }
    
    //-------------------------------------------------------------------------
    //If model changed we need to inform the menu to update its informations
    public void modelChanged()
    {
        int screenHeight = FGEngine.getEngine().getScreenHeight();
        
        int titleHeight = getTitleAreaHeight();
        int actualElementsHeight = getElementHeight();
        int arrowsHeight = getArrowAreaHeight();
        
        int internalPiping = H_GUTTER;
        // The extra gutter accounts for the divider line under the title, drawn in drawSelf only
        // when a title exists.
        if (titleHeight > 0) internalPiping += ARROWS_V_GUTTER;
       
        int actualMenuHeight = screenHeight - titleHeight - internalPiping;
        //If the elements fits in the menu, no scroll arrows shown
        int visibleItems = actualMenuHeight / actualElementsHeight;
        
        // First check whether every item fits without arrows; only if not are rows given up to
        // make room for the arrow area.
        if (visibleItems >= m_model.getNumItems())
        {
            m_bShowScrollArrows = false;
            m_visibleItems = m_model.getNumItems();
        }else
        {
            m_bShowScrollArrows = true;
            visibleItems = (actualMenuHeight - arrowsHeight) / actualElementsHeight;
            m_visibleItems=visibleItems;
        }
       
        //Without arrow images the arrows are never shown
        if (arrowsHeight == 0) 
        {
            m_bShowScrollArrows = false;
        }
 
        //Computes final size
        m_menuHeight=titleHeight+
        m_visibleItems*actualElementsHeight+internalPiping;
        if (m_bShowScrollArrows) m_menuHeight+=arrowsHeight;

        m_menuInternalWidth = getInternalWidth();
        m_menuWidth = m_menuInternalWidth+H_GUTTER;
        
        //A scroll kept from the old model is brought inside the new one
        manageScroll();
    }
    
    //-------------------------------------------------------------------------
    public void drawSelf(FGGraphics g)
    {
        // 1, Define logical parameters for screen space
        int screenWidth = FGEngine.getEngine().getScreenWidth();
        int screenHeight = FGEngine.getEngine().getScreenHeight();
        
        // 2, Resolve absolute position of rect
        int absX,absY;
        // Centering needs both coordinates to be -1; a single -1 is used as a literal position.
        if (m_x==-1&&m_y==-1)
        {
            //Centered on screen
            absX=(screenWidth-m_menuWidth)/2;
            absY=(screenHeight-m_menuHeight)/2;
            
        }else
        {
            absX=m_x;
            absY=m_y;
        }
        
        // 3, Draw border and background with relative piping
        int insideAbsX = absX+PIPING;
        
        // 0xFF00FF is the "do not draw" color for border, background and selector.
        if (m_borderColor!=0xFF00FF)
        {
            g.setColor(m_borderColor);
            g.fillRect(absX,absY,
            m_menuWidth,
            m_menuHeight);
        }
       
        if (m_backColor!=0xFF00FF)
        {    
            g.setColor(m_backColor);
            g.fillRect(absX+PIPING,absY+PIPING,
            m_menuWidth-4,
            m_menuHeight-4);
        }
            
        //Init relative Y at first internal piping
        int absY2 = absY+PIPING;
            
        // 4, Draw title String
        FGString title = m_model.getTitle();   
        if (title.length()>0)
        {
            absY2+=m_titleFont.getLineSpacing();
            //centered
            m_titleFont.setJustify(FGFont.JUSTIFY_CENTER);
            // The title is given the internal width, so it can wrap; getTitleAreaHeight measures
            // it at a wider width, but the internal width still holds the widest of those lines,
            // so both wrap the same.
            m_titleFont.drawText(g,title.getNativeString(),insideAbsX,
                absY2,
                m_menuInternalWidth);
            //left
            m_titleFont.setJustify(FGFont.JUSTIFY_LEFT);
            absY2+=m_titleFont.getDisplayHeight(title.getNativeString(),m_menuInternalWidth);
            absY2+=m_titleFont.getLineSpacing();
                
            // Line between title and menu elements
            if (m_borderColor!=0xFF00FF)
            {
                g.setColor(m_borderColor);
                g.fillRect(absX,absY2,m_menuWidth,2);
            }
            absY2+=ARROWS_V_GUTTER;
        }
        
        // 5, Draw actual elements of the menu
        for (int i=0; i<m_visibleItems; i++)
        {
            // Rows are drawn from m_scroll, so a negative scroll would index outside the model
            // strings.
            drawElement(g,i+m_scroll,absY2);
            absY2+=getElementHeight();
        }
      
        // 6, Draw also the arrows if needed
        if (m_bShowScrollArrows)
        {
            int arrowsHeight = getArrowAreaHeight();
            
            // 7A, Draw up arrow if not all list visible drawn
            if (m_scroll>0)
            {       
                // The two arrows sit on either side of the screen center, 2 px apart from it,
                // rather than centered on the menu.
                int xStart=(screenWidth/2)-2-m_upArrowImage.getWidth();
                int yStart=absY2+(arrowsHeight-m_upArrowImage.getHeight())/2;
                m_upArrowImage.drawSelf(g,xStart,yStart);
            }
            
            // 7B, Draw down arrow if not all list visible drawn
            if (m_scroll+m_visibleItems<m_model.getNumItems())
            {
                int xStart=(screenWidth/2)+2;
                int yStart=absY2+(arrowsHeight-m_downArrowImage.getHeight())/2;
                m_downArrowImage.drawSelf(g,xStart,yStart);
            }
            
            absY2+=arrowsHeight;
        }
    }

    //-------------------------------------------------------------------------
    public void drawElement(FGGraphics g,int index,int absY)
    {
       
        int screenWidth = FGEngine.getEngine().getScreenWidth();
        
        int absX;
        
        if (m_x==-1&&m_y==-1)
        {
            //Centered on screen
            absX=(screenWidth-m_menuWidth)/2;
        }else
        {
            absX=m_x;
        }
        
        int absX2=absX+PIPING;
       
        //Check if selected
        if (index==m_model.getSelectionIndex())
        { 
            if (m_selectorColor!=0xFF00FF)
            {
                g.setColor(m_selectorColor);
                g.fillRect(absX2,absY,
                m_menuInternalWidth,
                getElementHeight());
            }
        }
            
        absY+=m_font.getLineSpacing();
        
        // Drawing the string
        FGString displayString = m_model.m_strings[index];
            
        //centered
        m_font.setJustify(FGFont.JUSTIFY_CENTER);
        // The item text is centered on the menu's middle and is not wrapped to width.
        m_font.drawText(g,displayString.getNativeString(),absX+(m_menuWidth/2),absY);    
        //left
        m_font.setJustify(FGFont.JUSTIFY_LEFT);
    }
    
    //-------------------------------------------------------------------------
    public int getTitleAreaHeight() 
    {
        if (m_model.getTitle().length() == 0) return 0;
        
        int screenWidth = FGEngine.getEngine().getScreenWidth();
        int titleTotalHeight = 0;
        int titleMaxWidth = screenWidth - H_GUTTER-8;
        int actualRowWidth = m_titleFont.getDisplayLength(m_model.getTitle().getNativeString(), titleMaxWidth);
        titleTotalHeight = m_titleFont.getDisplayHeight(m_model.getTitle().getNativeString(), titleMaxWidth);
        // One line spacing above and one below the wrapped title text.
        return m_titleFont.getLineSpacing()*2+titleTotalHeight;
    }
    
    //-------------------------------------------------------------------------
    public int getElementHeight() 
    {
        return m_font.getHeight()+m_font.getLineSpacing()*2;
    }
    
    //-------------------------------------------------------------------------
    public int getArrowAreaHeight() 
    {
        if (m_upArrowImage == null || m_downArrowImage == null) return 0;
        
        int upArrowHeight = m_upArrowImage.getHeight();
        int downArrowHeight = m_downArrowImage.getHeight();
        int maxY = upArrowHeight;
        if (maxY < downArrowHeight) maxY = downArrowHeight;
        
        // 2 px of padding above and 2 px below the taller arrow.
        return maxY + 4;
    }
    
    //-------------------------------------------------------------------------
    public int getInternalWidth()
    {
       int screenWidth = FGEngine.getEngine().getScreenWidth();
       int maxWidth = screenWidth - H_GUTTER-8;
       int maxRowWidth=0;
       
       // The title width is capped at maxWidth, but item widths are not; the final clamp limits
       // the result.
       maxRowWidth = m_titleFont.getDisplayLength(m_model.getTitle().getNativeString(), maxWidth);
       
        int maxFontWidth=0;
        for (int i=0; i<m_model.getNumItems(); i++)
        {
            int curWidth=  m_font.getDisplayLength(m_model.m_strings[i].getNativeString());
            if (curWidth>maxFontWidth) maxFontWidth=curWidth;
        }
        
        if (maxRowWidth<maxFontWidth) maxRowWidth=maxFontWidth;
        
        // 8 px for the inside margins; the result never exceeds screen width minus 12.
        maxRowWidth+=8;
            
        if (maxRowWidth>maxWidth) maxRowWidth =maxWidth;
        
        return maxRowWidth;
    }
    
    //-------------------------------------------------------------------------
    public int getWidth()
    {
        return m_menuWidth;
    }
    
    //-------------------------------------------------------------------------
    public int getHeight()
    {
        return m_menuHeight;
    }
    
    //-------------------------------------------------------------------------
    public void setPos(int i_absX,int i_absY)
    {
        m_x=i_absX;
        m_y=i_absY;
    }
}
