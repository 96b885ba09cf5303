/*
 * Parses text of ASN.1-style assignments, each a name, an assign token and a type with an optional
 * bracketed tag and IMPLICIT or EXPLICIT, into Asn1Tag types registered under their names in the
 * given TypeRegistry. Parsing is recursive descent over the Lexer's tokens, with currentToken as
 * the only shared cursor. Type parsers start on their first token and return leaving currentToken
 * on their last token, and the caller advances past it; parseField instead stops on the comma or
 * brace after the field. Types referred to by name are looked up in the registry, so they must be
 * registered before use. Tag prefixes are parsed before the type and applied to it afterwards.
 */
package com.rsa.sslj.engine;

import com.rsa.sslj.engine.Token.TokenType;

import java.util.ArrayList;
import java.util.List;

public final class TypeDefinitionParser {
    private Lexer lexer;
    private Token currentToken;
    private TypeRegistry registry = TypeRegistry.EMPTY;

    public static void parse(TypeRegistry registry, StringBuffer definition) {
        TypeDefinitionParser parser = new TypeDefinitionParser(registry, definition);
        parser.parseTypeDefinitions();
    }

    private TypeDefinitionParser(TypeRegistry registry, StringBuffer definition) {
        lexer = new Lexer(definition);
        this.registry = registry;
    }

    /**
     * Each loop test reads one token, which is why every definition must end on its own last token
     * rather than the one after it.
     */
    private void parseTypeDefinitions() {
        while (hasNextToken()) {
            if (isToken(TokenType.IDENTIFIER)) {
                parseTypeDefinition();
            } else {
                throw new TypeSyntaxException(lexer.getPosition(),
                    "Expected only type definitions.");
            }
        }
    }

    private void parseTypeDefinition() {
        expectToken(TokenType.IDENTIFIER);
        String typeName = currentToken.text;
        advance();
        expectToken(TokenType.ASSIGN);
        advance();

        Asn1Tag assignedType = null;
        final boolean[] isImplicit = new boolean[]{ false };
        final int implicitTag = parseTag(isImplicit); // Call first

        // The tag prefix must be consumed before dispatching, because the dispatch below tests the
        // token that follows it.
        if (isToken(TokenType.SEQUENCE)) {
            assignedType = parseSequenceContainer();
        } else if (isToken(TokenType.PRIMITIVE)) {
            assignedType = parsePrimitive();
        } else if (isToken(TokenType.IDENTIFIER)) {
            assignedType = parseTypeReference();
        } else if (isToken(TokenType.SET) || isToken(TokenType.SET_OF)) {
            assignedType = parseContainer();
        }

        if (assignedType == null) {
            TypeSyntaxException.expectedOneOf(lexer.getPosition(), currentToken,
                new TokenType[]{TokenType.SEQUENCE, TokenType.PRIMITIVE,
                    TokenType.IDENTIFIER});
        }

        assignedType = applyTagging(isImplicit[0], implicitTag, assignedType);

        // this is a registered type, so name it after the assignment variable
        assignedType = assignedType.withName(typeName);

        registry.register(assignedType);
    }

    private Asn1Tag parseContainer() {
        String containerType = currentToken.text;
        advance();

        Asn1Tag valueType = null;

        // The element type may itself be a SEQUENCE, primitive, named type or another SET or SET
        // OF, so containers nest recursively.
        if (isToken(TokenType.SEQUENCE)) {
            valueType = parseSequenceContainer();
        } else if (isToken(TokenType.PRIMITIVE)) {
            valueType = parsePrimitive();
        } else if (isToken(TokenType.IDENTIFIER)) {
            valueType = parseTypeReference();
        } else if (isToken(TokenType.SET) || isToken(TokenType.SET_OF)) {
            valueType = parseContainer();
        }

        if (containerType == null) {
            TypeSyntaxException.expectedOneOf(lexer.getPosition(), currentToken,
                new TokenType[]{TokenType.SEQUENCE, TokenType.PRIMITIVE,
                    TokenType.IDENTIFIER});
        }

        // ContainerTypes.create maps the container keyword and element type to a tag; a null
        // result means the keyword is not a known container.
        final Asn1Tag containerTag = ContainerTypes.create(containerType,
            valueType);

        if (containerTag == null) {
            throw new TypeSyntaxException(lexer.getPosition(),
                "Invalid container: " + containerType);
        }

        return containerTag;
    }

    private Asn1Tag parseSequenceContainer() {
        final String containerType = currentToken.text;
        advance();

        final Asn1Tag containerTag = ContainerTypes.create(containerType,
            parseFieldList());

        if (containerTag == null) {
            throw new TypeSyntaxException(lexer.getPosition(),
                "Invalid container: " + containerType);
        }

        return containerTag;
    }

    private Asn1Tag parsePrimitive() {
        expectToken(TokenType.PRIMITIVE);

        final String primitive = currentToken.text;
        final Asn1Tag primitiveTag = PrimitiveTypes.create(primitive);
        if (primitiveTag == null) {
            throw new TypeSyntaxException(lexer.getPosition(),
                "Invalid primitive: " + primitive);
        }

        return primitiveTag;
    }

