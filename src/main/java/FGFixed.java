/* 
====================================================
FGFixed
====================================================
*/
class FGFixed
{

/*
====================================================
Globals
====================================================
*/

  /* 
  ===============================
  Internal conversions and values
  ===============================
  */
  public static final int SHIFT_BITS = 8;
  /**
   * Eight fraction bits: 1.0 is 256, 1.5 is 384 and 0.25 is 64.
   */
  public static final int ONE        = 1 << SHIFT_BITS;

  /* 
  ==============================
   Sine table
  ==============================
  */
  public static final int g_sinTable[] = {
      0,    25,   50,   74,   98, 
      121,  142,  162,  181,  198,     
      213,  226,  237,  245,  251,  
      255,  256,  255,  251,  245, 
      237,  226,  213,  198,  181,
   
      162,  142,  121,  98,   74,   
      50,   25,   0 ,   -25,  -50,
      -74,  -98,  -121, -142, -162,
      -181, -198, -213, -226, -237,
      
      -245, -251, -255, -256, -255,
      -251, -245, -237, -226, -213,
      -198, -181, -162, -142, -121,
   
      -98,  -74,  -50,  -25,  };

  /* 
  ==============================
   Cosine table
  ==============================
  */
  public static final int g_cosTable[] = {
      256, 255, 251, 245, 237,
      226, 213, 198, 181, 162,
      142, 121, 98,  74,  50,  
      25, 0,   -25,  -50, -74, 

      -98, -121,-142,-162,-181, 
      -198,-213,-226,-237,-245,
      -251,-255,-256,-255,-251,
      -245,-237,-226,-213,-198,
      
      -181,-162,-142,-121,-98,
      -74, -50, -25, 0,   25,  
      50,  74,  98,  121, 142, 
      162, 181, 198, 213, 226,
      237, 245, 251, 255,   };

  /* 
  ====================================================
  Tan table lookups for use in atan2()
  These aren't so much tangent values as they are 
  (x/y) values, used for fast angle calculations
  However, if you're 'dying' to call appropriate values
  from atan to fill the table, be my guest...
  ====================================================
  */
  public static final int  FOURKAYS_PER_TAN_TABLE_ENTRY = 16;
  /**
   * 64 entries cover the quarter turn 0 to 1024 fourkays, 16 fourkays apart, each holding the
   * ratio scaled by 256; 256 sits at 512 fourkays (45 degrees).
   */
  public static final int  g_tanTable[] = {
      0,    6,    13,   19,   25,
      32,   38,   44,   51,   57,   
      64,   71,   78,   85,   92,   
      99,   106,  113,  121,  129,  
      137,  145,  153,  162,  171,
      
      180,  190,  200,  210,  221,  
      232,  244,  256,  269,  282,
      297,  312,  328,  345,  363,  
      383,  404,  427,  452,  479,
      509,  541,  578,  618,  664,
    
      715,  775,  844,  925,  1022,
      1140, 1287, 1475, 1726, 2076,
      2599, 3471, 5211, 10428,20000};
  
/*
====================================================
Functions
====================================================
*/

  /* 
  ====================
  Constructor
  ====================
  */
  private FGFixed()
  { }

  /* 
  ====================
  toFixed
   Converts an integer into
   a fixed point value
  ====================
  */
  public static int toFixed(int theInt)
  {
    // Inputs beyond about plus or minus 8 million overflow the shift.
    return (theInt << SHIFT_BITS);
  }

 /* 
  ====================
  toInt
   Converts a fixed point value
   into an integer.  Truncates the fraction!
   
   Use toFGString() to get a real representation
  ====================
  */
  public static int toInt(int theFixed)
  { 
    // The arithmetic shift rounds toward negative infinity, so -0.5 (-128) becomes -1.
    return (theFixed >> SHIFT_BITS);
  }

 /* 
  ====================
  toFixedFourkays
   Converts a whole number of degrees
   into a fixed point value in 'fourkays'
   (4096 fourkays make a full turn).
  ====================
  */
  
  public static int toFixedFourkays(int theDegrees)
  {
    // The divide happens before the shift, so the fraction is lost: 45 degrees gives 512 fourkays,
    // returned as 131072.
    return toFixed((theDegrees * 4096) / 360);
  }

 /* 
  ====================
  toDegrees
   Converts a fixed point value in
   'fourkays' into whole degrees
   (the fraction is truncated).
  ====================
  */
  public static int toDegrees(int theFourkays)
  { 
    // A fixed value times a plain 360 stays fixed and fits in an int up to about 23 turns; the
    // fixed product with toFixed(360) overflowed from about 8 degrees on.
    return FGFixed.toInt(theFourkays * 360 / 4096);
  }

  /*
  ====================
  toDegreesFGString

   Converts a fixed point value in
   'fourkays' into a string representation
   of the fixed point value in degrees.
  ====================
  */
  public static FGString toDegreesFGString(int theFourkays)
  {
    return FGFixed.toFGString(theFourkays * 360 / 4096);
  }
  
