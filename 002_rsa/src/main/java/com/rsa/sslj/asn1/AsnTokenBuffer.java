/*
 * Character cursor over schema text, used to build tokens one at a time while skipping whitespace
 * and "--" comments that run to end of line. A single mark/reset pair lets a caller try a longer
 * read and back out, restoring both the position and the partial token.
 */
package com.rsa.sslj.asn1;

final class AsnTokenBuffer {
   private final StringBuffer source;
   private StringBuffer token;
   private int position = 0;
   private int markPosition = -1;
   private StringBuffer savedToken = null;

   /**
    * Fails at once when the text holds nothing but whitespace and comments.
    */
   AsnTokenBuffer(StringBuffer source) {
      this.source = source;
      this.token = new StringBuffer();
      this.skipIgnorables();
      if (!this.hasMore()) {
         throw new ParseError(-1, "Can not tokenize empty buffer.");
      }
   }

   /**
    * Only one mark may be open at a time. The current token is copied so that characters appended
    * after the mark do not alter the saved one.
    */
   void mark() {
      if (this.markPosition != -1) {
         throw new ParseError(-1, "Can't mark twice");
      } else {
         this.markPosition = this.position;
         this.savedToken = this.token;
         this.token = new StringBuffer(this.savedToken.toString());
      }
   }

   void reset() {
      if (this.markPosition == -1) {
         throw new ParseError(-1, "Mark not set");
      } else {
         this.position = this.markPosition;
         this.markPosition = -1;
         this.token = this.savedToken;
         this.savedToken = null;
      }
   }

   boolean hasMore() {
      return this.position < this.source.length();
   }

   void startToken() {
      this.token.setLength(0);
      this.skipIgnorables();
   }

   // Skipped whitespace or comments after a character collapse into a single '\n' in the source.
   boolean consumeChar() {
      char ch = this.peekChar();
      ++this.position;
      if (this.skipIgnorables()) {
         --this.position;
         this.source.setCharAt(this.position, '\n');
      }

      this.token.append(ch);
      return this.hasMore();
   }

   boolean consumeWord() {
      while(this.hasMore() && !this.atDelimiter() && this.consumeChar()) {
      }

      return this.hasMore();
   }

   String getToken() {
      return this.token.toString().trim().replace('\n', ' ');
   }

   /**
    * Counts the '\n' characters before the position with a full scan on each call, so the first
    * line is 0.
    */
   int getLineNumber() {
      int lineNumber = 0;

      for(int i = 0; i < this.position; ++i) {
         if (this.source.charAt(i) == '\n') {
            ++lineNumber;
         }
      }

      return lineNumber;
   }

   private char peekChar() {
      return this.source.charAt(this.position);
   }

   private boolean atWhitespace() {
      return this.hasMore() && Character.isWhitespace(this.peekChar());
   }

   private boolean atComment() {
      return this.hasMore() && this.peekChar() == '-' && this.position + 1 < this.source.length() && this.source.charAt(this.position + 1) == '-';
   }

   /**
    * peekChar needs a character to exist, so callers check hasMore first, as consumeWord does.
    */
   private boolean atDelimiter() {
      return Character.isWhitespace(this.peekChar()) || this.peekChar() == ':' || this.peekChar() == '{' || this.peekChar() == '}' || this.peekChar() == ',' || this.peekChar() == '[' || this.peekChar() == ']';
   }

   private boolean skipWhitespace() {
      boolean skipped;
      for(skipped = false; this.atWhitespace(); skipped = true) {
         ++this.position;
      }

      return skipped;
   }

   private void skipComment() {
      if (this.atComment()) {
         ++this.position;

         do {
            ++this.position;
         } while(this.hasMore() && this.peekChar() != '\n');
      }

   }

   /**
    * Loops because comments and whitespace may alternate. Returns true only if some whitespace was
    * skipped; a comment alone does not set it.
    */
   private boolean skipIgnorables() {
      boolean skipped = false;
      while(this.atWhitespace() || this.atComment()) {
         this.skipComment();
         skipped |= this.skipWhitespace();
      }

      return skipped;
   }
}
