package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextUtils {
  
   /**
     * Retrieve text string encoding.
     *
     * @param value String value
     * @param cmap CMAP
     * @return String for PDF
     */
    public static final String encodeText(String value, ToUnicodeCMap cmap) {

        // null becomes an empty hex string.
        if (value == null) {
            return "";
        }

        //if there is a cmap, compute based on that
        if (cmap != null) {
            StringBuilder hex = new StringBuilder();
            int len = value.length();
            for (int i = 0; i < len; i++) {
                // Each UTF-16 char is mapped through the cmap. %02X pads to at least two digits,
                // so 0x41 gives "41", but codes above 0xFF give three or four digits.
                char c = (char) cmap.unicodeToCode(value.charAt(i));
                hex.append(String.format("%02X", (int) c));
            }
            return hex.toString();
        }

        //compute using an encoding, take the low byte of each UTF-16 char
        try {
            // UTF-16BE stores each char high byte first. Taking every odd index keeps the low
            // bytes, so "A" (00 41) gives 41. Chars above 0xFF lose their high byte.
            byte[] bytearray = value.getBytes(StandardCharsets.UTF_16BE);
            // Only the empty string encodes to fewer than 2 bytes.
            if (bytearray.length < 2) {
                return HexUtils.encode(bytearray);
            }
            byte[] temparray = new byte[bytearray.length / 2];
            int ch = 1;
            for (int i = 0; i < temparray.length; i++) {
                temparray[i] = bytearray[ch++];
                ch++;
            }
            return HexUtils.encode(temparray);
        } catch (Exception ex) {
            //fall back to UTF-16 with byte order mark
            byte[] bytearray = value.getBytes(StandardCharsets.UTF_16);
            if (bytearray.length < 2) {
                return HexUtils.encode(bytearray);
            }
            // A leading FE FF mark means big-endian, so the low byte of each pair is at odd
            // positions after the mark is removed.
            boolean skip = bytearray[0] == (byte) 0xFE && bytearray[1] == (byte) 0xFF;
            byte[] temparray = new byte[bytearray.length - 2];
            System.arraycopy(bytearray, 2, temparray, 0, temparray.length);
            bytearray = new byte[temparray.length / 2];
            int ch = 0;
            if (skip) {
                ch++;
            }
            for (int i = 0; i < bytearray.length; i++) {
                bytearray[i] = temparray[ch];
                ch += 2;
            }
            return HexUtils.encode(bytearray);
        }
    }
    
    /**
     * Add lines of text to text appearace array.
     *
     * @param line Line of text to add
     * @param width Width
     * @param fontSize Font size
     * @param fontName Font to write
     * @param builtInFont Use build-in font
     * @param lines Text appearance to append
     */
   public static void addLines(String line, int width, float fontSize, String fontName, boolean builtInFont, List<TextAppearance> lines) {
       addLines(line, width, fontSize, fontName, builtInFont, null, lines);
   }

    /**
     * Add lines of text to text appearance array.
     *
     * @param line Line of text to add
     * @param width Width
     * @param fontSize Font size
     * @param fontName Font to write
     * @param builtInFont Use build-in font
     * @param foreColor Foreground Color
     * @param lines Text appearance to append
     */
    public static void addLines(String line, int width, float fontSize, String fontName, boolean builtInFont, ToUnicodeCMap foreColor, List<TextAppearance> lines) {
        // Empty or null text adds no lines.
        List<String> wrappedLines = wrapLines(line, width, fontSize, builtInFont);
        if (wrappedLines != null) {
            for (String textLine : wrappedLines) {
                TextAppearance text = new TextAppearance();
                text.setText(textLine);
                text.setSize(fontSize);
                text.setFont(fontName);
                text.setColor(foreColor);
                lines.add(text);
            }
        }
    }

    /*
     * Wrap lines
     * @param text Text to wrap
     * @param maxLength Maximum length of line
     * @param fontSize Font size
     * @param builtInFont Use built in font
     * @return wrapped text
     */
    public static List<String> wrapLines(String text, int maxlength, float fontSize, boolean builtInFont) {
        return wrapText(text, maxlength, fontSize, 0, false, builtInFont);
    }

    /**
     * Wrap text to multiple lines.
     * @param text String to wrap
     * @param maxlength Maximal length of a line
     * @param fontSize Font size
     * @param fontStyle Font Style
     * @param majority Majority
     * @param builtInFont Use built in font
     * @return Wrapped lines
     */
    public static List<String> wrapText(String text,
            int maxlength, float fontSize, int fontStyle, boolean majority, boolean builtInFont) {

        // Empty input gives null. A width below 1 disables wrapping and returns the text as a
        // single line.
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        
        if (maxlength < 1) {
            return CollectionUtils.asList(new String[]{text});
        }

        List<String> result = new ArrayList<String>();

        String str = text, fortmp;
        int potentialMax = 0, maxspace = 0, maxdash = 0, maxslash = 0;

        // Lines of one character are never split, even if still too wide.
        while (str.length() > 1 && measureWidth(str, fontSize, fontStyle, majority, builtInFont) > maxlength) {
            fortmp = str;
            maxspace = 0;
            maxdash = 0;
            maxslash = 0;
            potentialMax = 0;
            boolean wasCut = false;
            char appendChar = (char) 0;
            while (fortmp.length() > 1 && measureWidth(fortmp, fontSize, fontStyle, majority, builtInFont) > maxlength) {
                if (wasCut) {
                    potentialMax = -1;
                } else {
                    // The break point is the last space, dash or slash. A dash or slash is kept on
                    // the line by re-appending it; a space is dropped.
                    maxslash = fortmp.lastIndexOf('/');
                    maxdash = fortmp.lastIndexOf('-');
                    maxspace = fortmp.lastIndexOf(' ');
                    // -1 when the text contains none of the three break characters.
                    potentialMax = ByteArrayUtil.max(new int[]{maxspace, maxdash, maxslash});
                    // take care of longest needed
                    if (potentialMax > maxspace) {
                        if (maxdash > maxslash) {
                            appendChar = '-';
                        } else {
                            appendChar = '/';
                        }
                    } else {
                        appendChar = (char) 0;
                    }
                }
                // no break character left: cut one character at a time
                if (potentialMax < 0) {
                    // With no break character left, one character is dropped per pass. From then
                    // on the line keeps shrinking this way.
                    potentialMax = fortmp.length() - 1;
                    wasCut = true;
                }
                fortmp = fortmp.substring(0, potentialMax);
            }
            if (appendChar != 0) {
                fortmp += appendChar;
            }
            result.add(fortmp);
            // After a break character, the remainder skips it (+1). After a character cut, it
            // starts right at the cut. For example, "ab cd" breaking at the space leaves "cd".
            str = str.substring(wasCut && potentialMax > 0 ? potentialMax : potentialMax + 1);
        }

        result.add(str);
        return result;
    }
    
    private static float measureWidth(String text, float fontSize, int fontStyle, boolean majority, boolean builtInFont) {
        float result = 0;
        if (text == null) {
            return result;
        }
        int len = text.length();
        if (len == 0) {
            return result;
        }
        if (majority) {
            // Every character is taken as 700/1000 em: 10 chars at size 12 measure 84.
            return (len * 700 * fontSize / 1000);
        }
        if (builtInFont) {
            int lastIndex = FontHelper.ALT_WIDTHS.length - 1;
            for (int i = 0; i < len; i++) {
                // Characters past the end of the table use its last width.
                final int idx = Math.min(text.charAt(i), lastIndex);
                result += FontHelper.ALT_WIDTHS[idx] * fontSize;
            }
            return result;
        }
        final int lastIndex = FontHelper.WIDTHS.length - 1;
        for (int i = 0; i < len; i++) {
            final int idx = Math.min(text.charAt(i), lastIndex);
            result += FontHelper.WIDTHS[idx] * fontSize;
        }
        return result;
    }
    
    public static float textWidth(float fontSize, String text, boolean bold) {
        // Non-bold text is measured with ALT_WIDTHS, bold text with WIDTHS.
        return measureWidth(text, fontSize, 0, false, !bold);
    }
}