 /* 
  ====================
  toFGString
  
  Returns a string representation of this fixed
  with three decimal places.
  ====================
  */
  public static FGString toFGString(int theFixed)
  {
    String retString = "";
    int absFixed = theFixed;
    boolean isNegative = false;

    if (absFixed < 0)
    {
      // The magnitude is formatted and the sign is added back in front.
      absFixed = -absFixed;
      isNegative = true;
    }
    
    //get the integer portion
    int beforeDecimal = FGFixed.toInt(absFixed);
    
    //get the fraction
    int afterDecimal = FGFixed.toInt(FGFixed.multiply(absFixed, FGFixed.toFixed(1000)) - FGFixed.multiply(FGFixed.toFixed(beforeDecimal), FGFixed.toFixed(1000)));
    
    retString = (isNegative == true ? "-" : "")
                + "" + beforeDecimal;

    //flesh out the after decimal string.  Has to be 3 places
    retString += ".";
   
    // Pads the fraction to three digits, so 5 prints as ".005", not ".5".
    if (afterDecimal < 100)
    {
      retString += "0";
    }
    if (afterDecimal < 10)
    {
      retString += "0";
    }
    retString += afterDecimal;

    return new FGString(retString);
  }

  
  /* 
  ====================
  multiply
   Multiplies two fixed point values
   together.  Will overflow for 
   large values!
  ====================
  */
  public static int multiply(int theFixed, int theOtherFixed)
  {
    // The raw product must fit in 32 bits, for example both operands below about 46340 in raw
    // magnitude.
    return ((theFixed * theOtherFixed) >> SHIFT_BITS);
  }

 /* 
  ====================
  divide
   Divides two fixed point values.
   The numerator is shifted before the
   divide, so large numerators overflow;
   use divideLargeNumerator() for those.
  ====================
  */
  public static int divide(int theNumerator, int theDenominator)
  {
    // The shifted numerator must fit in an int, so its raw magnitude must be below 2^23.
    return ((theNumerator << SHIFT_BITS) / theDenominator);
  }

 /* 
  ====================
  divideLargeNumerator
   Does the divide before the shift, so
   large numerators don't overflow, but
   the fraction of the result is lost.
   Used by sqrt().
  
   This is not for use in the general case!!!
  ====================
  */
  public static int divideLargeNumerator(int theNumerator, int theDenominator)
  {
    // For example, 1000 / 512 gives 1 << 8 = 256 (1.0), where divide() gives 500.
    return ((theNumerator / theDenominator) << SHIFT_BITS);
  }

/*
  ====================
  sqrt
  
  Returns the square root of the specified fixed 
  number. If the value is higher than we can hand-
  le, we divide it by the square of a growing
  integer until it is small enough, then multiply
  the result of that computation by that integer.
  ====================
  */
  public static int sqrt(int theFixed)
  {
    int tmpInt;
    int tmpFixed = theFixed;
    int lastDenominator;
    
    //doSqrt() squares values up to half of its input, so it can only
    //handle up to 2 * 44721 without overflowing
    if (theFixed > 44721 * 2)
    {
      lastDenominator = 2;
      do
      {
        // The value is divided by n squared, so its root is scaled back by n below; n grows until
        // the quotient is small enough.
        tmpInt = FGFixed.divideLargeNumerator(theFixed, FGFixed.toFixed(lastDenominator * lastDenominator));
        tmpFixed = tmpInt;
        if (tmpInt >= 44721 * 2)
        {
          lastDenominator++;
        }
      }
      while (tmpFixed > 44721 * 2);
      
      return multiply(doSqrt(tmpFixed), toFixed(lastDenominator));
    }
    
    else
    {
      //Here if we can handle it now
      return doSqrt(theFixed);
    }
  }

  /*
  ====================
  doSqrt
   Binary search for the integer square root,
   shifted by 4 to give a fixed point result
  ====================
  */
  private static int doSqrt(int theFixed)
  {
    if (theFixed < 0)
    {
      throw new ArithmeticException("Negative value sent to FGFixed.sqrt()");
    }
    else 
    {
      if (theFixed == 0)
      {
        return 0;
      }
      // Search bounds are 0 and the input, with the first guess at the midpoint.
      int guess = theFixed/2;
      int highBound = theFixed;
      int lowBound = 0;
      int square = 0;
      boolean looping = true;
      do 
      {
        square = (guess * guess);
        if (square > theFixed)
        {
          if (!((guess - 1) == lowBound))
          {
            highBound = guess;
            guess = lowBound + (highBound - lowBound)/2;
          }
          else 
          {
            guess = lowBound;
            looping = false;
          }
        }
        
        else if (square < theFixed)
        {
          if (!((guess + 1) == highBound))
          {
            lowBound = guess;
            guess = lowBound + (highBound - lowBound)/2;
          }
          else
          {
            looping = false;
          }
        }
        
        else //bingo
        {
          looping = false;
        }
      }
      while (looping == true);
      // The integer root of a raw value a*256 is sqrt(a)*16, so shifting by 4 gives 8 fraction
      // bits: 4.0 (1024) has root 32, returned as 512 (2.0).
      return (guess << 4);
    }
  }
  
