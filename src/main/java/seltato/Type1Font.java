package seltato;

/** CID-keyed Type 1 font file entry (CIDFontType0/0C) that is read as binary data. */
public class Type1Font extends BaseFontFile {
    public Type1Font(int fontType, String name, byte[] data) {
        super(fontType, name, data);
        usesBinary = true;
    }
}
