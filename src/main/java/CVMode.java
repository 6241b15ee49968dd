abstract class CVMode extends FGMode {
   
   // vars
   CVEngine m_engine;
   
   // constructor
   public CVMode() {
      
   }
   
   /**
    * Grabs the engine reference
    */
   public void init() {
      // Subclasses must call this before using m_engine; it is null until then.
      m_engine = (CVEngine) FGEngine.getEngine();
   }
   
   public void registerNeededResources(FGResLoader a_loader) {
      
   }
   
   // called on mode advancement so resources for new mode can load.
   public void getNeededResources(FGResLoader a_loader) {
   }
   
}
