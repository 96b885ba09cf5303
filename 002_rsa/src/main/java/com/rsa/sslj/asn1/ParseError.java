/*
 * An unchecked schema-parsing error whose message ends with the line number.
 */
package com.rsa.sslj.asn1;

public class ParseError extends SslRuntimeException {
    public ParseError(final int lineNumber, final String message) {
        super(message + " @ line " + lineNumber);
    }

    /**
     * Always throws. With two desired types the message reads like "Expected one of [A, B]  got C
     * @ line N".
     */
    static void throwUnexpectedTag(final int number, final AsnToken gotToken, final AsnToken.TokenType[] desiredTypes) {
        final StringBuffer message = new StringBuffer("Expected one of [");
        for (int index = 0; index < desiredTypes.length; index++) {
             message.append(desiredTypes[index].name);
            if (index<desiredTypes.length-1) {
                message.append(", ");
            }
        }
        message.append("]  got ");
        message.append(gotToken.type.name);
        throw new ParseError(number, message.toString());
    }
}