    private Asn1Tag parseTypeReference() {
        expectToken(TokenType.IDENTIFIER);
        String typeName = currentToken.text;
        return registry.lookup(typeName);
    }

    private TypeField[] parseFieldList() {
        expectToken(TokenType.LBRACE);

        final List fields = new ArrayList();
        // Each pass advances past the opening brace or the comma onto the next field name;
        // parseField returns on the comma or closing brace.
        do {
            advance();
            fields.add(parseField());
        } while (isToken(TokenType.COMMA));

        // The closing brace is checked but not consumed, keeping it as the container's last token.
        expectToken(TokenType.RBRACE);

        return (TypeField[])fields.toArray(new TypeField[fields.size()]);
    }

    private TypeField parseField() {
        expectToken(TokenType.IDENTIFIER);
        String fieldName = currentToken.text;
        advance();

        int fieldFlags = 0;
        Asn1Tag fieldTag = null;

        final boolean[] isImplicit = new boolean[]{ false };
        final int implicitTag = parseTag(isImplicit); // Call first

        if (isToken(TokenType.SEQUENCE)) {
            fieldTag = parseSequenceContainer();
        } else if (isToken(TokenType.IDENTIFIER)) {
            String typeName = (String) currentToken.text;
            fieldTag = registry.lookup(typeName);
        } else if (isToken(TokenType.PRIMITIVE)) {
            fieldTag = PrimitiveTypes.create(currentToken.text);
        } else if (isToken(TokenType.SET) || isToken(TokenType.SET_OF)) {
            fieldTag = parseContainer();
        } else {
            TypeSyntaxException.expectedOneOf(lexer.getPosition(), currentToken,
                new TokenType[]{TokenType.IDENTIFIER, TokenType.SET,
                    TokenType.SET_OF});
        }

        // parseTagMode first advances past the field's type, then consumes OPTIONAL or DEFAULT if
        // present.
        fieldFlags = parseTagMode(fieldFlags);
        fieldTag = applyTagging(isImplicit[0], implicitTag, fieldTag);

        return new TypeField(fieldName, fieldTag, fieldFlags);
    }

    private int parseTag(boolean[] isImplicit) {
        // -1 stands for no tag; applyTagging then returns the type unchanged.
        int result = -1;
        // Tag classes follow ASN.1: UNIVERSAL 0, APPLICATION 1, context-specific 2 (no keyword),
        // PRIVATE 3.
        int tagType = 2; // Default

        if (isToken(TokenType.LBRACKET)) {
            advance();

            if (isToken(TokenType.PRIVATE)) {
                tagType = 3;
                advance();
            } else if (isToken(TokenType.APPLICATION)) {
                tagType = 1;
                advance();
            } else if (isToken(TokenType.UNIVERSAL)) {
                tagType = 0;
                advance();
            }

            expectToken(TokenType.NUMBER);
            String tagNumber = currentToken.text;

            advance();
            expectToken(TokenType.RBRACKET);
            advance();

            // For [APPLICATION 3], tagType 1 and number 3 are combined by TagUtil.combine into the
            // single int tag.
            result = TagUtil.combine(tagType, Integer.parseInt(tagNumber));

            // IMPLICIT sets the out flag; EXPLICIT, or no keyword, leaves it false so the tag is
            // applied explicitly. The boolean array carries this second result back to the caller.
            isImplicit[0] = isToken(TokenType.IMPLICIT);
            if (isImplicit[0]) {
                advance();
            }
            if (!isImplicit[0] && isToken(TokenType.EXPLICIT)) {
                advance();
            }
        }

        return result;
    }

    private Asn1Tag applyTagging(boolean isImplicit, int implicitTag,
        Asn1Tag valueTag) {
        if (implicitTag != -1) {
            valueTag = isImplicit ? valueTag.implicit(implicitTag)
                : valueTag.explicit(implicitTag);
        }
        return valueTag;
    }

    private int parseTagMode(int fieldFlags) {

        advance();

        /*
         * Anything else besides optional or default is a required tag
         */
        if (isToken(TokenType.OPTIONAL)) {
            // Flag bits: 2 marks OPTIONAL, 1 marks DEFAULT, and 0 means required; only the DEFAULT
            // keyword is consumed here, not a value after it.
            fieldFlags |= 2;
            advance();
        } else if (isToken(TokenType.DEFAULT)) {
            fieldFlags |= 1;
            advance();
        }

        return fieldFlags;
    }

    /**
     * Moves to the next token and fails if the input has run out, so callers never see a null
     * currentToken mid-definition.
     */
    private void advance() {
        if (!hasNextToken()) {
            throw new TypeSyntaxException(lexer.getPosition(),
                "Unexpected end of tokens.");
        }
    }

    private boolean hasNextToken() {
        // Replaces currentToken with the lexer's next token; a null token marks end of input.
        currentToken = lexer.nextToken();
        return currentToken != null;
    }

    private boolean isToken(TokenType expectedToken) {
        return currentToken != null && currentToken.type == expectedToken;
    }

    private void expectToken(TokenType expectedToken) {
        // Checks only the current token and never advances.
        if (!isToken(expectedToken)) {
            throw new TypeSyntaxException(lexer.getPosition(),
                "Expecting token: " + expectedToken.text + "  got token: "
                    + currentToken.type.text);
        }
    }
}
