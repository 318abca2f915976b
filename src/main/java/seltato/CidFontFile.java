package seltato;

/** Font file entry that is read as binary data. */
public class CidFontFile extends BaseCidFontFile {
    /** Creates a font file entry that is read as binary data. */
    public CidFontFile(int dictNumber, String objectNumber, byte[] in) {
        super(dictNumber, objectNumber, in);
        usesBinary = true;
    }
}
