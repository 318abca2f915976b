package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text input form field.
 */
public class TextFormField extends FormField {

  public TextFormField(PdfDictionary dict) throws ParseException {
    super(dict);
  }
  
  /**
   * Rebuilds the normal appearance from the field's Rect and DA. DA must name a font that exists
   * in some DR; otherwise the first font key found there is used instead. The dictionary is always
   * written.
   */
  public void setValue(ObjectWriter writer, String value) throws ParseException, PdfException {
    // read Rect entry
    PdfObject rect = dictionary.getResolved(writer, "Rect");
    if (rect == null) {
      throw new PdfException("No Rect found while setting value of form textfield (" + getName() + ")");
    }
    if (!(rect instanceof PdfArray)) {
      throw new PdfException("Rect is not an array while setting value of form textfield (" + getName() + ")");
    }
    // Below, start and end are used as the width and height of the appearance box.
    PdfRectangle bbox = PdfRectangle.fromArray((PdfArray)rect);

    // read DA entry
    PdfObject da = dictionary.getResolved(writer, "DA");
    if (da == null) {
      // A field without its own DA inherits the AcroForm DA.
      da = writer.getAcroForm().getResolved(writer, "DA");
    }
    if (da == null) {
      throw new PdfException("No DA found while setting value of form textfield (" + getName() + ")");
    }
    if (!(da instanceof PdfStream)) {
      throw new PdfException("DA is not an string while setting value of form textfield (" + getName() + ")");
    }
    // Empty parts are dropped so repeated spaces do not shift indexes. For example, "/Helv  0 Tf 0
    // g" becomes [/Helv, 0, Tf, 0, g].
    String[] daParts = Arrays.stream(((PdfStream)da).getValue().split(" ")).filter(p -> !p.isEmpty()).toArray(String[]::new);

    // update font size
    int fontNameIndex = 0;
    String fontName = null;
    float fontSize = 0;
    float fontOffset = 0;
    // Every part starting with "/" is treated as the font, so the last one wins. The next part
    // must parse as a float.
    for(int i = 0; i < daParts.length; i++) {
      String daPart = daParts[i];
      if (daPart.startsWith("/")) {
        // font name
        fontNameIndex = i;
        fontName = daPart.substring(1);
        fontSize = Float.valueOf(daParts[i + 1]);
        if (fontSize == 0) {
          // A size of 0 means automatic: the smaller of 12 and 70% of the box height. A height of
          // 20 gives 12; a height of 10 gives 7.
          fontSize = Math.min(12, bbox.end * 0.7f);
        }
        // This is the baseline lift. With height 20 and size 12: (20 - 12) * 0.8 = 6.4.
        fontOffset = (bbox.end - fontSize) * 0.8f;
        // Written back so the appearance carries an explicit size, for example "12.0" instead of
        // "0".
        daParts[i + 1] = String.valueOf(fontSize);
      }
    }

    if (fontName == null) {
      throw new PdfException("DA has no font key while setting value of form textfield (" + getName() + ")");
    }

    PdfDictionary dr = findFontDict(writer, fontName);

    // fallback search DR
    if (dr == null) {
      // The fallback key replaces the font operand in DA so that Tf refers to a font present in
      // the resources.
      fontName = findFallbackFontKey(writer);
      if (fontName == null) {
        throw new PdfException("Cannot find a fallback font key while setting value of form textfield (\"" + getName() + "\")");
      }

      daParts[fontNameIndex] = "/" + fontName;
      dr = findFontDict(writer, fontName);
    }

    // encode text
    PdfObject font = ((PdfDictionary)dr.getResolved(writer, "Font")).getResolved(writer, fontName);
    String text = writer.getCachedObject((PdfDictionary)font).encodeHex(value);

    // create AP
    StringBuilder stream = new StringBuilder();
    // The text is clipped to the box, moved up by fontOffset, then the DA operators select font
    // and colour before the hex string is shown.
    stream.append("/Tx BMC\n")
      .append("q\n")
      .append("0 0 ").append(bbox.start).append(" ").append(bbox.end).append(" re\n")
      .append("W\n")
      .append("n\n")
      .append("BT\n")
      .append("1 0 0 1 0 ").append(fontOffset).append(" Tm").append("\n")
      .append(String.join(" ", daParts)).append("\n")
      .append(text).append(" Tj\n")
      .append("ET\n")
      .append("Q\n")
      .append("EMC\n");

    PdfDictionary ap = new PdfDictionary(writer.getDocument());

    PdfDictionary apN = new PdfDictionary(writer.getDocument());
    ap.put("N", new ObjectLocation(writer.addObject(apN)));

    apN.put("BBox", new PdfArray(new PdfRectangle(0,0,bbox.start,bbox.end).toFloatArray()));
    apN.put("Matrix", new PdfArray(new int[]{ 1,0,0,1,0,0 }));
    // The appearance gets a copy of the DR so that its font name resolves inside the form XObject.
    apN.put("Resources", dr.copy());
    apN.put("Subtype", new PdfName("/Form"));
    apN.put("Type", new PdfName("/XObject"));
    apN.setData(stream.toString().getBytes(), true);

    // add nodes
    dictionary.put("AP", ap);
    // The plain value is stored in V; only the appearance uses the encoded hex form.
    dictionary.put("V", new PdfStream(value));

    // save
    writer.addObject(dictionary);
  }

