package com.bravotix.util;

public class Convert
{
  private Convert()
  {
    // can't instantiate... utility class
  }
  
  /**
   * Converts a string into an int
   * 
   * @param intString - string
   * @return int
   * @throws Exception if <code>intString</code> is not a valid int
   */
  
  public static int toInt( String intString)
  {
    return Integer.valueOf( intString);
  }
  
  /**
   * Rounds half up for positive values only; -2.5 gives -2 because the remainder is negative.
   */
  public static int toRoundedInt( double d)
  {
    if (((d%1) >= .5))
    {
      return ((int)d) + 1;
    }
    else
    {
      return (int)d;
    }
  }
  
  /**
   * Hand-rolled parser: each '-' anywhere only sets the sign, other non-digit characters add
   * garbage digit values, and an empty string gives 0.
   */
  public static double toDouble( String doubleString)
  {
    boolean hasDecimal = false;
    boolean isNegative = false;
    int decimalPosition = -1;
    double intPortion = 0;
    double decimalPortion = 0;

    doubleString = doubleString.trim();

    for (int idx=0; idx < doubleString.length(); idx++)
    {
      char c = doubleString.charAt(idx);
      if (c == '.')
      {
        hasDecimal = true;
        decimalPosition = 0;
        continue;
      }
      if (c == '-')
      {
        isNegative = true;
        continue;
      }
      if (!hasDecimal)
      {
        intPortion = (intPortion * 10) + (c - '0');
      }
      else
      {
        if (decimalPosition == 0)
        {
          // The first fractional digit is tenths; "1.25" gives 0.2 here and then 0.05 below.
          decimalPortion = (double)(c - '0') / 10;
        }
        else
        {
          double decimalDivisor = 0.1;
          for (int i=1; i<decimalPosition; i++)
          {
            decimalDivisor *= 0.1;
          }
          // For the nth fractional digit the divisor is 10^n; the third digit of 1.125 adds
          // 5/10*0.01 = 0.005.
          decimalPortion += (double)(c - '0') / 10 * decimalDivisor;
        }
        decimalPosition++;
      }
    }

    double doubleValue = intPortion + decimalPortion;
    if (isNegative)
    {
      doubleValue = doubleValue * -1;
    }
    return doubleValue;
  }

  public static String toString( int intVal)
  {
    return "" + intVal;
  }

  public static String toString( double doubleVal)
  {
    return "" +  doubleVal;
  }

  public static String toString( double doubleVal, int numDecimalPlacesToRetain)
  {
    return toString( doubleVal, numDecimalPlacesToRetain, true);
  }

  /**
   * Truncates rather than rounds: -12.349 with 2 places gives "-12.34", or "12.34-" when the sign
   * goes last.
   */
  public static String toString( double doubleVal, int numDecimalPlacesToRetain, boolean negativeSignInFront)
  {
    String s = "";
    boolean negative = doubleVal < 0;
    int roundedInt = (int)doubleVal;

    // easy...
    if (numDecimalPlacesToRetain <= 0)
    {
      // Truncates toward zero, so -12.9 gives "-12".
      s = "" + roundedInt;
      return s;
    }

    // truncate to the wanted number of decimal places
    long scale = 1;
    for (int i=0; i<numDecimalPlacesToRetain; i++)
    {
      scale *= 10;
    }
    // The tiny factor keeps a value such as 0.29, stored as 0.28999..., from losing a digit
    long n = (long)(Math.abs(doubleVal) * scale * (1 + 1e-12));

    // Pad the decimals with zeros on the left, then put the point before them
    s = "" + (n % scale + scale);
    s = (n / scale) + "." + s.substring( 1);

    // zero gets no sign
    if (n == 0)
    {
      return s;
    }

    // if we are negative, then push the '-' in the correct position
    if ( negative)
    {
      s = ( negativeSignInFront ? "-" + s : s + "-");
    }

    return s;
  }

  private static char[] B2H =
  {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'A', 'B', 'C', 'D', 'E', 'F'
  };

  //--------------------------------------------------------------------------
  public static String unsigned2hex( int unsigned, int length)
  {
    char[] c = new char[ length];
    for (int i=length-1; i>=0; i--)
    {
      c[ i] = B2H[ unsigned & 0x0F];
      unsigned = unsigned >> 4;
    }
    return new String( c);
  }

  //--------------------------------------------------------------------------
  public static int toOct( char c) throws RuntimeException
  {
    if ((c >= '0') && (c <= '9'))
    {
      return c - '0';
    }
    if ((c >= 'A') && (c <= 'F'))
    {
      return (c - 'A' + 10);
    }
    if ((c >= 'a') && (c <= 'f'))
    {
      return (c - 'a' + 10);
    }
    throw new RuntimeException( "the char [" + c + "] is not a valid octal character");
  }

  public static boolean isHex( char ch)
  {
    if (((ch >= '0') && (ch <= '9')) ||
        ((ch >= 'A') && (ch <= 'F')) ||
        ((ch >= 'a') && (ch <= 'f')))
    {
      return true;
    }
    return false;
  }

  public static char toUpperCase( char c)
  {
    return Character.toUpperCase( c);
  }

  public static String toShortName( Class clazz)
  {
    String className = clazz.getName();
    if (className.indexOf( ".") >= 0)
    {
      className = className.substring( className.lastIndexOf( '.') + 1, className.length());
    }
    return className;
  }

  /**
   * Returns a hexadecimal string representation of the data in <code>buffer</code>.
   * Each value in buffer is represented in the resultant string as two hexadecimal
   * integer characters and is prefixed with a lower-case 'x'.
   *
   * For example, if <code>buffer</code> contains bytes 0x33 and 0xde, then resultant
   * string would be "x33xde".
   *
   * @param buffer
   * @return
   */
  public static String bytesToString( byte[] buffer)
  {
    return bytesToString( buffer, 0, buffer.length);
  }
  
  /**
   * Returns a hexadecimal string representation of the data in <code>buffer</code>,
   * starting from index <code>startIdx</code> up to (not including) index <code>endIdx</code>.
   * Each value in buffer is represented in the resultant string as two hexadecimal
   * integer characters and is prefixed with a lower-case 'x'.
   *
   * For example, if <code>buffer</code> contains bytes 0x33 and 0xde, then resultant
   * string would be "x33xde".
   *
   * @param buffer
   * @return
   */
  public static String bytesToString( byte[] buffer, int startIdx, int endIdx)
  {
    StringBuffer s = new StringBuffer();
    for (int idx=startIdx; idx<buffer.length && idx<endIdx; idx++)
    {
      // The byte is sign-extended, but only the low two hex digits are kept, so -34 gives "xDE".
      s.append( "x" + unsigned2hex( buffer[ idx], 2));
    }
    return s.toString();
  }

  public static int unsignedByteToInt( byte b)
  {
    return b & 0xFF;
  }

  /**
   * Sum of the bytes wrapping modulo 256; an empty array gives 0.
   */
  public static byte calcCheckSum( byte[] data)
  {
    byte cksum = 0;
    for (int i=0; i<data.length; i++)
    {
      cksum += data[i];
    }
    return cksum;
  }
  
  public static void main( String[] args)
  {
    System.out.println( "-12.345 p2 -> " + Convert.toString( -12.345, 0));
  }
}
