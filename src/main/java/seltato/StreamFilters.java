package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * <p> <b>Description</b><br>
 *
 * StreamFilters provides methods to decode various stream encodings as defined by PDF specification
 * like LZW or Ascii85.</p>
 *
 */
public abstract class StreamFilters
{

  /**
   * Return a decoded stream according to given filter.
   * Throws an exception if filter is yet not supported.
   * @param bytesOrTokens original stream
   * @param filter which filter shall be applied (e.g., FlateDecode or Fl)
   * @param decodeParameters decode parameters of the stream
   * @return decoded stream
   */
  public static final byte[] decode(byte[] bytesOrTokens, String filter, PdfDictionary decodeParameters)
    throws ParseException
  {
    // Full names, PDF abbreviations and abbreviations with a leading slash are accepted. Matching
    // is case-sensitive, and a null filter throws NullPointerException from the switch.
    switch( filter )
    {
      case "FlateDecode" :
      case "Fl" :
      case "/Fl" :
        return flateDecode( bytesOrTokens, decodeParameters );
      case "CCITTFaxDecode" :
      case "CCF" :
      case "/CCF":
        return ccittDecode( bytesOrTokens, decodeParameters );
      case "RunLengthDecode" :
      case "RL" :
      case "/RL" :
        return runLengthDecode( bytesOrTokens );
      case "LZWDecode" :
      case "LZW" :
      case "/LZW" :
        return lzwDecodeWithParams( bytesOrTokens, decodeParameters );
      case "ASCII85Decode" :
      case "A85" :
      case "/A85" :
        return ascii85Decode( bytesOrTokens );
      case "ASCIIHexDecode" :
      case "AHx" :
      case "/AHx" :
        return asciiHexDecode( bytesOrTokens );
      default:
        throw new ParseException( "Filter " + filter + " is not supported", -1);
    }
  }


