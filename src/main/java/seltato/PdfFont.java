/*
 * Builds a font model from a PDF font dictionary. The constructor first runs parseFontDict, which
 * reads names, encoding, CID and descendant data, the font descriptor and the embedded font bytes.
 * It then runs parseCharProcs, parseWidths and parseToUnicode, in that order, because the later
 * steps read fontType and fontMatrix as parseFontDict left them. The embedded program is decoded
 * lazily by getProgram on first demand, and a failure is remembered so the bytes are parsed at
 * most once. encodeHex turns text into a PDF hex string using the ToUnicode map and the CID code
 * width, and release drops the parsed data and resets the cached glyph areas.
 */
package seltato;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class encapsulates the font information read from a font dictionary
 * of a PDF file.
 */
public class PdfFont implements FontSource {

    /**
     * Shared render context with identity transform, anti-aliasing and fractional metrics enabled.
     */
    private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    /**
     * Font name with a six-character subset prefix removed; set to Lucida Sans by the no-argument
     * constructor until parseFontDict replaces it.
     */
    private String baseFontName;
    /**
     * FontName entry read from PDF. May start with a six character prefix
     * followed by '+' to indicate a subset of the font.
     */
    private String fontName;
    /**
     * Encoding code passed to EmbeddedFont.createFont; parseFontDict starts it at 1 and switches
     * it to 2, 0, 7 or 8 depending on the encoding names, CMap streams and CID subtypes it finds.
     */
    private int encodingType;
    /**
     * Glyph names by character code
     */
    private String glyphNames[];
    private HashMap<Integer, Shape> glyphShapes = null;
    /**
     * Raw decoded bytes of a CIDToGIDMap stream from a CIDFontType2 dictionary; stays null when
     * the map is the Identity name.
     */
    private byte cidToGidMap[];

    /**
     * Glyph name to decoded content stream; filled only for fonts whose fontType is 3.
     */
    private HashMap<String, byte[]> charProcs;
    /**
     * Font kind code as produced by parseSubtype and named by typeName, e.g. 2 TrueType, 3 Type3,
     * 5 CIDFontType2; it stays 2 until a subtype is read.
     */
    private int fontType = 2;
    /**
     * First of FontFile, FontFile2, FontFile3 present in the descriptor, or null when none is.
     */
    private String fontFileKey;
    /**
     * Built by getProgram on first use, never in the constructor.
     */
    private EmbeddedFont program;
    /**
     * True, if the program could not be loaded and parsed
     */
    private boolean programFailed = false;
    /**
     * If a program exist, this points to the decoded bytes of the program.
     */
    private byte[] fontFileBytes;
    /**
     * Index is the character code, value is the CID
     */
    private int cmapValues[];
    /**
     * Taken from bit value 4 of the descriptor Flags and handed to EmbeddedFont.createFont.
     */
    private boolean symbolic;
    /**
     * DW of the first descendant font divided by 1000; stays 1 when DW is absent.
     */
    private float defaultWidth = 1;
    /**
     * MissingWidth from the descriptor truncated to int; -1 means the entry was absent.
     */
    private float missingWidth = -1;
    /**
     * Parsed ToUnicode stream; null when the entry is missing, not an indirect reference, or
     * undecodable.
     */
    private ToUnicodeCMap toUnicode;

    /**
     * Source dictionary; release sets it to null, after which methods that read it cannot be used.
     */
    private PdfDictionary fontDict;
    private PdfDictionary fontDescriptor;
    private PdfDictionary encodingDict;
    /**
     * Stream dictionary of the embedded font file found under fontFileKey.
     */
    private PdfDictionary fontFileDict;

    /**
     * Rebuilt in parseFontDict from baseFontName in bold, then extended by addStyle.
     */
    private Font awtFont;

    /**
     * Only element 0 is read here, by parseWidths; FontMatrix of a font without descriptor
     * replaces the array, and setFontMatrix overwrites it in place.
     */
    private float[] fontMatrix = new float[]{0.001f, 0, 0, 0.001f, 0, 0}; //default: Glyph space in 1/1000

    /**
     * Index is character code or CID. Values are widths, -1 if not set.
     */
    private float[] widths;

    /**
     * Keyed by integer; release resets every Area before clearing the map.
     */
    protected HashMap<Integer, Area> glyphAreas;

    protected HashMap<Integer, Area> glyphAreaCache;

    /**
     * Sets a default base font and empty area maps so that every instance has a usable awtFont and
     * non-null maps before any parsing.
     */
    PdfFont() {
        baseFontName = "Lucida Sans";
        awtFont = FontHelper.createAwtFont(baseFontName, Font.BOLD);

        glyphAreas = new HashMap(256);
        glyphAreaCache = new HashMap(256);
    }

