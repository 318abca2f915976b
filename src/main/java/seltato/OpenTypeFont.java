package seltato;

/** Font file entry that is kept without reading it. */
public class OpenTypeFont extends BaseFontFile {
    public OpenTypeFont(int fontType, String name, byte[] data) {
        super(fontType, name, data);
    }
}
