/*
 * Holds static font data shared by the font helpers: two tables of 256 per-code glyph widths, a
 * set of font names treated as built in, and a helper that registers archive fonts with AWT. The
 * width tables are indexed by a character code from 0 to 255, and codes 0 to 31 have width zero in
 * both. isBuiltInFont checks a name against the set after stripping a six-character subset prefix.
 * register hands every .ttf or .otf entry of a JarArchive to the local graphics environment, so
 * such fonts reach AWT only after register has run.
 */
package seltato;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Static font data shared by the font helpers: width tables, built-in font names and font registration.
 *
 */
public abstract class FontBase
{
   /** Widths of the WinAnsi codes in Helvetica-Bold (AFM width / 1000), used for fonts that are not built in. */
   public static final float[] WIDTHS = new float[] {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         .278f, .333f, .474f, .556f, .556f, .889f, .722f, .238f, .333f, .333f, .389f, .584f, .278f, .333f, .278f, .278f,
         .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .333f, .333f, .584f, .584f, .584f, .611f,
         .975f, .722f, .722f, .722f, .722f, .667f, .611f, .778f, .722f, .278f, .556f, .722f, .611f, .833f, .722f, .778f,
         .667f, .778f, .722f, .667f, .611f, .722f, .667f, .944f, .667f, .667f, .611f, .333f, .278f, .333f, .584f, .556f,
         .333f, .556f, .611f, .556f, .611f, .556f, .333f, .611f, .611f, .278f, .278f, .556f, .278f, .889f, .611f, .611f,
         .611f, .611f, .389f, .556f, .333f, .611f, .556f, .778f, .556f, .556f, .500f, .389f, .280f, .389f, .584f, .350f,
         .556f, .350f, .278f, .556f, .500f, 1f, .556f, .556f, .333f, 1f, .667f, .333f, 1f, .350f, .611f, .350f,
         .350f, .278f, .278f, .500f, .500f, .350f, .556f, 1f, .333f, 1f, .556f, .333f, .944f, .350f, .500f, .667f,
         .278f, .333f, .556f, .556f, .556f, .556f, .280f, .556f, .333f, .737f, .370f, .556f, .584f, .333f, .737f, .333f,
         .400f, .584f, .333f, .333f, .333f, .611f, .556f, .278f, .333f, .333f, .365f, .556f, .834f, .834f, .834f, .611f,
         .722f, .722f, .722f, .722f, .722f, .722f, 1f, .722f, .667f, .667f, .667f, .667f, .278f, .278f, .278f, .278f,
         .722f, .722f, .778f, .778f, .778f, .778f, .778f, .584f, .778f, .722f, .722f, .722f, .722f, .667f, .667f, .611f,
         .556f, .556f, .556f, .556f, .556f, .556f, .889f, .556f, .556f, .556f, .556f, .556f, .278f, .278f, .278f, .278f,
         .611f, .611f, .611f, .611f, .611f, .611f, .611f, .584f, .611f, .611f, .611f, .611f, .611f, .556f, .611f, .556f
   };