    /**
     * Creates the font model from the font dictionary
     *
     * @param document
     * @param fontDict
     * @throws ParseException
     */
    public PdfFont(BaseDocument document, PdfDictionary fontDict) throws ParseException {
        // Must run first so the area maps and a fallback awtFont exist even if parsing later
        // throws.
        this();
        this.fontDict = fontDict;

        // Used only for the log line: BaseFont, then FontName, then the dictionary identifier.
        final String fontID;
        if (fontDict.hasKey("BaseFont")) {
            fontID = fontDict.get("BaseFont").toString();
        } else if (fontDict.hasKey("FontName")) {
            fontID = fontDict.get("FontName").toString();
        } else {
            fontID = fontDict.getIdentifier().toString();
        }
        Logger.logCritical("Parse PDF font '" + fontID + "' with object number " + fontDict.getObjectNumber());

        // parseFontDict sets fontType and fontMatrix, which parseCharProcs and parseWidths read,
        // so this order must be kept.
        parseFontDict(document);

        parseCharProcs();
        parseWidths(document);

        // A ToUnicode failure is only logged and the font stays usable without it, while
        // ParseExceptions from the earlier steps reach the caller.
        try {
            parseToUnicode(document);
        } catch (Exception ex) {
            Logger.logInfo("Cannot parse unicode map of font " + baseFontName + " from dictionary object " + fontDict.getObjectNumber());
            Logger.logThrowable(ex);
        }
    }