 /* 
  ====================
  sin
   theFourkays is a fixed point angle
   in fourkays (4096 per full turn), which
   suits the lookup table above.
   ====================
   */

  public static int sin(int theFourkays)
  {
    // The angle's fraction is dropped before lookup, so interpolation is in whole fourkays.
    return getTableValue(g_sinTable, conformAngle(toInt(theFourkays)));
  }
  
 /* 
  ====================
  cos
   theFourkays is a fixed point angle
   in fourkays (4096 per full turn), which
   suits the lookup table above.
   ====================
   */

  public static int cos(int theFourkays)
  {
    return getTableValue(g_cosTable, conformAngle(toInt(theFourkays)));
  }
  
  /*
  ====================
  conformAngle
  
  Returns the angle wrapped into
  the range 0 to 4095.
  ====================
  */
  public static int conformAngle(int theFourkays)
  {
    // Java's % keeps the sign of the dividend, so negatives are wrapped by hand: -1 gives 4095 and
    // -4096 gives 0.
    return (theFourkays < 0 ? (-(-theFourkays % 4096) + 4096) % 4096 : theFourkays % 4096);
  }

  /* 
  ====================
  atan2
   This function uses a table of tangents
   for quick lookup access (or even
   interpolation).
   
   If x and y are specified in fixed point,
   the angle that is returned will be a fixed
   point value whose integer equivalent is
   in fourkays.
  ====================
  */
  public static int atan2(int y, int x)
  {
    int tmpAngle;
    
    int ratio;
    int x1;
    int x2;
    int y1;
    int y2;
    if (y == 0)
    {
      if (x > 0)
      {
        // The angle is measured from +y toward +x, since the ratio below is x/y; a pure +x
        // direction is 90 degrees.
        return FGFixed.toFixedFourkays(90);
      }
      else if (x < 0)
      {
        return FGFixed.toFixedFourkays(270);
      }
      else //X == 0
      {
        return 0;
      }
    }
    else
    {
      // Only the magnitude of x/y is looked up; the quadrant is applied at the end from the signs.
      ratio = FGFixed.divide(x, y);
      if (ratio < 0)
      {
        ratio = -ratio;
      }
      x1 = -1;
      x2 = -1;
      y1 = -1;
      y2 = -1;
      // Ratios at or above the last entry (20000) find no range and fall through to 90 degrees.
      for (int i = 0; i < g_tanTable.length - 1; i++)
      { //swift search for the corresponding angle range
        if ((ratio < g_tanTable[i + 1]) && (ratio >= g_tanTable[i]))
        {
          x1 = i;
          x2 = i + 1;
          y1 = g_tanTable[x1];
          y2 = g_tanTable[x2];
          break;
        }
      }
      if (x1 != - 1)
      { //We have the range
        // Linear interpolation: ratio 128 lies between 121 (index 18) and 129 (index 19), giving
        // 288 + 7*16/8 = 302 fourkays.
        tmpAngle = toFixed(x1 * FOURKAYS_PER_TAN_TABLE_ENTRY) + FGFixed.divide(FGFixed.multiply((ratio - y1), FGFixed.toFixed((x2 * FOURKAYS_PER_TAN_TABLE_ENTRY)) - toFixed(x1 * FOURKAYS_PER_TAN_TABLE_ENTRY)), (y2 - y1));
      }
      else
      { //The ratio is beyond the largest entry
        tmpAngle = FGFixed.toFixedFourkays(90);
      }

      if ((y > 0) && (x >= 0))
      {  
        return tmpAngle;
      }
      else if ((y < 0) && (x >= 0))
      {
        return FGFixed.toFixedFourkays(180) - tmpAngle;
      }
      else if ((y < 0) && (x <= 0))
      {
        return FGFixed.toFixedFourkays(180) + tmpAngle;
      }
      else 
      {//(y > 0) && (x < 0)
        return FGFixed.toFixedFourkays(360) - tmpAngle;
      }
    }
  }
  
/* 
  ====================
  internal getTableValue
  
  Interpolates the value for theFourkays
  (from 0 to 4095) in the specified sine
  or cosine table.
  ====================
  */
  private static int getTableValue(int[] theTable, int theFourkays)
  {
    // A 64-entry table spaces entries 64 fourkays apart: 1000 falls between index 15 (960) and
    // index 16 (1024).
    int startIndex = (theFourkays * theTable.length)/4096;
    int nextIndex = startIndex + 1;
    
    int y1 = theTable[startIndex];
    int y2 = 0;
    
    // The last entry interpolates toward entry 0, because the table wraps around a full turn.
    if ((nextIndex) == theTable.length)
    {
      y2 = theTable[0];
    }
    else
    {
      y2 = theTable[nextIndex];
    }
    
    // Example: sin at 1000 gives 255 + (40 * 1) / 64 = 255 (about 0.996).
    return y1 + ((theFourkays - ((startIndex * 4096)/theTable.length)) 
                               * (y2 - y1))
               /(((nextIndex * 4096)/theTable.length) - ((startIndex * 4096)/theTable.length));
  }
}