  /**
   * Decodes a stream using RLE, RunLengthEndCode=128
   * @param bytesOrTokens stream to decode
   * @return decoded stream
   */
  public static final byte[] runLengthDecode( byte[] bytesOrTokens )
  {
    // Each length byte L works as follows: 0..127 copies the next L + 1 bytes literally, 129..255
    // repeats the next byte 257 - L times, and 128 ends the data. For example, FE 41 gives "AAA".
    if( bytesOrTokens == null )
    {
      return null;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream( bytesOrTokens.length );
    int bLength = bytesOrTokens.length;
    int iCount = -1;
    int iData = -1;

    for( int i = 0; i < bLength; i++ )
    {
      iData = bytesOrTokens[i];
      // Java bytes are signed; adding 256 maps -128..-1 to 128..255.
      if( iData < 0 ) iData += 256;
      if( iData == 128 )
      {
        // "end Of File"
        i = bLength;
        break;
      }
      if( iData > 128 )
      {
        iCount = 257 - iData;
        i++;
        iData = bytesOrTokens[i];
        for( int j = 0; j < iCount; j ++ )
          baos.write( iData );
      }
      else // iData < 128
      {
        i ++;
        iCount = iData + 1;
        for( int j = 0; j < iCount; j ++ )
          baos.write( bytesOrTokens[ i + j ] );
        // The loop's own i++ then moves to the next length byte, so i must end on the last copied
        // byte.
        i = i + iCount - 1;
      }
    }

    try{ baos.close(); } catch( IOException ioe ){}
    byte[] output = baos.toByteArray();
    baos = null;
    return output;
  } // runLengthDecode


  /**
   * LZW decoding that reads the predictor values from the PdfDictionary
   * @param bytesOrTokens stream
   * @param decodeParameters dictionary with predictor values
   * @return decoded stream
   */
  public static final byte[] lzwDecodeWithParams(byte[] bytesOrTokens, PdfDictionary decodeParameters)
  {
    // Without parameters no predictor is applied.
    if( decodeParameters == null )
    {
      return lzwDecode( bytesOrTokens );
    }
    // default is none
    int predictor = 1;
    int width = 0;
    int height = 0;
    PdfObject object = null;

    object = decodeParameters.get( "Predictor" );
    if( object instanceof PdfInteger )
    {
      predictor = ((PdfInteger)object).getValue();
    }

    object = decodeParameters.get( "Width" );
    if( object instanceof PdfInteger )
    {
      width = ((PdfInteger)object).getValue();
    }

    object = decodeParameters.get( "Height" );
    if( object instanceof PdfInteger )
    {
      height = ((PdfInteger)object).getValue();
    }

    // without Width and Height the predictor takes Columns, Colors and BitsPerComponent, as after Flate
    if( width == 0 || height == 0 )
    {
      return new PredictorInputStream( lzwDecode( bytesOrTokens ), predictor, decodeParameters.toStringMap() ).readAllBytes();
    }
    // With Width and Height the LZW decoder applies the predictor itself, at 8 bits per component.
    return applyPredictor( bytesOrTokens, predictor, width, height );
  } // lzwDecodeWithParams

  /**
   * Decodes LZW data without predictor values
   * @param bytesOrTokens stream
   * @return decoded stream
   */
  public static final byte[] lzwDecode( byte[] bytesOrTokens )
  {
    // Needs at least two input bytes. The 00 01 flavour is only logged, and decoding still
    // proceeds.
    if ((bytesOrTokens[0] == 0) && (bytesOrTokens[1] == 1))
    {
      Logger.logErrorWithVersion( "LZW flavour (00 01 ...) is not supported" );
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    LzwDecoder dec = new LzwDecoder( 0, 0, 0, 0 );
    // An IOException is swallowed, and whatever was decoded before it is returned.
    try{ dec.decode( bytesOrTokens, baos ); }
    catch( IOException ioe ){}
    return baos.toByteArray();
  } // lzwDecode


  /**
   * Decodes LZW data using the given predictor values
   * @param b original stream
   * @param predictor_technique technique number
   * @param width columns per line
   * @param lines rows per picture
   * @return decoded stream
   */
  public static final byte[] applyPredictor(  byte[] b, int predictor_technique,
                                              int width, int lines)
  {
    int bitsPerComponent = 8;

    byte[] decoded_data = new byte[lines * ((width + 7) >> 3)];
    LzwDecoder dec = new LzwDecoder( width, lines, predictor_technique, bitsPerComponent );
    dec.decode( b, decoded_data );

    return decoded_data;
  } // applyPredictor


  /**
   * Decodes ASCII hex data, using a StringBuilder for reading the input.
   * @param b original stream
   * @return decoded stream
   */
  public static final byte[] asciiHexDecode( byte[] b )
    throws ParseException
  {
    StringBuilder temp = new StringBuilder();
    String s = "";
    // read allBytes
    try
    {
      // readLine removes line breaks here; other white space is skipped by the hex-digit test
      // below.
      BufferedReader in = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( b ) ) );
      while( ( s = in.readLine() ) != null ){ temp.append( s ); }
      in.close();
    }
    catch( Exception e )
    {
      throw new ParseException( "error reading stream data in asci-mode:" + e.getMessage(), -2 );
    }

    boolean eod = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream( b.length );
    char[] tuple = new char[ 2 ];
    int count = 0;
    char c = ' ';
    int length = temp.length();
    for( int j = 0; j < length; ) // for each character...
    {
      c = temp.charAt( j ++);
      // Non-hex characters are ignored. Decoding stops at the first '>', and anything after it is
      // not read.
      if( !eod & ( c >= '0' & c <= '9' | c >= 'a' & c <= 'f' | c >= 'A' & c <= 'F' ) )
      {
        tuple[ count ++ ] = c;
        if( count == 2 )
        {
          baos.write( Integer.parseInt( new String( tuple ), 16 ) );
          count = 0;
        }
      }
      if( c == '>' )
      {
        eod = true;
        break;
      }
    }
    // an odd final digit is padded with '0'
    if( count == 1 )
    {
      // For example, a trailing "A" becomes 0xA0.
      tuple[ 1 ] = '0';
      baos.write( Integer.parseInt( new String( tuple ), 16 ) );
    }
    // Gesamtstream
    try{ baos.close(); }
    catch( IOException ioe ){}
    byte[] result = baos.toByteArray();
    temp = null;
    baos = null;
    return result;
  } // asciiHexDecode


