/*
 * Reads ASN.1-style type definitions of the form Label ::= [tag] type from a StringBuffer and
 * registers each resulting type, labelled, in the given TypeRegistry. A recursive descent walks
 * Tokenizer output through the shared currentToken: parseDefinitions loops over definitions, and
 * each type form (brace block, primitive, named reference, or SEQUENCE OF/SET OF) has its own
 * method, which may recurse. Each parse method expects currentToken on its first token; most leave
 * it on their last token, parseTag leaves it on the type's first token, and parseComponent on the
 * token after the component. References are looked up in the same registry definitions are added
 * to.
 */
package com.rsa.sslj.asn1;

import java.util.ArrayList;
import java.util.List;

public final class TypeDefinitionParser {
    public static void parse(TypeRegistry registry, StringBuffer source) {
        new TypeDefinitionParser(registry, source).parseDefinitions();
    }

    private Tokenizer tokenizer;
    private Asn1Token currentToken;
    /**
     * The default is always replaced by the constructor's registry, which is both the lookup
     * source for references and the target of register.
     */
    private TypeRegistry typeDefinitions = TypeRegistry.DEFAULT;

    private TypeDefinitionParser(TypeRegistry types, StringBuffer source) {
        tokenizer = new Tokenizer(source);
        typeDefinitions = types;
    }

    private void parseDefinitions() {
        // advance returning false means the tokens ran out cleanly between definitions, which ends
        // parsing; running out inside a definition throws through requireToken instead.
        while (advance()) {
            if (isToken(Asn1Token.Keyword.IDENTIFIER))
                parseDefinition();
            else
                throw new LineParseException(tokenizer.getLineNumber(),
                        "Expected only type definitions.");
        }
    }

    private void parseDefinition() {
        expectToken(Asn1Token.Keyword.IDENTIFIER);
        String label = currentToken.value;

        requireToken();
        expectToken(Asn1Token.Keyword.ASSIGN);

        requireToken();

        AsnType referent = null;
        boolean[] implicit = new boolean[1];
        // The optional tag comes before the type, so it is read first and applied only after the
        // type has been built; with no tag this leaves currentToken untouched and returns -1.
        int tag = parseTag(implicit);
        if (isToken(Asn1Token.Keyword.CONTAINER))
            referent = parseSequence();
        else if (isToken(Asn1Token.Keyword.PRIMITIVE))
            referent = parsePrimitive();
        else if (isToken(Asn1Token.Keyword.IDENTIFIER))
            referent = parseTypeReference();
        else if (isToken(Asn1Token.Keyword.SEQUENCE_OF)
                || isToken(Asn1Token.Keyword.SET_OF))
            referent = parseContainer();

        if (referent == null) {
            LineParseException.throwExpectedOneOf(tokenizer.getLineNumber(),
                    currentToken,
                    new Asn1Token.Keyword[] { Asn1Token.Keyword.CONTAINER,
                            Asn1Token.Keyword.PRIMITIVE,
                            Asn1Token.Keyword.IDENTIFIER });
        }

        // Tagging is applied before the label, so the registered type carries both; for example
        // Foo ::= [2] IMPLICIT INTEGER registers INTEGER with the context-class tag number 2 as
        // its implicit tag under the label Foo.
        referent = applyTagging(implicit[0], tag, referent);
        AsnType def = referent.withLabel(label);
        typeDefinitions.register(def);
    }

    private AsnType parseContainer() {
        // The keyword text is passed to the factory, and a null result means the factory rejected
        // that name.
        String containerName = currentToken.value;
        AsnType componentType = null;

        requireToken();
        if (isToken(Asn1Token.Keyword.CONTAINER))
            componentType = parseSequence();
        else if (isToken(Asn1Token.Keyword.PRIMITIVE))
            componentType = parsePrimitive();
        else if (isToken(Asn1Token.Keyword.IDENTIFIER))
            componentType = parseTypeReference();
        else if (isToken(Asn1Token.Keyword.SEQUENCE_OF)
                || isToken(Asn1Token.Keyword.SET_OF))
            componentType = parseContainer();

        if (componentType == null)
            LineParseException.throwExpectedOneOf(tokenizer.getLineNumber(),
                    currentToken,
                    new Asn1Token.Keyword[] { Asn1Token.Keyword.CONTAINER,
                            Asn1Token.Keyword.PRIMITIVE,
                            Asn1Token.Keyword.IDENTIFIER });

        AsnType container = AsnTypeFactory.createCollection(containerName,
                componentType);
        if (container == null)
            throw new LineParseException(tokenizer.getLineNumber(),
                    "Invalid container: " + containerName);

        return container;
    }

    private AsnType parseSequence() {
        String containerName = currentToken.value;
        TypedIdentifier[] typeTable;

        requireToken();
        typeTable = parseComponentList();

        AsnType container = AsnTypeFactory.createConstructed(containerName,
                typeTable);
        if (container == null)
            throw new LineParseException(tokenizer.getLineNumber(),
                    "Invalid container: " + containerName);

        return container;
    }

    private AsnType parsePrimitive() {
        expectToken(Asn1Token.Keyword.PRIMITIVE);
        String primitiveName = currentToken.value;
        AsnType primitive = Asn1TypeRegistry.lookupType(primitiveName);

        if (primitive == null)
            throw new LineParseException(tokenizer.getLineNumber(),
                    "Invalid primitive: " + primitiveName);

        return primitive;
    }