  /**
   * Find first font dictionary that has a key like fontKey
   * @param writer PdfWriter
   * @param fontKey The font key to be found
   * @return PdfDictionary fontDict
   * @throws ParseException
   * @throws PdfException
   */
  private final PdfDictionary findFontDict(ObjectWriter writer, String fontKey) throws ParseException, PdfException {
    // read DR entry
    PdfObject dr = dictionary.getDirect("DR");
    // Lookup order: the field's direct DR, then the AcroForm DR, then the Resources of the first
    // AP entry that has them.
    if (dr == null) {
      dr = writer.getAcroForm().getResolved(writer, "DR");
    }
    if (dr == null) {
      Logger.logCritical("Couldn't find DR while setting value of form textfield (" + getName() + "). Trying to search for existing resources in AP");
      PdfDictionary apDict = dictionary.getTyped("AP", PdfDictionary.class);
      if (apDict != null) {
        List<String> resources = apDict.keyList();
        for (String resource : resources) {
          PdfDictionary resource_dict = apDict.getTyped(resource, PdfDictionary.class);
          if (resource_dict != null) {
            PdfDictionary resource_dict_resources = resource_dict.getTyped("Resources", PdfDictionary.class);
            if (resource_dict_resources != null) {
              dr = resource_dict_resources;
              break;
            }
          }
        }
      }
    }
    if (dr == null) {
      throw new PdfException("No DR found while setting value of form textfield (" + getName() + ")");
    }
    if (!(dr instanceof PdfDictionary)) {
      throw new PdfException("DR is not a dictionary while setting value of form textfield (" + getName() + ")");
    }

    // check for fontkey in dr, if is not present, than try the PdfAcroForm DR entry.
    if (!hasFontKey(writer, (PdfDictionary) dr, fontKey)) {
      dr = writer.getAcroForm().getResolved(writer, "DR");
    }

    // check first DR entry
    if (!(dr instanceof PdfDictionary) || !hasFontKey(writer, (PdfDictionary)dr, fontKey)) {
      Logger.logCritical("Cannot find a DR with font key \"" + fontKey + "\" while setting value of form textfield (" + getName() + ")");
      // Returns null rather than throwing, so setValue can fall back to another font key.
      return null;
    }
    return (PdfDictionary) dr;
  }

