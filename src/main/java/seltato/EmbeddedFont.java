/*
 * Picks a concrete font parser from a numeric font type code and copies the subset, embed-only and
 * font index flags onto it. It then calls init with the owning PdfFont so the subclass can parse
 * its data. An unknown code logs a warning and returns null. Subclasses share the raw bytes, glyph
 * names and char names kept here.
 */
package seltato;

import java.text.ParseException;
import java.util.Map;

/**
 * Abstract implementation of an embedded font that allows
 * access to font-specific structures.
 *
 *
 */
public abstract class EmbeddedFont {
	protected int fontType;

	/**
	 * Stays 1 unless createFont overwrites it with the caller's index.
	 */
	protected int fontIndex = 1;
	protected String[] glyphNames;
	protected Map<Integer, String> charNames;
	protected String name;
	protected byte[] data;
	protected boolean loaded;
	protected boolean subset;
	protected boolean embedOnly;

	/**
	 * Codes 3 and 8 share one class, as do codes 4 and 7. Any code outside 1 to 8 yields null, not
	 * an exception.
	 */
	public static final EmbeddedFont createFont(PdfFont pdfFont, final int fontType, final boolean subset, final int fontIndex, final boolean embedOnly, final String name, final byte[] data) throws ParseException {
		EmbeddedFont cFont = null;

		switch (fontType) {
			case 1:
				cFont = new TrueTypeFont(fontType, name, data);
				break;
			case 2:
				cFont = new OpenTypeFont(fontType, name, data);
				break;
			case 3:
			case 8:
				cFont = new Type1FontFile(fontType, name, data);
				break;
			case 4:
			case 7:
				cFont = new Type1Font(fontType, name, data);
				break;
			case 5:
				cFont = new CidFontFile(fontType, name, data);
				break;
			case 6:
				cFont = new BaseCidFontFile(fontType, name, data);
				break;
		}

		if (cFont == null) {
			Logger.logWarning("Could not read embedded font file data of type " + fontType);
		} else {
			cFont.subset = subset;
			cFont.embedOnly = embedOnly;
			cFont.fontIndex = fontIndex;

			// The flags are set before init, so a subclass's parsing can already read subset,
			// embedOnly and fontIndex.
			cFont.init(pdfFont);
		}

		return cFont;
	}

	protected EmbeddedFont(int fontType, String name, byte[] data) {
		this.fontType = fontType;
		this.name = name;
		this.data = data;
		this.subset = false;
		this.loaded = false;
	}

	/**
	 * Initialize the font structures.
	 *
	 * @param pdfFont the font that embeds this data
	 * @throws ParseException if the font data cannot be parsed
	 */
	protected void init(PdfFont pdfFont) throws ParseException {
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Drops the glyph names and raw bytes but leaves loaded and charNames as they are, so isLoaded
	 * still reports the earlier state.
	 */
	public void release() {
		glyphNames = null;
		data = null;
	}
}
