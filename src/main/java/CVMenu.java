class CVMenu extends FGStdMenu {
   public CVUIMode m_UIMode;

   /**
    * init
    * @param a_titleFont
    * @param a_font
    * @param a_upArrowImage
    * @param a_downArrowImage
    * @param a_backColor
    * @param a_borderColor
    * @param a_selectorColor
    */
   public void init(FGFont a_titleFont,
                    FGFont a_font,
                    FGImage a_upArrowImage,
                    FGImage a_downArrowImage,
                    int a_backColor,
                    int a_borderColor,
                    int a_selectorColor) {
      super.init(a_titleFont, a_font, a_upArrowImage, a_downArrowImage, a_backColor, a_borderColor, a_selectorColor);
      
      m_UIMode = ((CVEngine) FGEngine.getEngine()).m_UIMode;
   }
   
   /**
    * drawElement
    */
   public void drawElement(FGGraphics a_g, int a_elementDex, int a_y) {
      int x, y, width, center;
      FGString text;
      boolean bShowCentered;
      int screenWidth;
      
      // calculate a few things
      screenWidth = FGEngine.getEngine().getScreenWidth();
      bShowCentered = false;
      // Both coordinates set to -1 means the menu is centred across the screen width.
      if (m_x == -1 && m_y == -1) {
         bShowCentered = true;
      }
      
      // get the x
      if (!bShowCentered) {
         x = m_x;
      } else {
         x = (screenWidth - m_menuWidth) / 2;
      }
      
      // get the center
      center = x + m_menuWidth / 2;
      
      // get the string to draw
      text = m_model.m_strings[a_elementDex];
      
      // draw the selector
      if (a_elementDex == m_model.getSelectionIndex()) {
         // The banner fits the text plus one space on each side and both end caps, centred on the
         // menu centre.
         width = m_font.getDisplayLength(text.getNativeString()) + m_font.getSpaceWidth() * 2;
         width += 2 * m_UIMode.m_bannerEdge.getWidth();
         // draw the background of the title & center
         m_UIMode.m_engine.drawCappedElement(a_g, center - width / 2, a_y, m_UIMode.m_bannerEdge, m_UIMode.m_bannerTile, width);
      }
      
      // draw the text
      y = a_y + (m_UIMode.m_bannerTile.getHeight() - m_font.getHeight()) / 2;
      // Justify mode 2 is set only to draw this text, then put back to 0, so other users of this
      // font are not affected.
      m_font.setJustify(FGFont.JUSTIFY_CENTER);
      m_font.drawText(a_g, text.getNativeString(), x + m_menuWidth / 2, y);
      m_font.setJustify(FGFont.JUSTIFY_LEFT);
   }
   
   /**
    * getElementHeight
    */
   public int getElementHeight() {
      // base on the bannerEdge
      return m_UIMode.m_bannerEdge.getHeight();
   }
}
