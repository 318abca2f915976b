/*
 * Maps font names to AWT fonts and builds a PDF font dictionary. getTextHeight measures line
 * height with a plain Helvetica or Times New Roman font. createAwtFont rewrites a PDF-style name
 * by expanding short aliases, decoding #-escapes, mapping Times and Courier prefixes and stripping
 * MT/PS suffixes. It then takes style flags from the part after a comma or hyphen and checks the
 * name against a shared, lazily built set of installed family names, falling back to Lucida Sans.
 * createHelveticaFont builds a Type1 Helvetica dictionary with WinAnsi encoding.
 */
package seltato;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.text.ParseException;
import java.util.HashSet;

/**
 * Dynamic font creation helper.
 *
 */
public class FontHelper
   extends FontBase
{
   /**
    * Filled on the first getAvailableFontNames call that finds a graphics environment; while none
    * is found it stays null and the lookup is retried.
    */
   private static HashSet<String> availableFontNames = null;
   /**
    * Identity transform with anti-aliasing and fractional metrics, shared by every height
    * measurement.
    */
   private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

   public static float getTextHeight(float textSize, String text, boolean isHelvetica)
   {
      Font selFont;
      if (isHelvetica)
      {
         // Adding 0.5 before the cast rounds to the nearest point size, e.g. 11.6 gives 12 and
         // 11.4 gives 11.
         selFont = new Font("Helvetica", Font.PLAIN, (int)(textSize + 0.5) );
      }
      else
      {
         selFont = new Font("Times New Roman", Font.PLAIN, (int)(textSize + 0.5) );
      }

      LineMetrics lineMetrics = selFont.getLineMetrics(text, fontRenderContext);
      return lineMetrics.getHeight();
   }


   public static PdfDictionary createHelveticaFont(String newFontName, BaseDocument document)
      throws ParseException
   {
      // The name must be non-empty; a missing leading slash is added, so 'F1' becomes '/F1'.
      if (newFontName.charAt(0) != '/')
      {
         newFontName = "/"+ newFontName;
      }

      PdfDictionary fontDict = new PdfDictionary(document);
      fontDict.put( "Type", new PdfName("/Font") );
      fontDict.put( "Subtype", new PdfName("/Type1") );
      fontDict.put( "Name", new PdfName( newFontName ) );
      fontDict.put( "BaseFont", new PdfName("/Helvetica") );
      fontDict.put( "Encoding", new PdfName("/WinAnsiEncoding") );
      fontDict.put( "Flags", PdfInteger.FONT_FLAGS );

      return fontDict;
   }


   public static HashSet<String> getAvailableFontNames()
   {
      if (availableFontNames == null)
      {
         GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
         if (ge != null)
         {
            // Catch possible exceptions and keep the names null in that case.
            String[] names = null;
            try
            {
               names = ge.getAvailableFontFamilyNames();
            }
            catch(Exception ex)
            {
               Logger.logThrowable(ex);
            }

            // The set is created even when the lookup failed, so an empty set is cached and the
            // lookup is not repeated.
            availableFontNames = new HashSet<String>();
            if (names != null)
            {
               for (String fontN : names)
               {
                  availableFontNames.add( fontN );
                  // Add lower case font name too
                  availableFontNames.add( fontN.toLowerCase() );
                  // Each family is stored four ways, e.g. 'Times New Roman', 'times new roman',
                  // 'TimesNewRoman' and 'timesnewroman', so space-less PDF names can match.
                  fontN = fontN.replace(" ", "");
                  availableFontNames.add( fontN );
                  availableFontNames.add( fontN.toLowerCase() );
               }
            }
         }
      }
      return availableFontNames;
   }


   public static Font createAwtFont(String fontName, int fontSize)
   {
      if (fontName.equals("Helv"))
      {
         fontName = "Helvetica";
      }
      else if (fontName.equals("HeBo"))
      {
         fontName = "Helvetica-BOLD";
      }
      else if (fontName.equals("ZaDb"))
      {
         fontName = "ZapfDingbats";
      }
      if (fontName.indexOf("#20") > -1)
      {
         fontName = fontName.replaceAll("#20", " ");
      }
      if (fontName.indexOf("#2C") > -1)
      {
         fontName = fontName.replaceAll("#2C", ",");
      }
      if (fontName.indexOf("#45") > -1)
      {
         fontName = fontName.replaceAll("#45", "E");
      }

      if (fontName.startsWith("TimesNewRoman"))
      {
         // Map the PDF Times and Courier names to the AWT family names
         fontName = "Times New Roman"+ fontName.substring(13);
      }
      else if (fontName.startsWith("Times-"))
      {
         // 'Times-Bold' keeps its hyphen: substring(5) yields 'Times New Roman-Bold', which later
         // splits at the hyphen.
         fontName = "Times New Roman"+ fontName.substring(5);
      }
      else if (fontName.startsWith("CourierNew"))
      {
         // CourierNew is tested before Courier, otherwise 'CourierNew' would become 'Courier
         // NewNew'.
         fontName = "Courier New"+ fontName.substring(10);
      }
      else if (fontName.startsWith("Courier"))
      {
         fontName = "Courier New"+ fontName.substring(7);
      }

      String name = fontName;
      // A comma wins over a hyphen, e.g. 'Arial,BoldItalic' gives family 'Arial' and style
      // 'BoldItalic'; with neither, divider is -1 and the style text is the whole name.
      int divider = name.indexOf(",");
      if (divider == -1)
      {
         divider = name.indexOf("-");
      }

      String rtype = name.substring(divider + 1);

      int style = getFontStyleFlags(name, rtype);
      String fname= (divider != -1) ? name.substring(0, divider) : name;

      // PSMT is tested before MT so 'ArialPSMT' becomes 'Arial' rather than 'ArialPS'.
      if (fname.endsWith("PSMT"))
      {
         fname = fname.substring(0, fname.length() - 4);
      }
      else if (fname.endsWith("MT") || fname.endsWith("PS"))
      {
         fname = fname.substring(0, fname.length() - 2);
      }

      boolean usePdfFont = false;
      HashSet<String> availableFonts = getAvailableFontNames();
      if (CollectionUtils.isNotEmpty(availableFonts))
      {
         // The full name is tried first, then with hyphens as spaces, then the stripped family in
         // either case; only the first two replace fname, e.g. 'Arial-Bold' ends as 'Arial' if
         // only that is installed.
         String name2 = name.replaceAll("-", " ");
         if(availableFonts.contains(name))
         {
            fname = name;
            usePdfFont = true;
         }
         else if (availableFonts.contains(name2))
         {
            fname = name2;
            usePdfFont = true;
         }
         else if (availableFonts.contains(fname) || availableFonts.contains(fname.toLowerCase()))
         {
            usePdfFont = true;
         }
      }

      // Unmatched names fall back to Lucida Sans but keep the derived style.
      if (usePdfFont == false)
      {
         fname = "Lucida Sans";
      }
      return new Font(fname, style, fontSize);
   }


   private static int getFontStyleFlags(String fontName, String fontStyle)
   {
      // Suffixes are stripped as in createAwtFont, e.g. 'BoldMT' becomes 'bold'.
      String style = fontStyle.toLowerCase();
      if (style.endsWith("psmt"))
      {
         style = style.substring(0, style.length() - 4);
      }
      else if (style.endsWith("mt"))
      {
         style = style.substring(0, style.length() - 2);
      }

      int rt = 0;
      // rt starts at 0, which equals Font.PLAIN, and flags are only ORed in, e.g. 'BoldOblique'
      // yields BOLD | ITALIC.
      if (style.indexOf("roman") != -1)
      {
         rt = Font.PLAIN;
      }
      if (style.contains("heavy") || style.contains("bold"))
      {
         rt |= Font.BOLD;
      }
      // CMBX10
      if (style.startsWith("CMBX") || fontName.startsWith("CMBX"))
      {
         rt |= Font.BOLD;
      }
      // Let check if a bold type 1 font is used
      if ((style.endsWith("bd") || style.endsWith("sb")) && fontName.indexOf("Adobe") > -1)
      {
         // A bd or sb ending counts as bold only when the full name contains 'Adobe'.
         rt |= Font.BOLD;
      }
      if (style.contains("italic") || style.contains("oblique"))
      {
         rt |= Font.ITALIC;
      }

      return rt;
   }


}
