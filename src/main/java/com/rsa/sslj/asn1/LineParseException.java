/*
 * Codec exception whose message names the line where parsing stopped, with a helper that builds
 * and throws an "expected one of" message.
 */
package com.rsa.sslj.asn1;

public class LineParseException extends CodecException {

    public LineParseException(int line, String message) {
        super(message + " @ line " + line);
    }

    static void throwExpectedOneOf(
        int lineNumber,
        Asn1Token token,
        Asn1Token.Keyword[] keywords) {

        // With keywords whose texts are A and B and a token whose type text is X, the message is
        // "Expected one of [A, B]  got X"; no comma follows the last keyword.
        StringBuffer sb = new StringBuffer("Expected one of [");

        for (int i = 0; i < keywords.length; i++) {
            sb.append(keywords[i].text);

            if (i < keywords.length - 1) {
                sb.append(", ");
            }
        }

        sb.append("]  got ");
        sb.append(token.type.text);

        throw new LineParseException(lineNumber, sb.toString());
    }

}
