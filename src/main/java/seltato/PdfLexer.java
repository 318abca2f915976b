package seltato;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Tokenizer for a PDF document content stream.
 */
public class PdfLexer {

  //document being read
  private final PdfInputStream reader;

  //string buffer we use to create strings
  private char[] buffer = new char[40];

  //pushback token, empty if MAXINT (has to be < 0)
  private int pushedBack = Integer.MAX_VALUE;

  //array containing the types for the characters
  //(0 = delimiter, 1 = whitespace, 2 = regular, 4 = comment)
  private final byte[] charTypes;

  //last value of the token
  public int type = -1;
  //assigned only if the token is a string
  public String value = null;

  //the position of the token in the stream
  //(start of the token)
  public long position = 0;

  //recently read tokens, kept for pushback
  private LinkedList<Token> pushbackHistory = new LinkedList<Token>();
  //how many tokens we  did pushback from the array
  private int pushbackCount = 0;
  
  /**
   * The table is indexed directly by character value. Types are bit flags: 1 whitespace, 2
   * regular, 4 comment. Delimiters have no bit set, so they come back as single-character tokens.
   */
  public PdfLexer(PdfInputStream source) {
    reader = source;
    charTypes = new byte[65535];
    //default tokens
    for (int i = 0; i < charTypes.length; i++) {
      charTypes[i] = 2;
    }
    //for the rest, give their types
    charTypes[0] = 1;
    charTypes['\t'] = 1;
    charTypes['\n'] = 1;
    //form feed
    charTypes['\f'] = 1;
    //carrige return
    charTypes['\r'] = 1;
    //spacebar
    charTypes[' '] = 1;
    //comment.
    charTypes['%'] = 4;

    charTypes['['] = 0;
    charTypes[']'] = 0;
    charTypes['('] = 0;
    charTypes[')'] = 0;
    charTypes['/'] = 0;
    charTypes['<'] = 0;
    charTypes['>'] = 0;
  }

  /**
   * Reads a token and stores the type in the type field and the value (if applicable) in the value field.
   * @throws IOException An IO exception if something fails.
   * @return The type of the read item: -2 at end of stream, -3 for a string
   * (also present in the <code>value</code> field), otherwise the character read.
   */
  private final int readToken() throws IOException {
    //read the current token
    int ich = pushedBack;
    // A pushed-back end of stream (-1) counts as empty, so the reader is asked again.
    if (ich < 0) {
      ich = Integer.MAX_VALUE;
    }
    if (ich == Integer.MAX_VALUE) {
      ich = reader.read();
      if (ich < 0) {
        return type = -2;
      }
    }

    //default token
    value = null;
    type = ich;
    pushedBack = Integer.MAX_VALUE;
    position = reader.getPosition();

    int count;
    //current char type
    byte charType = charTypes[ich];
    //skip spaces
    while ((charType & 1) != 0) {
      ich = reader.read();
      if (ich < 0) {
        return type = -2;
      }
      charType = charTypes[ich];
    }

    //this is the start of the token
    position = reader.getPosition();

    //handle strings
    if ((charType & 2) != 0) {
      count = 0;
      while (true) {
        // The buffer doubles as needed (40, 80, 160 ...) and is reused across tokens.
        if (count >= buffer.length) {
          buffer = Arrays.copyOf(buffer, buffer.length << 1);
        }
        buffer[count++] = (char) ich;
        ich = reader.read();
        // End of stream counts as whitespace, so a pending string is still returned and -1 is
        // pushed back.
        charType = ((ich < 0) ? 1 : charTypes[ich]);

        if ((charType & 2) == 0) {
          // The character that ended the string belongs to the next token, so it is kept for the
          // next call.
          pushedBack = ich;
          value = String.copyValueOf(buffer, 0, count);
          return type = -3;
        }
      }
    }

    //handle comment
    if ((charType & 4) != 0) {
      //read until we find new line.
      //comment is ignored.
      do {
        ich = reader.read();
      } while ((ich != '\n') && (ich != '\r') && (ich >= 0));

      //just recursively continue reading the tokens after the comment
      pushedBack = ich;
      return readToken();
    }

    //return simple token
    return type = ich;
  }

  /**
   * Read the next token and set the type and value fields of the present object.
   * Automatically applies any push back, if any was specified.
   * @throws IOException an IO exception if anything goes wrong.
   * @see #pushBack()
   */
  public void nextToken() throws IOException {
    //from the pushback get next token and return
    if (pushbackCount > 0){
      // With n tokens pushed back, replay starts n from the end, oldest first. For example, size 3
      // and count 2 replays index 1, then index 2. Position is not restored.
      Token pushbackToken = pushbackHistory.get(pushbackHistory.size() - pushbackCount);
      value = pushbackToken.value;
      type = pushbackToken.type;
      pushbackCount--;
      return;
    }

    readToken();
    pushbackHistory.add(new Token(type,value));
    //keep at most 3 tokens
    if ( pushbackHistory.size() > 3){
      // The history holds at most 3 tokens, which caps how far pushBack can go.
      pushbackHistory.remove(0);
    }
  }

  /**
   * Push back the lastly read token. Only use it for tokens retrieved through {@link #nextToken()}.
   */
  public void pushBack() {
    // You can push back only as many tokens as remain in the history: at most 3, and none before
    // the first read.
    if (pushbackCount >= pushbackHistory.size()) {
      throw new IllegalStateException("No further pushback possible");
    }
    pushbackCount++;
  }

  private class Token {

    private int type;
    private String value;

    public Token(int type, String value) {
      this.type = type;
      this.value = value;
    }
  }
  
}