  /**
   * Find the first font key available in a DR dictionary.
   *
   * @param writer PdfWriter
   * @return String fontKey
   * @throws ParseException
   * @throws PdfException
   */
  private final String findFallbackFontKey(ObjectWriter writer) throws ParseException, PdfException {
    // read DR entry
    PdfObject dr = dictionary.getDirect("DR");
    if (dr == null) {
      dr = writer.getAcroForm().getResolved(writer, "DR");
    }
    if (dr == null) {
      Logger.logCritical("Couldn't find DR while setting value of form textfield (" + getName() + "). Trying to search for existing resources in AP");
      PdfDictionary apDict = dictionary.getTyped("AP", PdfDictionary.class);
      if (apDict != null) {
        List<String> resources = apDict.keyList();
        for (String resource : resources) {
          PdfDictionary resource_dict = apDict.getTyped(resource, PdfDictionary.class);
          if (resource_dict != null) {
            PdfDictionary resource_dict_resources = resource_dict.getTyped("Resources", PdfDictionary.class);
            if (resource_dict_resources != null) {
              dr = resource_dict_resources;
              break;
            }
          }
        }
      }
    }
    if (dr == null) {
      throw new PdfException("No DR found while setting value of form textfield (" + getName() + ")");
    }
    if (!(dr instanceof PdfDictionary)) {
      throw new PdfException("DR is not a dictionary while setting value of form textfield (" + getName() + ")");
    }

    // check first DR resource
    List<String> resources = listFontKeys(writer, (PdfDictionary) dr);
    // An empty font list in the first DR found falls back to the AcroForm DR. If that is empty
    // too, an exception is thrown.
    if (resources.size() == 0) {
      // search in the ACROForm DR as well
      dr = writer.getAcroForm().getResolved(writer, "DR");
      if (!(dr instanceof PdfDictionary)) {
        throw new PdfException("DR is not a dictionary while searching for a fallback font-key and setting the value of form textfield (" + getName() + ")");
      }
      resources = listFontKeys(writer, (PdfDictionary) dr);
      if (resources.size() == 0) {
        throw new PdfException("Cannot find a DR with a font key while searching for a fallback font-key and setting the value of form textfield (" + getName() + ")");
      }
    }

    // The first key in keyList order is taken.
    return resources.get(0);
  }

  /**
   * Get List of all font keys in a dictionay (normally a DR dictionary).
   * @param writer document writer
   * @param dr PdfDictionary The DR dictionary
   * @return List of String font keys
   * @throws ParseException Exception
   */
  private final List<String> listFontKeys(ObjectWriter writer, PdfDictionary dr) throws ParseException {
    // A missing or non-dictionary Font entry yields an empty list, never null.
    if (!dr.hasKey("Font")) {
      return new ArrayList<String>();
    }
    PdfObject resourcesFonts = dr.getResolved(writer, "Font");
    if (resourcesFonts instanceof PdfDictionary) {
      return ((PdfDictionary)resourcesFonts).keyList();
    }
    return new ArrayList<String>();
  }

  /**
   * Check if a DR dictionary has a certain font key.
   * @param writer PdfWriter
   * @param dr PdfDictionary The DR dictionary
   * @param fontKey String The font key
   * @return boolean hasKey
   * @throws ParseException Exception
   */
  private final boolean hasFontKey(ObjectWriter writer, PdfDictionary dr, String fontKey) throws ParseException {
    return listFontKeys(writer, dr).stream().anyMatch(v -> v.equals(fontKey));
  }

  /**
   * Renews the appearance of a field that has a value, else writes the field as it is.
   * @param writer document writer
   * @param write write the field
   * @throws ParseException Exception
   * @throws PdfException Exception
   */
  @Override
  public void apply(ObjectWriter writer, boolean write) throws ParseException, PdfException {
    PdfObject v = dictionary.getDirect("V");
    // Only a string V on a field with a Rect gets a regenerated appearance. setValue writes the
    // dictionary whatever the write flag is.
    if (v instanceof PdfStream && dictionary.hasKey("Rect")) {
      setValue(writer, ((PdfStream) v).getString());
    } else {
      super.apply(writer, write);
    }
  }
}