  /**
   * Decode data using an ASCII85 filter.
   * White space characters are skipped, other characters outside the
   * range '!' .. 'u' (except 'z' and '~') cause an exception.
   */
  public static final byte[] ascii85Decode( byte[] b )
    throws ParseException
  {
    // Groups are decoded until one is marked last: the end marker "~>" or a partial group before
    // it. Input without "~>" ends in a "Premature" ParseException.
    ByteArrayInputStream bais = new ByteArrayInputStream( b );
    ByteArrayOutputStream baos = new ByteArrayOutputStream(  );
    Ascii85Group group;
    do
    {
      group = readAscii85Group( bais );
      try
      {
         baos.write( group.getData() );
      }
      catch( Exception e )
      {
        throw new ParseException( "IOException in decodeASCII85Decode on BAOS: " + e.getMessage(), 0 );
      }
    }
    while( !group.isLast() );
    return baos.toByteArray();
  } // ascii85Decode


  /**
   * Read next group of five ASCII85 characters
   * and return group of up to four data bytes.
   * @param bais byte input stream where to read
   * @return Ascii85Group with the decoded bytes, marked as last at end of data
   */
  private static Ascii85Group readAscii85Group( InputStream bais )
    throws ParseException
  {
    // Read first char
    int firstChar = readNextAscii85Char( bais );
    // Check for symbolic zero-token
    if( firstChar == 'z' ) return new Ascii85Group (new byte[] { 0, 0, 0, 0 }, false );
    //This check must be done here!!!!
    int secondChar = readNextAscii85Char( bais );
    // 'z' stands only for a whole group of four zero bytes, so it is rejected in any later
    // position.
    if( secondChar== 'z' )
    {
      //Decode Error
      throw new ParseException( "ASCII85 group contains z at pos 1.", 0 );
    }

    // Check for last token '~>'. In this case secondChar is '>'.
    if( firstChar == '~' ) 
    {
      // "~>" at the start of a group ends the data with no further bytes.
      if (secondChar == '>')
      {
        // "End-of-stream":
        return new Ascii85Group( new byte[0], true );
      }
      else
      {
        throw new ParseException( "ASCII85 group contains ~ at pos 0 but '" + (char)secondChar + "' at pos 2.", 0 );
      }
    }
    int v0 = firstChar - '!';
    int v1;
    if (secondChar=='~')
    {
        throw new ParseException("ASCII85 group contains ~ at pos 1.",0);
    }
    else
    {
        //Normal case
      v1 = secondChar - '!';
    }
    // missing characters of a final partial group count as 'u'
    int v2, v3, v4;
    // Missing digits are padded with 'u' (84) so that dropping the extra low bytes still yields
    // the encoded prefix. n characters before "~>" give n - 1 bytes.
    v2 = v3 = v4 = 'u' - '!'; // = 84
    //-----------Read 3rd char----------
    int thirdChar = readNextAscii85Char( bais );
    if (thirdChar=='z' )
    {
        throw new ParseException("ASCII85 group contains z at pos 2.",0);
    }
    int nextChar = readNextAscii85Char( bais );
    int groupLen = 4;
    if( nextChar=='z' )
    {
      //Decode Error
      throw new ParseException( "ASCII85 group contains z at pos 3.", 0 );
    }
    // For last token '~>'
    if( thirdChar == '~' )
    {
      // Two characters before "~>" encode one byte.
      if (nextChar == '>')
      {
        // Only one byte in group is relevant:
        groupLen = 1;
      }
      else
      {
        throw new ParseException( "ASCII85 group contains ~ at pos 3 but '" + (char)nextChar + "' at pos 4.", 0 );
      }
    }
    else
    {
      v2  = thirdChar - '!';

      //-----Read 4th char--------
      int fourthChar = nextChar;
      nextChar = readNextAscii85Char( bais );
      if( nextChar=='z' )
      {
        //Decode Error
        throw new ParseException( "ASCII85 group contains z at pos 4.", 0 );
      }
      // For last token '~>'
      if (fourthChar=='~')
      {
        if (nextChar=='>')
        {
          // Two bytes in group are relevant:
          groupLen = 2;
        }
        else
        {
          throw new ParseException( "ASCII85 group contains ~ at pos 4 but '" + (char) fourthChar + "' at pos 5." , 0 );
        }
      }
      else
      {
        v3 = fourthChar - '!';

        //---------Read 5th char----------

        int fifthChar = nextChar;
        if( fifthChar == '~' )
        {
          if (readNextAscii85Char(bais)=='>')
          {
            // Three bytes in group are relevant:
            groupLen = 3;
          }
          else
          {
            throw new ParseException( "ASCII85 group contains ~ at pos 5 but '" + (char)fourthChar + "' at pos 6." , 0 );
          }
        }
        else
        {
          v4 = fifthChar - '!';
          // First 4 bytes in group are relevant
          groupLen = 4;
        }
      }
    }
  
    // Create decoded data
    long v =  52200625L * v0 + 614125L * v1 + 7225L * v2 + 85L * v3 + v4 ; // `85**1 * v3 + 85**0 * v4'
    // The weights are powers of 85 (85^4 = 52200625, 85^3 = 614125). Five digits can reach 85^5 -
    // 1 = 4437053124, which exceeds 32 bits, so larger values are rejected.
    if( v > 0xFFFFFFFFL )
    {
      throw new ParseException( "Value of ASCII85 group is too large: " + v, 0 );
    }
    byte[] decodedGroupData = new byte[ groupLen ];
    for( int j = 0; j < groupLen; j++ )
    {
        // Bytes come out most significant first. A partial group keeps only its leading groupLen
        // bytes.
        decodedGroupData[j] = ( byte ) ( ( v >> 8 * ( 3 - j ) ) & 0xFF );
    }
    // A group shorter than four bytes only occurs right before "~>", so it is also the last.
    return new Ascii85Group( decodedGroupData, groupLen < 4 );
  }