   /** Widths of the WinAnsi codes in Helvetica (AFM width / 1000), used for the built-in font. */
   public static final float[] ALT_WIDTHS = new float[] {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         .278f, .278f, .355f, .556f, .556f, .889f, .667f, .191f, .333f, .333f, .389f, .584f, .278f, .333f, .278f, .278f,
         .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .556f, .278f, .278f, .584f, .584f, .584f, .556f,
         1.015f, .667f, .667f, .722f, .722f, .667f, .611f, .778f, .722f, .278f, .500f, .667f, .556f, .833f, .722f, .778f,
         .667f, .778f, .722f, .667f, .611f, .722f, .667f, .944f, .667f, .667f, .611f, .278f, .278f, .278f, .469f, .556f,
         .333f, .556f, .556f, .500f, .556f, .556f, .278f, .556f, .556f, .222f, .222f, .500f, .222f, .833f, .556f, .556f,
         .556f, .556f, .333f, .500f, .278f, .556f, .500f, .722f, .500f, .500f, .500f, .334f, .260f, .334f, .584f, .350f,
         .556f, .350f, .222f, .556f, .333f, 1f, .556f, .556f, .333f, 1f, .667f, .333f, 1f, .350f, .611f, .350f,
         .350f, .222f, .222f, .333f, .333f, .350f, .556f, 1f, .333f, 1f, .500f, .333f, .944f, .350f, .500f, .667f,
         .278f, .333f, .556f, .556f, .556f, .556f, .260f, .556f, .333f, .737f, .370f, .556f, .584f, .333f, .737f, .333f,
         .400f, .584f, .333f, .333f, .333f, .556f, .537f, .278f, .333f, .333f, .365f, .556f, .834f, .834f, .834f, .611f,
         .667f, .667f, .667f, .667f, .667f, .667f, 1f, .722f, .667f, .667f, .667f, .667f, .278f, .278f, .278f, .278f,
         .722f, .722f, .778f, .778f, .778f, .778f, .778f, .584f, .778f, .722f, .722f, .722f, .722f, .667f, .667f, .611f,
         .556f, .556f, .556f, .556f, .556f, .556f, .889f, .500f, .556f, .556f, .556f, .556f, .278f, .278f, .278f, .278f,
         .556f, .556f, .556f, .556f, .556f, .556f, .556f, .584f, .611f, .556f, .556f, .556f, .556f, .500f, .556f, .500f
   };

   /**
    * Names must match exactly and with the same case, so a styled name has to match an entry such
    * as "Arial,Bold" character for character.
    */
   private static final HashSet<String> BUILT_IN_FONTS = new HashSet<String>(Arrays.asList(
         "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",
         "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
         "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats",
         "Arial", "Arial,Bold", "Arial,Italic", "Arial,BoldItalic",
         "ArialMT", "Arial-BoldMT", "Arial-ItalicMT", "Arial-BoldItalicMT",
         "TimesNewRoman", "TimesNewRoman,Bold", "TimesNewRoman,Italic", "TimesNewRoman,BoldItalic",
         "Times", "Times,Bold", "Times,Italic", "Times,BoldItalic",
         "CourierNew", "CourierNew,Bold", "CourierNew,Italic", "CourierNew,BoldItalic",
         "Symbol,Bold", "Symbol,Italic", "Symbol,BoldItalic"));


   /**
    * Returns true only for an exact member of BUILT_IN_FONTS, after any subset prefix has been
    * removed.
    */
   public static boolean isBuiltInFont(String name)
   {
      // Example: "ABCDEF+Helvetica" has '+' at index 6, so the prefix and the plus are dropped and
      // "Helvetica" is found; "AB+Helvetica" keeps its prefix and is not found.
      if (name.indexOf('+') == 6)
      {
         // Drop the subset prefix
         name = name.substring(7);
      }
      return BUILT_IN_FONTS.contains(name);
   }


   // Registers the TrueType and OpenType fonts of the archive with AWT.
   public static void register(JarArchive archive)
   {
      // A null archive registers nothing and returns without an error.
      if (archive == null)
      {
         return;
      }
      // Entries come in the order JarArchive read them from the archive.
      for (String entry : archive.getEntryNames())
      {
         // The extension test is case-insensitive, so "Font.TTF" is registered too, while the
         // unchanged entry name is still used to fetch the bytes.
         String lower = entry.toLowerCase();
         if (lower.endsWith(".ttf") || lower.endsWith(".otf"))
         {
            try
            {
               // TrueType and OpenType entries are both loaded with TRUETYPE_FONT, from the entry
               // bytes held in memory.
               Font f = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(archive.getEntry(entry)));
               GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
            }
            catch(Exception ex)
            {
               // Any failure, including an unreadable font, is logged as a warning and the loop
               // goes on with the next entry, so one bad font does not stop the rest.
               Logger.logWarning("Cannot register font "+ entry +": "+ ex.getMessage());
            }
         }
      }
   }
}
