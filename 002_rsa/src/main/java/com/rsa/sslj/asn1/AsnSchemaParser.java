/*
 * Recursive-descent parser that reads definitions of the form name ::= [tag] type from a
 * StringBuffer and registers each resulting AsnType in the given TypeRegistry. All methods share
 * one cursor, currentToken, fed by AsnTokenReader; each type parser leaves it on the last token it
 * consumed, and its caller advances past it. A type is a primitive, a braced container, a named
 * reference, or SEQUENCE OF / SET OF another type. Any mismatch raises ParseError with the
 * reader's line number.
 */
package com.rsa.sslj.asn1;

import java.util.ArrayList;
import java.util.List;

public final class AsnSchemaParser {
   private AsnTokenReader tokens;
   private AsnToken currentToken;
   private TypeRegistry module;

   /**
    * Each type is registered as soon as its definition finishes, so an error partway through
    * leaves the earlier definitions registered.
    */
   public static void parse(TypeRegistry module, StringBuffer definitions) {
      (new AsnSchemaParser(module, definitions)).parseDefinitions();
   }

   private AsnSchemaParser(TypeRegistry module, StringBuffer definitions) {
      this.module = TypeRegistry.INSTANCE;
      this.tokens = new AsnTokenReader(definitions);
      this.module = module;
   }

   /**
    * The loop uses advance, not requireToken, so running out of tokens between definitions ends
    * parsing normally instead of failing.
    */
   private void parseDefinitions() {
      while(this.advance()) {
         if (!this.isToken(AsnToken.TokenType.identifierKeyword)) {
            throw new ParseError(this.tokens.getLineNumber(), "Expected only type definitions.");
         }

         this.parseTypeDefinition();
      }

   }

   /**
    * The tag is parsed before the type but applied after it, so for [1] IMPLICIT INTEGER the
    * INTEGER primitive is looked up first and then wrapped. Naming comes last, so the registered
    * type carries both the tag and the name.
    */
   private void parseTypeDefinition() {
      this.expectToken(AsnToken.TokenType.identifierKeyword);
      String name = this.currentToken.text;
      this.requireToken();
      this.expectToken(AsnToken.TokenType.assignKeyword);
      this.requireToken();
      AsnType type = null;
      // One-element array used as an out parameter, so parseTag can hand back both the tag and the
      // IMPLICIT flag.
      boolean[] isImplicit = new boolean[1];
      int tag = this.parseTag(isImplicit);
      if (this.isToken(AsnToken.TokenType.containerKeyword)) {
         type = this.parseContainerType();
      } else if (this.isToken(AsnToken.TokenType.primitiveKeyword)) {
         type = this.parsePrimitiveType();
      } else if (this.isToken(AsnToken.TokenType.identifierKeyword)) {
         type = this.parseBuiltinType();
      } else if (this.isToken(AsnToken.TokenType.sequenceOfKeyword) || this.isToken(AsnToken.TokenType.setOfKeyword)) {
         type = this.parseSequenceOf();
      }

      if (type == null) {
         ParseError.throwUnexpectedTag(this.tokens.getLineNumber(), this.currentToken, new AsnToken.TokenType[]{AsnToken.TokenType.containerKeyword, AsnToken.TokenType.primitiveKeyword, AsnToken.TokenType.identifierKeyword});
      }

      type = this.applyTagging(isImplicit[0], tag, type);
      type = type.named(name);
      this.module.register(type);
   }

   private AsnType parseSequenceOf() {
      // name is the keyword text, "SEQUENCE OF" or "SET OF", and TypeFactory picks the collection
      // kind from it. The element type is parsed recursively, so nested forms such as SEQUENCE OF
      // SET OF X are accepted.
      String name = this.currentToken.text;
      this.requireToken();
      AsnType elementType = null;
      if (this.isToken(AsnToken.TokenType.containerKeyword)) {
         elementType = this.parseContainerType();
      } else if (this.isToken(AsnToken.TokenType.primitiveKeyword)) {
         elementType = this.parsePrimitiveType();
      } else if (this.isToken(AsnToken.TokenType.identifierKeyword)) {
         elementType = this.parseBuiltinType();
      } else if (this.isToken(AsnToken.TokenType.sequenceOfKeyword) || this.isToken(AsnToken.TokenType.setOfKeyword)) {
         elementType = this.parseSequenceOf();
      }

      if (name == null) {
         ParseError.throwUnexpectedTag(this.tokens.getLineNumber(), this.currentToken, new AsnToken.TokenType[]{AsnToken.TokenType.containerKeyword, AsnToken.TokenType.primitiveKeyword, AsnToken.TokenType.identifierKeyword});
      }

      AsnType type = TypeFactory.createCollection(name, elementType);
      if (type == null) {
         throw new ParseError(this.tokens.getLineNumber(), "Invalid container: " + name);
      } else {
         return type;
      }
   }

   private AsnType parseContainerType() {
      String name = this.currentToken.text;
      this.requireToken();
      AsnType type = TypeFactory.createConstructed(name, this.parseFieldList());
      if (type == null) {
         throw new ParseError(this.tokens.getLineNumber(), "Invalid container: " + name);
      } else {
         return type;
      }
   }

   private AsnType parsePrimitiveType() {
      this.expectToken(AsnToken.TokenType.primitiveKeyword);
      String name = this.currentToken.text;
      AsnType type = AsnPrimitives.lookupPrimitive(name);
      if (type == null) {
         throw new ParseError(this.tokens.getLineNumber(), "Invalid primitive: " + name);
      } else {
         return type;
      }
   }

   private AsnType parseBuiltinType() {
      this.expectToken(AsnToken.TokenType.identifierKeyword);
      String name = this.currentToken.text;
      return AsnType.typeNamed(name);
   }