    private AsnType parseTypeReference() {
        expectToken(Asn1Token.Keyword.IDENTIFIER);
        String type = currentToken.value;

        return typeDefinitions.getType(type);
    }

    private TypedIdentifier[] parseComponentList() {
        // At least one component is required: right after the opening brace an identifier must
        // follow, and components are read as long as a separator follows each one.
        List list = new ArrayList<>();

        expectToken(Asn1Token.Keyword.BEGIN_BLOCK);
        do {
            requireToken();
            list.add(parseComponent());
        } while (isToken(Asn1Token.Keyword.SEPARATOR));

        // parseComponent leaves currentToken on the token after the component, so here it is
        // either a separator, handled by the loop, or the closing brace.
        expectToken(Asn1Token.Keyword.END_BLOCK);

        return (TypedIdentifier[]) list
                .toArray(new TypedIdentifier[list.size()]);
    }

    private TypedIdentifier parseComponent() {
        expectToken(Asn1Token.Keyword.IDENTIFIER);
        String label = currentToken.value;
        int flags = 0;
        requireToken();

        AsnType referent = null;

        boolean[] implicit = new boolean[1];
        // A component may be tagged just like a definition, e.g. name [0] EXPLICIT Foo OPTIONAL,
        // where the tag applies to Foo and the flags are recorded beside it.
        int tag = parseTag(implicit);

        if (isToken(Asn1Token.Keyword.CONTAINER))
            referent = parseSequence();
        else if (isToken(Asn1Token.Keyword.IDENTIFIER)) {
            String name = currentToken.value;
            referent = typeDefinitions.getType(name);
        }
        else if (isToken(Asn1Token.Keyword.PRIMITIVE))
            referent = Asn1TypeRegistry.lookupType(currentToken.value);
        else if (isToken(Asn1Token.Keyword.SEQUENCE_OF)
                || isToken(Asn1Token.Keyword.SET_OF))
            referent = parseContainer();
        else
            LineParseException.throwExpectedOneOf(tokenizer.getLineNumber(),
                    currentToken,
                    new Asn1Token.Keyword[] { Asn1Token.Keyword.IDENTIFIER,
                            Asn1Token.Keyword.SEQUENCE_OF,
                            Asn1Token.Keyword.SET_OF });

        // parseFlags first steps past the type's last token, so afterwards currentToken rests on
        // whatever follows the component.
        flags = parseFlags(flags);

        referent = applyTagging(implicit[0], tag, referent);
        return new TypedIdentifier(label, referent, flags);
    }

    private int parseTag(boolean[] implicit) {
        // Tag classes: 0 universal, 1 application, 2 context, 3 private
        int tagtype = 2;
        int tag = -1;

        if (isToken(Asn1Token.Keyword.BEGIN_TAG)) {
            requireToken();
            if (isToken(Asn1Token.Keyword.PRIVATE)) {
                tagtype = 3;
                requireToken();
            }
            else if (isToken(Asn1Token.Keyword.APPLICATION)) {
                tagtype = 1;
                requireToken();
            }
            else if (isToken(Asn1Token.Keyword.UNIVERSAL)) {
                tagtype = 0;
                requireToken();
            }

            expectToken(Asn1Token.Keyword.NUMERIC);
            String numeric = currentToken.value;
            requireToken();
            expectToken(Asn1Token.Keyword.END_TAG);
            requireToken();
            tag = Asn1Codec.makeTag(tagtype, Integer.parseInt(numeric));
            // IMPLICIT sets the flag; EXPLICIT or no keyword both leave it false, so explicit
            // tagging is the default.
            implicit[0] = isToken(Asn1Token.Keyword.IMPLICIT);
            if (implicit[0])
                requireToken();

            if (!implicit[0]) {
                if (isToken(Asn1Token.Keyword.EXPLICIT))
                    requireToken();
            }
        }

        return tag;
    }

    private AsnType applyTagging(boolean implicit, int tag, AsnType type) {
        if (tag != -1) {
            if (implicit)
                type = type.withImplicitTag(tag);
            else
                type = type.withExplicitTag(tag);
        }

        return type;
    }

    private int parseFlags(int flags) {
        requireToken();

        // OPTIONAL sets bit value 2 and DEFAULT bit value 1; only one of the two is read, and
        // either keyword is consumed so the next token is ready for the caller.
        if (isToken(Asn1Token.Keyword.OPTIONAL)) {
            flags |= 2;
            requireToken();
        }
        else if (isToken(Asn1Token.Keyword.DEFAULT)) {
            flags |= 1;
            requireToken();
        }

        return flags;
    }

    private void requireToken() {
        // Used wherever the grammar needs another token, so a source that stops mid-definition
        // fails with the current line number.
        if (!advance())
            throw new LineParseException(tokenizer.getLineNumber(),
                    "Unexpected end of tokens.");
    }

    private boolean advance() {
        currentToken = tokenizer.nextToken();
        return currentToken != null;
    }

    private boolean isToken(Asn1Token.Keyword type) {
        return currentToken != null && currentToken.type == type;
    }

    private void expectToken(Asn1Token.Keyword type) {
        if (!isToken(type))
            throw new LineParseException(tokenizer.getLineNumber(),
                    "Expecting token: " + type.text + "  got token: "
                            + currentToken.type.text);
    }
}