    /**
     * Reads the names, encoding, CID data, descriptor, style, font type and embedded font bytes;
     * later checks override earlier ones, so the order of the blocks decides the final
     * encodingType and fontType.
     */
    private final void parseFontDict(BaseDocument document) throws ParseException {
        //first we need to know, if the font is a simple or CID font.
        PdfObject tempObject = this.fontDict.getDirect("BaseFont");
        // BaseFont may be a name or a stream whose string is used; FontName is the fallback.
        String baseFontText = null;
        if (tempObject == null) {
            PdfName fontDictName = (PdfName) this.fontDict.get("FontName");
            if (fontDictName != null) {
                baseFontText = fontDictName.getName();
            }
        } else {
            if (tempObject instanceof PdfName) {
                baseFontText = ((PdfName) tempObject).getName();
            } else {
                baseFontText = ((PdfStream) tempObject).getString();
            }
        }
        if (baseFontText != null) {
            fontName = baseFontText;
            // For "ABCDEF+Helvetica" the '+' sits at index 6, so baseFontName becomes "Helvetica";
            // a '+' at any other position keeps the whole name.
            int p = fontName.indexOf("+");
            if (p == 6) {
                baseFontName = fontName.substring(p + 1);
            } else {
                baseFontName = fontName;
            }
        } else {
            // String.valueOf turns a null result into the text "null", so baseFontName is never
            // null here.
            baseFontName = String.valueOf(fontDict.get("Name"));
        }

        // Kept when no recognized encoding name or CMap is found.
        encodingType = 1;
        tempObject = this.fontDict.getDirect("Encoding");

        if (tempObject != null) {
            if (tempObject instanceof PdfName) {
                PdfName encDictName = (PdfName) tempObject;

                // A named encoding is wrapped in a new dictionary under "Name", so the later
                // encodingDict checks also run for named encodings.
                encodingDict = new PdfDictionary(document);
                encodingDict.put("Name", encDictName);

                String s = encDictName.getName();
                if (s != null) {
                    if (s.equals("WinAnsiEncoding")) {
                        encodingType = 2;
                    } else if (s.equals("MacRomanEncoding")) {
                        encodingType = 0;
                    } else if (s.startsWith("Identity")) {
                        encodingType = 7;
                    }
                }
            } else if (tempObject instanceof PdfDictionary) {
                // For an encoding dictionary, BaseEncoding chooses the code with the same name
                // rules.
                encodingDict = (PdfDictionary) tempObject;

                PdfObject baseEncObj = encodingDict.get("BaseEncoding");
                if (baseEncObj != null && baseEncObj instanceof PdfName) {
                    String encodingText = ((PdfName) baseEncObj).getName();

                    if (encodingText.equals("WinAnsiEncoding")) {
                        encodingType = 2;
                    } else if (encodingText.equals("MacRomanEncoding")) {
                        encodingType = 0;
                    } else if (encodingText.startsWith("Identity")) {
                        encodingType = 7;
                    }
                }
            }
        }

        // Differences, the CMap stream and CMapName are checked in this order, and each later
        // match overrides encodingType.
        if (encodingDict != null) {
            if (encodingDict.get("Differences") != null) {
                readDifferences(document);
            }

            // An encoding whose Type is CMap is parsed into cmapValues, e.g. an embedded CMap
            // stream.
            tempObject = encodingDict.getDirect("Type");
            if (tempObject != null && tempObject.isName("CMap")) {
                parseCMap(encodingDict.getDecodedStream());
                encodingType = 7;
            }

            PdfObject cidSystemInfo = encodingDict.getDirect("CIDSystemInfo");
            if (cidSystemInfo != null && cidSystemInfo instanceof PdfDictionary) {
                // CIDSystemInfo is not evaluated
            }
            PdfName cmapName = encodingDict.getTyped("CMapName", PdfName.class);
            if (cmapName != null) {
                // Exact CMapName comparisons; the one-byte identity names give 8 instead of 7.
                if (cmapName.getName().equals("IdentityH") || cmapName.getName().equals("IdentityV")) {
                    encodingType = 7;
                } else if (cmapName.getName().equals("OneByteIdentityH") || cmapName.getName().equals("OneByteIdentityV")) {
                    encodingType = 8;
                }
            }
        } else {
            // Without any Encoding, an Identity CIDToGIDMap is taken to mean Identity-H.
            tempObject = this.fontDict.getDirect("CIDToGIDMap");
            if (tempObject instanceof PdfName && tempObject.isName("Identity")) {
                Logger.logWarning("Font " + getBaseName() + " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
                encodingDict = new PdfDictionary(document);
                encodingDict.put("Name", new PdfName("/Identity-H"));
                encodingType = 7;
            }
        }

        // Tracks the dictionary whose Subtype is read later; after the descendant loop it is the
        // last descendant dictionary.
        PdfDictionary myFontDict = this.fontDict;
        // The top-level dictionary is checked first, so a descendant's subtype and CIDToGIDMap can
        // override it.
        parseCidFont(myFontDict);

        tempObject = this.fontDict.getDirect("FontDescriptor");
        if (tempObject != null) {
            if (tempObject instanceof PdfDictionary) {
                fontDescriptor = (PdfDictionary) tempObject;
            } else {
                throw new ParseException("Unknown object for FontDescriptor: " + tempObject.getClass().getName(), 00);
            }
        } else {
            // Composite fonts keep their descriptor in the descendants, so the descendants are
            // read only when the top level has none.
            tempObject = this.fontDict.getDirect("DescendantFonts");
            if (tempObject != null) {
                if (tempObject instanceof PdfArray) {
                    PdfArray desFonts = (PdfArray) tempObject;

                    //read all descendants; the values of the last one win
                    for (int i = 0; i < desFonts.size(); i++) {
                        PdfObject ref = desFonts.get(i);
                        if (ref instanceof ObjectLocation) {
                            // Indirect references in the array are resolved through the document
                            // before the type check.
                            ref = document.getObject(((ObjectLocation) ref).getObjectNumber());
                        }
                        if (ref instanceof PdfDictionary) {
                            myFontDict = (PdfDictionary) ref;
                            parseCidFont(myFontDict);

                            tempObject = myFontDict.getDirect("FontDescriptor");
                            if (tempObject != null) {
                                if (tempObject instanceof PdfDictionary) {
                                    fontDescriptor = (PdfDictionary) tempObject;
                                } else {
                                    throw new ParseException("Unknown object for FontDescriptor: " + tempObject.getClass().getName(), 00);
                                }
                            }
                        }
                    }
                } else {
                    throw new ParseException("Unknown object for DescendantFonts: " + tempObject.getClass().getName(), 00);
                }
            }
        }

        //we always need a font, even in case a font file is not embedded.
        this.awtFont = FontHelper.createAwtFont(baseFontName, Font.BOLD);
        if (fontDescriptor != null) {
            PdfObject obj = fontDescriptor.get("Flags");
            if (obj != null && obj instanceof PdfNumeric) {
                int flags = ((PdfNumeric) obj).intValue();

                symbolic = false;
                // 1 << 2 is 4, so flags 36 sets symbolic and flags 32 clears it.
                if ((flags & 1 << (3 - 1)) == 1 << (3 - 1)) {
                    symbolic = true;
                }
            }

            obj = fontDescriptor.getDirect("CIDSet");
            if (obj != null && obj instanceof PdfDictionary) {
                // CIDSet is ignored
            }


            // A negative ItalicAngle adds italic, and a FontWeight of 500 or more adds bold; the
            // casts require numeric entries.
            PdfNumeric number = (PdfNumeric) fontDescriptor.get("ItalicAngle");
            if (number != null && number.intValue() < 0) {
                addStyle(Font.ITALIC);
            }
            number = (PdfNumeric) fontDescriptor.get("FontWeight");
            if (number != null && number.intValue() >= 500) {
                addStyle(Font.BOLD);
            }

            // Read from myFontDict, so for composite fonts the descendant subtype decides;
            // CIDFontType0 (4) and CIDFontType0C (7) force encodingType 7.
            fontType = parseSubtype((PdfName) myFontDict.get("Subtype"));
            if (fontType == 4 || fontType == 7) {
                encodingType = 7;
            }

            //get font file. The first available key is used.
            if (fontDescriptor.get("FontFile") != null) {
                fontFileKey = "FontFile";
            } else if (fontDescriptor.get("FontFile2") != null) {
                fontFileKey = "FontFile2";
            } else if (fontDescriptor.get("FontFile3") != null) {
                fontFileKey = "FontFile3";
            }

            obj = fontDescriptor.get("MissingWidth");
            if (obj != null && obj instanceof PdfNumeric) {
                // intValue drops any fraction, so a MissingWidth of 250.5 is stored as 250.
                missingWidth = ((PdfNumeric) obj).intValue();
            }

            if (fontFileKey != null) {
                obj = fontDescriptor.getDirect(fontFileKey); //direct needed to get stream
                if (obj != null) {
                    if (obj instanceof PdfDictionary) {
                        fontFileDict = (PdfDictionary) obj;
                    } else {
                        throw new ParseException("Unknown object for " + fontFileKey + ": " + obj.getClass().getName(), 00);
                    }
                }
            }
            if (fontFileDict != null) {
                // A Subtype on the font file stream, e.g. /Type1C under FontFile3, overrides
                // fontType, here to 6.
                obj = fontFileDict.get("Subtype");
                if (obj != null && obj instanceof PdfName) {
                    fontType = parseSubtype((PdfName) obj);
                }

                // On a decode failure fontFileBytes stays null, so getProgram never builds a
                // program and hasEmbeddedProgram reports false.
                try {
                    fontFileBytes = fontFileDict.getDecodedStream();
                } catch (Exception ex) {
                    Logger.logErrorWithVersion("PDF embedded font could not be read: " + ex.getMessage());
                    Logger.logThrowable(ex);
                }
            }
        } else {
            // Without a descriptor only CIDFontType0, Type0 or Type3 change fontType, and
            // FontMatrix is read only in this branch, e.g. a Type3 font with [0.01 0 0 0.01 0 0].
            fontType = detectFontType();
            PdfObject obj = fontDict.getDirect("FontMatrix");
            if (obj != null) {
                if (obj instanceof PdfArray) {
                    fontMatrix = ((PdfArray) obj).toFloatArray();
                } else {
                    throw new ParseException("Unknown object for Widths: " + obj.getClass().getName(), 00);
                }
            }
        }
    }

    /**
     * Fills a 65536-entry code-to-CID table line by line; codes never mentioned keep 0, and
     * codespace ranges are only tracked, not stored.
     */
    private final void parseCMap(byte[] data) {
        cmapValues = new int[65536];
        // No charset is given, so the platform default decodes the bytes.
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        boolean multiLineMode = false;
        boolean inCodespaceRange = false;
        boolean inCidRange = false;
        boolean inCidchar = false;
        String str;
        int highindex = -1, cidIndex = -1;
        while (true) {
            try {
                // A read error ends parsing like end of input, keeping whatever was filled so far.
                str = in.readLine();
            } catch (Exception ex) {
                str = null;
            }
            if (str == null) {
                break;
            }

            // End markers are handled before the data step so the end line itself is never parsed
            // as a mapping.
            if (str.indexOf("endcodespacerange") > -1 || str.indexOf("endcidrange") > -1 || str.indexOf("endcidchar") > -1) {
                inCodespaceRange = false;
                inCidRange = false;
                inCidchar = false;
            }
            if (inCidRange || inCidchar) {
                // Splits on spaces, angle brackets and square brackets, e.g. "<0020> <007E> 1"
                // gives the tokens 0020, 007E and 1.
                StringTokenizer st = new StringTokenizer(str, " <>[]");
                int low, high;
                int value;
                if (inCidchar) {
                    // cidchar lines give a hex code and a decimal CID; lines with any other token
                    // count are skipped.
                    if (st.countTokens() == 2) { //sometimes more
                        low = Integer.parseInt(st.nextToken(), 16);
                        value = Integer.parseInt(st.nextToken());
                        if (low >= 0 && low < cmapValues.length) {
                            cmapValues[low] = value;
                        }
                    }
                } else {
                    // A '[' on the line means the values after the range are listed per code
                    // instead of counted up from a start value.
                    boolean multiLine = str.indexOf('[') != -1 ? true : false;
                    low = Integer.parseInt(st.nextToken(), 16);
                    high = Integer.parseInt(st.nextToken(), 16);
                    value = Integer.parseInt(st.nextToken(), 10);

                    // A one-code range stores the value directly when the code is in the table.
                    if (low == high) {
                        if (low >= 0 && low < cmapValues.length) {
                            cmapValues[low] = value;
                        }
                    } else if (multiLine == true) {
                        // Hex tokens are assigned to successive codes until the range, the table
                        // or the tokens run out.
                        for (int k = low; k <= high && k < cmapValues.length && st.hasMoreTokens(); k++) {
                            value = Integer.parseInt(st.nextToken(), 16);
                            if (k >= 0) {
                                cmapValues[k] = value;
                            }
                        }
                    } else {
                        // Consecutive CIDs from value: <0020> <0022> 100 maps 0x20 to 100, 0x21 to
                        // 101 and 0x22 to 102, with the bounds clamped to the table.
                        int first = Math.max(low, 0);
                        int last = Math.min(high, cmapValues.length - 1);
                        for (int k = first; k <= last; k++) {
                            cmapValues[k] = value + (k - low);
                        }
                    }
                }
            }

            // Begin markers are handled after the data step so the begin line is not parsed as
            // data, and the else-if lets only one marker take effect per line.
            if (str.indexOf("begincidrange") > -1) {
                inCidRange = true;
            } else if (str.indexOf("begincodespacerange") > -1) {
                inCodespaceRange = true;
            } else if (str.indexOf("begincidchar") > -1) {
                inCidchar = true;
            }
        }
    }

    /**
     * Sets fontType 4 or 5 from a CID subtype; for CIDFontType2 a CIDToGIDMap must be the name
     * Identity or a stream, any other name throws, and the stream bytes are kept as is.
     */
    private final void parseCidFont(PdfDictionary myFontDict) throws ParseException {
        PdfName subtype = (PdfName) myFontDict.get("Subtype");
        if (subtype != null) {
            if (subtype.isName("CIDFontType0")) {
                fontType = 4;
            } else if (subtype.isName("CIDFontType2")) {
                fontType = 5;
                PdfObject gidMap = myFontDict.getDirect("CIDToGIDMap");

                if (gidMap != null) {
                    if (gidMap instanceof PdfName) {
                        String name = ((PdfName) gidMap).getName();
                        if (!"Identity".equals(name)) {
                            throw new ParseException("Name value of CIDToGIDMap is " + name, 00);
                        }
                    } else {
                        cidToGidMap = ((PdfDictionary) gidMap).getDecodedStream();
                    }
                }
            }
        }
    }

    /**
     * Maps a Subtype name to the fontType code; unknown names throw, and a null subtype is not
     * accepted.
     */
    private final int parseSubtype(PdfName subtype) throws ParseException {
        int type;
        if (subtype.isName("TrueType")) {
            type = 2;
        } else if (subtype.isName("Type0")) {
            //composite font
            type = 0;
        } else if (subtype.isName("Type1") || subtype.isName("MMType1")) {
            type = 1;
        } else if (subtype.isName("Type1C")) {
            type = 6;
        } else if (subtype.isName("Type3") || subtype.isName("Type4")) {
            // Type 4 is handled like Type 3
            type = 3;
        } else if (subtype.isName("CIDFontType0")) {
            type = 4;
        } else if (subtype.isName("CIDFontType0C")) {
            type = 7;
        } else if (subtype.isName("CIDFontType2")) {
            type = 5;
        } else if (subtype.isName("OpenType")) {
            type = 8;
        } else {
            throw new ParseException("unknown type of font: " + subtype, 00);
        }
        return type;
    }

    /**
     * Inverse of parseSubtype for logging, except that MMType1 comes back as Type1 and Type4 as
     * Type3.
     */
    public static String typeName(int ft) {
        if (ft == 2) {
            return "TrueType";
        } else if (ft == 0) {
            return "Type0";
        } else if (ft == 1) {
            return "Type1";
        } else if (ft == 6) {
            return "Type1C";
        } else if (ft == 3) {
            return "Type3";
        } else if (ft == 4) {
            return "CIDFontType0";
        } else if (ft == 7) {
            return "CIDFontType0C";
        } else if (ft == 5) {
            return "CIDFontType2";
        } else if (ft == 8) {
            return "OpenType";
        } else {
            return "Unknown Font: " + ft;
        }
    }

    /**
     * A number sets the next code, and each name is stored at that code and advances it: [32
     * /space /exclam 65 /A] stores space at 32, exclam at 33 and A at 65.
     */
    private final void readDifferences(BaseDocument document) throws ParseException {
        PdfObject diff = encodingDict.get("Differences");
        if (diff instanceof ObjectLocation) {
            diff = document.getObject(((ObjectLocation) diff).getObjectNumber());
        }
        if (diff instanceof PdfArray) {
            PdfArray array = (PdfArray) diff;
            // Replaces any earlier names with a fresh 256-entry table.
            glyphNames = new String[256];
            int nextCode = 0;
            for (int i = 0; i < array.size(); i++) {
                PdfObject obj = array.get(i);
                if (obj instanceof PdfNumeric) {
                    nextCode = ((PdfNumeric) obj).intValue();
                } else if (obj instanceof PdfName) {
                    // Codes outside 0 to 255 are skipped but still advance nextCode.
                    if (nextCode >= 0 && nextCode < glyphNames.length) {
                        glyphNames[nextCode] = ((PdfName) obj).getName();
                    }
                    nextCode++;
                }
            }
        }
    }

    /**
     * Runs only for fontType 3, which parseFontDict must already have set; each CharProcs entry
     * must be a stream dictionary or the cast fails.
     */
    private final void parseCharProcs() throws ParseException {
        if (fontType != 3) {
            return;
        }

        PdfObject charProcsObj = fontDict.getDirect("CharProcs");
        if (charProcsObj == null) {
            return;
        }
        PdfDictionary charProcDict = (PdfDictionary) charProcsObj;
        charProcs = new HashMap();
        for (Iterator it = charProcDict.keyIterator(); it.hasNext();) {
            final String glyphName = (String) it.next();
            final PdfObject procObj = charProcDict.getDirect(glyphName);
            charProcs.put(glyphName, ((PdfDictionary) procObj).getDecodedStream());
        }
    }

    /**
     * Simple fonts use Widths indexed from FirstChar, and fonts without Widths read W and DW from
     * the first descendant font.
     */
    private final void parseWidths(BaseDocument document) throws ParseException {
        int firstChar = 1;
        PdfInteger firstCharObj = (PdfInteger) fontDict.get("FirstChar");
        if (firstCharObj != null) {
            firstChar = firstCharObj.intValue();
        }
        // lastChar is kept exclusive (LastChar + 1), and with both defaults at 1 the loop body
        // never runs.
        int lastChar = 1;
        PdfInteger intObj = (PdfInteger) fontDict.get("LastChar");
        if (intObj != null) {
            lastChar = intObj.intValue() + 1;
        }
        PdfArray arrayObj = null;
        PdfObject tempObject = fontDict.getDirect("Widths");
        if (tempObject != null) {
            if (tempObject instanceof PdfArray) {
                arrayObj = (PdfArray) tempObject;
            } else {
                throw new ParseException("Unknown object for Widths: " + tempObject.getClass().getName(), 00);
            }
        }
        if (arrayObj != null) {
            widths = new float[256];
            Arrays.fill(widths, -1);

            float width2 = 0;

            // Type3 widths are divided by 1/|m0|, which equals multiplying by |m0|: with m0 0.01 a
            // width of 50 becomes 0.5, while other fonts use width times m0, e.g. 600 times 0.001
            // is 0.6.
            float scaleXWidth = Math.abs(1 / fontMatrix[0]);
            int widthIndex = 0;
            int i = 0;
            for (int j = firstChar; j < lastChar; j++) {
                // Stops early when the array has fewer entries than the code range.
                if (widthIndex >= arrayObj.size()) {
                    break;
                }
                width2 = (float) ((PdfNumeric) arrayObj.get(widthIndex)).doubleValue();
                width2 = fontType == 3 ? width2 / scaleXWidth : width2 * fontMatrix[0];

                widthIndex++;
                // The table holds codes 0 to 255, so a larger code ends the loop, and negative
                // codes use up an entry without storing it.
                if (j >= widths.length) {
                    break;
                }
                if (j >= 0) {
                    widths[j] = width2;
                }
            }
        } else {
            // CID width table with one slot per two-byte code; -1 marks codes the W array does not
            // cover.
            widths = new float[65536];
            Arrays.fill(widths, -1);

            //only the first descendant font is used
            PdfObject desFonts = fontDict.getDirect("DescendantFonts");
            if (desFonts != null) {
                if (desFonts instanceof PdfArray) {
                    PdfArray array = (PdfArray) desFonts;
                    // Only index 0 is read, so an empty array would fail here.
                    PdfObject cidDict = array.get(0);
                    if (cidDict instanceof ObjectLocation) {
                        cidDict = document.getObject(((ObjectLocation) cidDict).getObjectNumber());
                    }
                    if (cidDict instanceof PdfDictionary) {
                        PdfDictionary cidFontDict = (PdfDictionary) cidDict;
                        PdfObject WObj, obj;
                        PdfArray arrayW;
                        PdfObject widthObject;

                        obj = cidFontDict.getDirect("DW");
                        if (null != obj) {
                            // DW is in thousandths, so 1000 gives a defaultWidth of 1.
                            float tempWidth = ((PdfInteger) obj).intValue();
                            defaultWidth = tempWidth / 1000f;
                        }

                        obj = cidFontDict.getDirect("W");
                        if (obj != null) {
                            if (obj instanceof PdfArray) {
                                WObj = obj;
                            } else {
                                throw new ParseException("wrong type of W in CID dictionary: " + obj.getClass().getName(), 01);
                            }

                            arrayW = (PdfArray) WObj;
                            // entries are either "first last width" or "first [widths...]"
                            int i = 0;
                            // Each group takes two entries plus a third when the second is an
                            // integer.
                            while (i < arrayW.size()) {
                                int k = ((PdfInteger) arrayW.get(i++)).intValue();
                                widthObject = arrayW.get(i++);
                                if (widthObject instanceof ObjectLocation) {
                                    widthObject = document.getObject(((ObjectLocation) widthObject).getObjectNumber());
                                }
                                // "first last width" form: 10 20 500 gives CIDs 10 to 20 a width
                                // of 0.5, clamped to the table.
                                if (widthObject instanceof PdfInteger) {
                                    int l = ((PdfInteger) widthObject).intValue();

                                    float width = (float) (((PdfNumeric) arrayW.get(i++)).doubleValue() / 1000.0); //PdfNum
                                    int last = Math.min(l, widths.length - 1);
                                    for (k = Math.max(k, 0); k <= last; k++) {
                                        widths[k] = width;
                                    }
                                } else {
                                    // "first [widths]" form: 5 [600 700] gives CID 5 a width of
                                    // 0.6 and CID 6 a width of 0.7; the long sum keeps k + j from
                                    // overflowing.
                                    PdfArray arrayWidth = (PdfArray) widthObject;
                                    for (int j = 0; j < arrayWidth.size(); j++) {
                                        PdfNumeric tempObj = ((PdfNumeric) arrayWidth.get(j));
                                        float width = (float) (tempObj.doubleValue() / 1000.0); //PdfNum
                                        long index = (long) k + j;
                                        if (index >= 0 && index < widths.length) {
                                            widths[(int) index] = width;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        throw new ParseException("wrong type of CID dictionary: " + cidDict.getClass().getName(), 01);
                    }
                } else {
                    throw new ParseException("wrong type of DescendantFonts: " + desFonts.getClass().getName(), 01);
                }
            }
        }
    }

    /**
     * Accepts only an indirect reference; a direct value is logged and skipped, and an undecodable
     * stream leaves toUnicode null.
     */
    private final void parseToUnicode(BaseDocument document) throws ParseException {
        PdfObject toUnicodeObject = fontDict.get("ToUnicode");
        if (null == toUnicodeObject) {
            return;
        } else if (!(toUnicodeObject instanceof ObjectLocation)) {
            Logger.logWarning("ToUnicode entry of font ignored, since it is no obj ref.");
            return;
        }
        PdfDictionary myToUnicodeDict = (PdfDictionary) document.getObject(((ObjectLocation) toUnicodeObject).getObjectNumber());
        byte[] data;
        try {
            data = myToUnicodeDict.getDecodedStream();
        } catch (Exception ex) {
            // stream could not be decoded: font stays without ToUnicode map
            return;
        }

        toUnicode = new ToUnicodeCMap(data);
    }

    public boolean hasEmbeddedProgram() {
        // Asking this may trigger the lazy parse of the font file.
        return getProgram() != null;
    }

    public boolean hasCMap() {
        return cmapValues != null;
    }

    public boolean hasToUnicode() {
        return toUnicode != null;
    }

    /**
     * Decodes the embedded program once. Returns null if there is none or it
     * could not be parsed.
     *
     * @return
     */
    private final EmbeddedFont getProgram() {
        // Runs only when nothing has been built yet, bytes exist and no earlier attempt failed, so
        // a broken file is parsed once.
        if (program == null && fontFileBytes != null && !programFailed) {
            Logger.logCritical("Read embedded definition for: " + getBaseName() + " in " + fontFileKey + " of type " + typeName(fontType) + " of font obj " + fontDict.getObjectNumber());

            // Looks only at the top-level font dictionary, not at a synthesized encodingDict.
            final boolean hasEncoding = fontDict.get("Encoding") != null || fontDict.get("BaseEncoding") != null;
            try {
                program = EmbeddedFont.createFont(this, fontType, hasEncoding, encodingType, symbolic, fontFileKey, fontFileBytes);
            } catch (Exception ex) {
                Logger.logErrorWithVersion("Could not parse embedded font file of type " + typeName(fontType) + ": " + ex.getMessage());
                Logger.logThrowable(ex);
                programFailed = true;
            }
        }
        return program;
    }

    public int getFontType() {
        return fontType;
    }

    public String getBaseName() {
        return baseFontName;
    }

    /**
     * Returns an entry of the embedded font file dictionary, or null if there
     * is no such dictionary.
     *
     * @param key
     * @return
     */
    public PdfObject getFontFileEntry(String key) {
        if (fontFileDict == null) {
            return null;
        }
        return fontFileDict.get(key);
    }

    /**
     * Detect font-type from the Subtype of the font dictionary. Without a
     * known Subtype the current type is kept.
     *
     * @return
     */
    private final int detectFontType() {
        // Keeps the current fontType unless Subtype is CIDFontType0, Type0 or Type3.
        int r = fontType;
        PdfName subtype = (PdfName) fontDict.get("Subtype");
        if (subtype == null) {
            return r;
        }
        if (subtype.isName("CIDFontType0")) {
            r = 4;
        } else if (subtype.isName("Type0")) {
            r = 0;
        } else if (subtype.isName("Type3")) {
            r = 3;
        }
        return r;
    }

    @Override
    public String toString() {
        // Calls hasEmbeddedProgram, so printing the font can trigger parsing of the font file.
        return baseFontName + " (type=" + typeName(getFontType()) + " emb=" + hasEmbeddedProgram() + ")";
    }

    public int getEncodingType() {
        return encodingType;
    }

    /**
     * Accepts only arrays of exactly the matrix length; any other input is ignored, and values are
     * narrowed to float.
     */
    public void setFontMatrix(final double[] matrix) {
        if (matrix == null || matrix.length != this.fontMatrix.length) {
            return;
        }
        final int min = Math.min(matrix.length, 6);
        for (int i = 0; i < min; i++) {
            this.fontMatrix[i] = (float) matrix[i];
        }
    }

    public boolean isCidFont() {
        final EmbeddedFont embFont = getProgram();
        // With a loaded check available for a composite font, the program decides; otherwise the
        // CID fontType codes 4, 7 and 5 do.
        if (embFont != null && fontDict.hasKey("DescendantFonts")) {
            return embFont.isLoaded();
        }

        return (this.fontType == 4
                || this.fontType == 7
                || this.fontType == 5);
    }

    public boolean isBuiltIn() {
        return FontHelper.isBuiltInFont(baseFontName);
    }

    public boolean isSymbolic() {
        // Rereads Flags from the descriptor each call instead of using the symbolic field; both
        // test bit value 4.
        return (this.getFlags() & 4) == 4;
    }

    /**
     * If the Flags value is not filled, we return 0.
     *
     * @return
     */
    private final int getFlags() {
        // Flags must be an integer object, since the cast fails on other numeric types.
        final PdfDictionary fontDesc = getFontDescriptor();
        if (fontDesc != null) {
            final PdfInteger flags = (PdfInteger) fontDesc.get("Flags");
            if (flags != null) {
                return flags.intValue();
            }
        }
        return 0;
    }

    final PdfDictionary getFontDict() {
        return fontDict;
    }

    final PdfDictionary getEncodingDict() {
        return encodingDict;
    }

    public PdfDictionary getFontDescriptor() {
        return this.fontDescriptor;
    }

    /**
     * Without ToUnicode "A" gives <41>, and for a CID font it gives <0041>; codes wider than the
     * pad length are not cut, and isCidFont runs per character, so it may load the program.
     */
    public String encodeHex(final String s) {
        final StringBuilder b = new StringBuilder();
        b.append('<');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final int ic;
            if (toUnicode == null) {
                ic = c;
            } else {
                ic = toUnicode.unicodeToCode(c);
            }

            String r = Integer.toHexString(ic);
            int len = 2;
            if (isCidFont()) {
                len = 4;
            }
            if (r.length() < len) {
                while (r.length() < len) {
                    r = '0' + r;
                }
            }
            b.append(r);
        }
        b.append('>');
        return b.toString();
    }

    public boolean hasCharProcs() {
        return charProcs != null;
    }

    /**
     * The first call fixes the table size (65536 for CIDs, 256 otherwise); out-of-range codes are
     * ignored, and names already set, e.g. from Differences, are never overwritten.
     */
    public final void setGlyphName(final int c, final String glyphName, final boolean isCid) {
        if (glyphNames == null) {
            glyphNames = new String[isCid ? 65536 : 256];
        }
        if (c < 0 || c >= glyphNames.length) {
            return;
        }
        if (glyphNames[c] == null) {
            glyphNames[c] = glyphName;
        }
    }

    public void addStyle(final int style) {
        // Only BOLD or ITALIC is merged into the current style; other values are ignored.
        if (style == Font.BOLD || style == Font.ITALIC) {
            final int fontStyle = awtFont.getStyle() | style;
            awtFont = awtFont.deriveFont(fontStyle);
        }
    }

    /**
     * Frees parsed data so the object can no longer be used; getProgram may first build the
     * program just to release it.
     */
    final void release() {
        final EmbeddedFont embFont = getProgram();
        if (embFont != null) {
            embFont.release();
        }

        fontDict = null;
        fontDescriptor = null;
        encodingDict = null;
        if (charProcs != null) {
            charProcs.clear();
            charProcs = null;
        }
        if (glyphAreas != null) {
            // Each Area is reset before the map is cleared.
            for (Area area : glyphAreas.values()) {
                area.reset();
            }
            this.glyphAreas.clear();
        }
        if (glyphAreaCache != null) {
            for (Area area : glyphAreaCache.values()) {
                area.reset();
            }
            glyphAreaCache.clear();
        }

        glyphNames = null;
        widths = null;
        cidToGidMap = null;
        toUnicode = null;
        fontDict = null;
        fontDescriptor = null;
        encodingDict = null;
    }
}