   /**
    * Each pass steps past the "{" or a ",". parseField returns with the cursor already on the
    * token after the field, so the loop repeats on a comma and otherwise demands "}". An empty
    * "{}" is rejected, because the first pass expects an identifier.
    */
   private Identifier[] parseFieldList() {
      this.expectToken(AsnToken.TokenType.beginBlockKeyword);

      List<Identifier> fields = new ArrayList();
      do {
         this.requireToken();
         fields.add(this.parseField());
      } while(this.isToken(AsnToken.TokenType.separatorKeyword));

      this.expectToken(AsnToken.TokenType.endBlockKeyword);
      return (Identifier[])((Identifier[])fields.toArray(new Identifier[fields.size()]));
   }

   /**
    * A field is name [tag] type followed by an optional OPTIONAL or DEFAULT marker. Primitives and
    * identifiers are resolved inline here, and the tag is applied only after the flags are read.
    */
   private Identifier parseField() {
      this.expectToken(AsnToken.TokenType.identifierKeyword);
      String fname = this.currentToken.text;
      this.requireToken();
      int flags = 0;
      boolean[] isImplicit = new boolean[1];
      int tag = this.parseTag(isImplicit);
      AsnType type = null;
      if (this.isToken(AsnToken.TokenType.containerKeyword)) {
         type = this.parseContainerType();
      } else if (this.isToken(AsnToken.TokenType.identifierKeyword)) {
         String name = this.currentToken.text;
         type = AsnType.typeNamed(name);
      } else if (this.isToken(AsnToken.TokenType.primitiveKeyword)) {
         type = AsnPrimitives.lookupPrimitive(this.currentToken.text);
      } else if (!this.isToken(AsnToken.TokenType.sequenceOfKeyword) && !this.isToken(AsnToken.TokenType.setOfKeyword)) {
         ParseError.throwUnexpectedTag(this.tokens.getLineNumber(), this.currentToken, new AsnToken.TokenType[]{AsnToken.TokenType.identifierKeyword, AsnToken.TokenType.sequenceOfKeyword, AsnToken.TokenType.setOfKeyword});
      } else {
         type = this.parseSequenceOf();
      }

      // parseFlags first steps off the type's last token; that is what leaves the cursor on the
      // token after the field for parseFieldList.
      flags = this.parseFlags(flags);
      AsnType fieldType = this.applyTagging(isImplicit[0], tag, type);
      return new Identifier(fname, fieldType, flags);
   }

   /**
    * Returns -1 when no "[" is present. The class defaults to 2 (context-specific) and becomes 3,
    * 1 or 0 for PRIVATE, APPLICATION or UNIVERSAL. For example, [APPLICATION 3] IMPLICIT yields
    * makeTag(1, 3) with isImplicit set. On return the cursor is on the token after the tag and any
    * IMPLICIT or EXPLICIT.
    */
   private int parseTag(boolean[] isImplicit) {
      int clazz = 2;
      int tag = -1;
      if (this.isToken(AsnToken.TokenType.beginTagKeyword)) {
         this.requireToken();
         if (this.isToken(AsnToken.TokenType.privateKeyword)) {
            clazz = 3;
            this.requireToken();
         } else if (this.isToken(AsnToken.TokenType.applicationKeyword)) {
            clazz = 1;
            this.requireToken();
         } else if (this.isToken(AsnToken.TokenType.universalKeyword)) {
            clazz = 0;
            this.requireToken();
         }

         this.expectToken(AsnToken.TokenType.numericKeyword);
         String ctag = this.currentToken.text;
         this.requireToken();
         this.expectToken(AsnToken.TokenType.endTagKeyword);
         this.requireToken();
         tag = Asn1Codec.makeTag(clazz, Integer.parseInt(ctag));
         if (isImplicit[0] = this.isToken(AsnToken.TokenType.implicitKeyword)) {
            this.requireToken();
         }

         if (!isImplicit[0] && this.isToken(AsnToken.TokenType.explicitKeyword)) {
            this.requireToken();
         }
      }

      return tag;
   }

   /**
    * -1 is the no-tag sentinel from parseTag. Any other tag wraps the type, explicitly unless
    * IMPLICIT was given, so a bare EXPLICIT changes nothing.
    */
   private AsnType applyTagging(boolean isImplicit, int tag, AsnType type) {
      if (tag != -1) {
         type = isImplicit ? type.withImplicitTag(tag) : type.withExplicitTag(tag);
      }

      return type;
   }

   /**
    * Value 2 marks OPTIONAL and value 1 marks DEFAULT; at most one of them is recognized per
    * field.
    */
   private int parseFlags(int flags) {
      this.requireToken();
      if (this.isToken(AsnToken.TokenType.optionalKeyword)) {
         flags |= 2;
         this.requireToken();
      } else if (this.isToken(AsnToken.TokenType.defaultKeyword)) {
         flags |= 1;
         this.requireToken();
      }

      return flags;
   }

   /**
    * Used wherever grammar requires more input, so end of input here is an error rather than a
    * normal stop.
    */
   private void requireToken() {
      if (!this.advance()) {
         throw new ParseError(this.tokens.getLineNumber(), "Unexpected end of tokens.");
      }
   }

   private boolean advance() {
      this.currentToken = this.tokens.nextToken();
      return this.currentToken != null;
   }

   private boolean isToken(AsnToken.TokenType t) {
      return this.currentToken != null && this.currentToken.type == t;
   }

   private void expectToken(AsnToken.TokenType t) {
      if (!this.isToken(t)) {
         throw new ParseError(this.tokens.getLineNumber(), "Expecting token: " + t.name + "  got token: " + this.currentToken.type.name);
      }
   }
}
