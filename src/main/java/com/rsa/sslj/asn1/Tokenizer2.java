package com.rsa.sslj.asn1;

/**
 * A Tokenizer provides access to the structured values within the ASN.1 source text.
 */
final class Tokenizer2 {
  private final StringBuffer source;

  private StringBuffer token;

  /** Current position within the input. */
  private int pos = 0;

  /** Position of the current token's first character. */
  private int tokenStart = 0;

  /** Saved mark position within the input. */
  private int markPos = -1;

  /** Token saved at the mark. */
  private StringBuffer savedToken = null;

  /**
   * Creates a tokenizer for the source buffer.
   */
  Tokenizer2(StringBuffer source) {
    this.source = source;
    this.token = new StringBuffer();

    // Start tokenizing at first non-ignorable character.
    skipIgnorable();
    if (!hasMore())
      throw new LineParseException(-1,
        "Can not tokenize empty buffer.");
  }

  /**
   * Sets the mark at the current position.
   */
  void mark() {
    if (markPos != -1)
      throw new LineParseException(-1,
        "Can't mark twice");
    markPos = pos;
    savedToken = token;
    token = new StringBuffer(savedToken.toString());
  }

  /**
   * Resets position to a previously set mark
   */
  void reset() {

    if (markPos == -1)
      throw new LineParseException(-1, "Mark not set");
    pos = markPos;
    markPos = -1;
    token = savedToken;
    savedToken = null;
  }

  /**
   * Returns true if there are more characters to read.
   */
  boolean hasMore() {
    return pos < source.length();
  }

  /**
   * Prepares input for the next token: clears the current token and skips
   * whitespace and comments.
   */
  void startToken() {
    token.setLength(0);
    skipIgnorable();
    tokenStart = pos;
  }

  /**
   * Appends the current character to the token and moves past it. If
   * whitespace follows, the skipped whitespace and comments are collapsed
   * into a single newline at the last skipped position.
   * @return true if there are more characters to read.
   */
  boolean advance() {
    char ch = peekChar();
    pos++; // always advance, in this call.
    if (skipIgnorable()) {
      // move one back that to replace any ignorable character (comment or multiple whitespace) by just one white space.
      pos--;
      if (source.charAt(pos) != '\n') {
        source.setCharAt(pos, ' '); // a newline stays, for lineNumber()
      }
    }
    token.append(ch);
    return hasMore();
  }

  /**
   * Advances until the next token delimiter.
   */
  boolean scanValue() {
    while (hasMore() && !atDelimiter() && advance()) {
    }
    return hasMore();
  }

  /**
   * Returns the current token.
   */
  String currentToken() {
    return token.toString().trim().replace('\n', ' ');
  }

  /**
   * Returns the line number of the current token.
   */
  int lineNumber() {
    int line = 1;
    for (int i = 0; i < tokenStart; i++) {
      if (source.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  /**
   * Returns current character.
   */
  private char peekChar() {
    return source.charAt(pos);
  }

  /**
   * Returns true if the next character is whitespace.
   */
  private boolean atWhitespace() {
    return hasMore() && Character.isWhitespace(peekChar());
  }

  /**
   * Returns true if the next characters are the start of a comment.
   */
  private boolean atComment() {
    return hasMore() && peekChar() == '-' && pos + 1 < source.length()
        && source.charAt(pos + 1) == '-';
  }

  /**
   * Returns true if the current character is a value delimiter.
   */
  private boolean atDelimiter() {
    return Character.isWhitespace(peekChar()) || peekChar() == ':'
        || peekChar() == '{'  || peekChar() == '}' || peekChar() == ',' || peekChar() == '['
        || peekChar() == ']';
  }

  /**
   * Advances over whitespace.
   */
  private boolean skipWhitespace() {
    boolean r = false;
    while (atWhitespace()) {
      r = true;
      pos++;
    }
    return r;
  }

  /**
   * Advances over any text up to the end-of-line delimiter.
   */
  private void skipComment() {
    if (!atComment())
      return;
    pos++; // 1st hyphen
    do
      pos++; // 2nd hyphen & text
    while (hasMore() && peekChar() != '\n');
    // no pos++ because we don't want to skip \n.
  }

  /**
   * Advances over whitespace and comments as necessary to position to the next non-whitespace character.
   * @return true if any whitespace was skipped.
   */
  private boolean skipIgnorable() {
    boolean r = false;
    while (atWhitespace() || atComment()) {
      skipComment();
      boolean w = skipWhitespace();
      r |= w;
    }
    return r;
  }
}
