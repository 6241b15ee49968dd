public class FGProjectSettings
{
   public static final int ART_LARGE = 0;
   public static final int ART_MEDIUM = 1;
   public static final int ART_SMALL = 2;

   // defines which artwork set is compiled in
   public static final int ART_MODE = ART_MEDIUM;

   // compile in support for civ specific armies
   public static final boolean CIV_SPECIFIC_ARMIES = false;

   // stop use of num pad
   public static final boolean noNumberPad = false;

   /**
    * The only place choosing the concrete engine class for this project.
    */
   public static FGEngine createEngine()
   {
      return new CVEngine();
   }

   public static boolean isLarge()
   {
      return (ART_MODE == ART_LARGE);
   }

   public static boolean isMedium()
   {
      return (ART_MODE == ART_MEDIUM);
   }

   public static boolean isSmall()
   {
      return (ART_MODE == ART_SMALL);
   }
}