  /**
   * Read next non-white space character from the stream
   * and return its value. If the stream doesn't contain
   * any further non-white space character,
   * throw an exception. If character is
   * not a valid ASCII85 character (i.e.,
   * not in the range '!' .. 'u' or 'z' or '~'),
   * throw an exception.
   * @param in InputStream where to read
   * @return next ASCII85 character
   */
  private static int readNextAscii85Char( InputStream in )
    throws ParseException
  {
    int nCharacter;
    do
    {

      try{ nCharacter = in.read(); }
      catch( Exception e )
      {
        throw new ParseException( "IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(), 0 );
      }
      if ( 0 > nCharacter )
      {
        throw new ParseException( "Premature ASCII85 input end", 0 );
      }
    }
    // NUL, tab, LF, FF, CR and space are skipped anywhere, even inside a group.
    while( nCharacter == 0 || nCharacter == 9 || nCharacter == 10
        || nCharacter == 12 || nCharacter == 13 || nCharacter == 32 );
    // && binds tighter than ||: rejected are characters below '!' and those above 'u' other than
    // 'z' and '~'.
    if( nCharacter < '!' || nCharacter > 'u' && nCharacter != 'z' && nCharacter != '~' )
    {
      throw new ParseException( "Illegal ASCII 85 character: " + ( char ) nCharacter, 0 );
    }
    return nCharacter;
  }


  /**
   * Decodes CCITT fax data, reading width and height from the parameters
   * @param b input
   * @param params a PdfDictionary with decoder parameters
   * @return result
   */
  public static final byte[] ccittDecode(byte[] b, PdfDictionary params )
  {
    PdfObject o = null;
    int width = 0;
    int height = 0;

    // Null params leave width and height at 0.
    o = params == null ? null : params.get( "Width" );
    if( o instanceof PdfInteger )
    {
      width = ( ( PdfInteger ) o ).getValue();
    }
    o = params == null ? null : params.get( "Height" );
    if( o instanceof PdfInteger )
    {
      height = ( ( PdfInteger )o ).getValue();
    }
    return ccittFaxDecode( b, width, height, params );
  } // ccittDecode


  /**
   * Decodes CCITT fax data
   * @param data encoded input
   * @param width output width
   * @param height output height
   * @param parms a PdfDictionary with decoder parameters
   * @return decoded data
   */
   public static final byte[] ccittFaxDecode(byte[] data, int width,
                                             int height, PdfDictionary parms)
   {
     int k = 0;
     boolean blackis1 = false;
     PdfObject obj = null;

     if( parms != null )
     { obj = parms.get( "K" ); }
     // obj stays null when parms is null or the key is absent, leaving the default in place.
     if( obj != null )
     { k = ( ( PdfInteger )obj ).getValue(); }
     // encoding type passed to the decoder, chosen by the sign of K
     int encoding = 3;
     // K = 0 selects 3, K > 0 selects 2 and K < 0 selects 4 as the decoder's encoding argument.
     if( k == 0 )
     { encoding = 3; }
     else if( k > 0 )
     {  encoding = 2; }
     else if( k < 0 )
     { encoding = 4; }

     // Rows, when present, overrides the height passed in. Columns defaults to 1728.
     int rows = height;
     if( parms != null )
     { obj = parms.get( "Rows" ); }
     if( obj != null )
     { rows = ( ( PdfInteger ) obj).getValue(); }

     int columns = 1728;
     if( parms != null )
     { obj = parms.get( "Columns" ); }
     if( obj != null )
     { columns = ( ( PdfInteger ) obj ).getValue(); }

     if( parms != null )
     { obj = parms.get( "BlackIs1" ); }
     if( obj != null )
     { blackis1 = ( ( PdfBoolean ) obj ).value; }
     // -----------------------------------
     byte[] outBuffer = new byte[ rows * ( ( columns + 7 ) >> 3 ) ];
     // Output is one bit per pixel, rows * ceil(columns / 8) bytes; 1728 columns give 216 bytes
     // per row.
     CcittFaxDecoder decoder = new CcittFaxDecoder( columns, rows, 1, encoding);

     // Decoder errors are logged, not thrown, and the buffer is returned as far as it was filled.
     try
     {
       decoder.decode(data, outBuffer);
     }
     // catch exceptions here and use remainder of buffer...
     catch (ArrayIndexOutOfBoundsException aioobe)
       { Logger.logWarning("ArrayIndexOutOfBoundsException: "+aioobe.getMessage()); }
     catch (NullPointerException npe)
       { Logger.logWarning("NullPointerException: "+npe.getMessage()); }
     catch ( Exception ex)
       { Logger.logThrowable( ex ); }
     // Without BlackIs1 every bit is flipped; 255 - x inverts all eight bits of a byte.
     if( !blackis1 )
     { // invert all bytes
       for( int j = 0; j < outBuffer.length; j ++ ){ outBuffer[ j ] = ( byte ) ( 255 - outBuffer[ j ] ); }
     }
     return( outBuffer );
   } // ccittFaxDecode
  
   /**
    * Inflates an compressed stream.
    * If fails with the first run it will try it another time with different settings
    * @param bytesOrTokens the data to deflate
    * @param decodeParameters additional information for deflate process
    * @return the deflated data
    * @throws ParseException
    */
    public static final byte[] flateDecode( byte[] bytesOrTokens, PdfDictionary decodeParameters )
      throws ParseException
    {
      // make the first run and allow second
      return inflate(bytesOrTokens,decodeParameters,true,false);    
    }


    /**
     * Inflates an compressed stream.
     * If fails with the first run it will try it another time with different settings
     * @param bytesOrTokens the data to inflate
     * @param decodeParameters additional information such as the predictor
     * @param firstRun whether a second run may still be tried
     * @param repairLosePdf the last byte will be cut off before inflating
     * @return the inflated data, null for null or empty input
     * @throws ParseException
     */
    private static final byte[] inflate(byte[] bytesOrTokens, PdfDictionary decodeParameters, boolean firstRun,boolean repairLosePdf)
      throws ParseException
    {
      byte[] result;
      // Null or empty input returns null, not an empty array.
      if ((bytesOrTokens == null) || (bytesOrTokens.length == 0))
      {
        return null;
      }
      int predictor = 1;
      // A leading CR byte (13) is dropped before inflating.
      if (bytesOrTokens[0] == 13)
      {
         byte[] newBytes = new byte[bytesOrTokens.length - 1];
         System.arraycopy(bytesOrTokens, 1, newBytes, 0, newBytes.length);
         bytesOrTokens = newBytes;
      }
      // Set only on the retry, which drops the final byte.
      if (repairLosePdf)
      {
        // in case of an error we will try it one time again with removed last byte
        byte[] newBytes = new byte[bytesOrTokens.length -1];
        System.arraycopy(bytesOrTokens, 0, newBytes, 0, bytesOrTokens.length - 1);
        bytesOrTokens = newBytes;
      }

      // Decompress image
      Inflater dec = new Inflater();
      dec.setInput(bytesOrTokens);
      int expectedSize = bytesOrTokens.length;
      // The output chunk buffer is at most 512000 bytes. inflate is called repeatedly, and each
      // chunk is appended.
      final byte[] buf = new byte[Math.min(expectedSize, 512000)];
      int count = -1;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedSize);
      try
      {
        do
        {
          // Stops once the end of the deflate stream is reached, even if input bytes remain.
          if (dec.finished())
          {
            break;
          }
          count = dec.inflate(buf);
          baos.write(buf, 0, count);
        }
        while (dec.getRemaining() != 0 || count > 0);
      }
      catch (DataFormatException dfe)
      {
        // On a format error the same bytes are tried as gzip before any retry without the last
        // byte.
        Logger.logErrorWithVersion("Could not deflate stream content due to: "+dfe.getMessage()+". Will try a second run using GZIPInputStream.");
        // try again with gzip encoding
        try
        {
          StreamUtil.copy(new GZIPInputStream(new ByteArrayInputStream(bytesOrTokens)),baos);
        }
        catch (IOException ioe)
        {
          Logger.logThrowable(ioe);
          if (firstRun)
          {
            Logger.logErrorWithVersion("Could not deflate stream content using GZIPInputStream due to: "+ioe.getMessage()+". Will try a second run without last byte.");
            try
            {
              // The retry passes firstRun false, so at most one retry happens.
              return inflate(bytesOrTokens,decodeParameters,false,true);
            }
            catch (Exception ex)
            {
              Logger.logErrorWithVersion("Second try to deflate stream content failed too: "+ex.getMessage());
            }
          }
          Logger.logThrowable(dfe);
          throw new ParseException("Decompress error in "+(firstRun ? "first" : "second")+" run: "+dfe,0);
        }
      }
      catch (Exception ex)
      {
        dec.end();
        if (firstRun)
        {
          Logger.logErrorWithVersion("Could not deflate stream content due to: "+ex.getMessage()+". Will try a second run without last byte.");
          try
          {
            return inflate(bytesOrTokens,decodeParameters,false,true);
          }
          catch (Exception ex2)
          {
            Logger.logErrorWithVersion("Second try to deflate stream content failed too: "+ex2.getMessage());
          }
        }
        Logger.logThrowable(ex);
        throw new ParseException("Decompress error in "+(firstRun ? "first" : "second")+" run: "+ex,0);
      }
      finally
      {
        dec.end();
      }

      result = baos.toByteArray();
      if (decodeParameters != null)
      {
        PdfInteger predictorObj = (PdfInteger) decodeParameters.get("Predictor");
        if (predictorObj != null)
        {
          predictor = predictorObj.getValue();
        }
      }
      // further examine image
      if (predictor != 1)
      {
        try
        {
          @SuppressWarnings("resource")
          PredictorInputStream pis = new PredictorInputStream(result, predictor, decodeParameters != null ? decodeParameters.toStringMap() : null);
          int b;
          int ix = 0;
          // Predictor output is written back over result, and the array is then cut to the number
          // of bytes read.
          while (-1 != (b = pis.read()))
          {
            if (result != null)
            {
              result[ix] = ((byte) b);
            }
            ix++;
          }
          pis.close();
          if (result != null)
          {
            if (ix != result.length)
            {
              byte[] newRes = new byte[ix];
              System.arraycopy(result, 0, newRes, 0, ix);
              result = newRes;
            }
          }
        }
        catch (Exception e)
        {
          // A predictor error is only logged, and result is returned as it stands.
          Logger.logThrowableWithMessage(e, "error while applying predictor");
        }
      }
      return result;

    }
}
