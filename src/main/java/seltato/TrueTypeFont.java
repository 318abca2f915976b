package seltato;

/** Font file entry that is kept without reading it. */
public class TrueTypeFont extends BaseFontFile {
    public TrueTypeFont(int fontType, String name, byte[] data) {
        super(fontType, name, data);
    }
}
