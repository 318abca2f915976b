package seltato;

/** Font file entry that is kept without reading it. */
public class BaseCidFontFile extends BaseFontFile {
    public BaseCidFontFile(int fontType, String name, byte[] data) {
        super(fontType, name, data);
    }
}
