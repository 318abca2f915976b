package seltato;

/**
 * Value object for text appearance line.
 */
public class TextAppearance {

  private String text;
  private String font;
  private float size;
  /**
   * There is no setter for style, so toString always prints 0 for it.
   */
  private int style;
  /**
   * The colour is carried as a ToUnicodeCMap and passed through unchanged by the text wrapping
   * helpers.
   */
  private ToUnicodeCMap color; 

  
  /**
   * Get text
   * @return Text
   */
  public String getText() {
    return text;
  }

  /**
   * Set text
   * @param text Text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Get font
   * @return Font name
   */
  public String getFont() {
    return font;
  }

  /**
   * Set font
   * @param font Font to set
   */
  public void setFont(String font) {
    this.font = font;
  }  

  /**
   * Get size
   * @return Size
   */
  public float getSize() {
    return size;
  }

  /**
   * Set size
   * @param size Size to set
   */
  public void setSize(float size) {
    this.size = size;
  }

  /**
   * Get color
   * @return color
   */
  public ToUnicodeCMap getColor() {
    return color;
  }

  /**
   * Set color
   * @param color Color
   */
  public void setColor(ToUnicodeCMap color) {
    this.color = color;
  }

  @Override
  public String toString(){
    // Unset text or font print as "null".
    return text + "@ size=" + size + " style=" + style + " font=" + font;
  }
  
}
