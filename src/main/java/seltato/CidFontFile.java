package seltato;

/** Font file entry that is read as binary data. */
public class CidFontFile extends BaseCidFontFile {
    /** Creates a font file entry that is read as binary data. */
    public CidFontFile(int fontType, String name, byte[] data) {
        super(fontType, name, data);
        // Flags this entry's data as binary, as the class comment states.
        usesBinary = true;
    }
}
