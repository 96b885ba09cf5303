/*
 * Builds and parses the TLS renegotiation_info extension. The array constructor copies the given
 * field and encodes the whole extension once; getData, getSize, getEncodedSize and write all use
 * that encoding, while read parses only the extension body into renegotiatedConnection.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class RenegotiationInfoExtension implements TlsExtension {

    byte[] renegotiatedConnection, encoded;

    public RenegotiationInfoExtension() {
    }

    /**
     * Create a renegotiation_info extension with the given
     * renegotiated_connection field.
     * 
     * @param renegotiatedConnection
     *            may be empty, must be non-null.
     */
    public RenegotiationInfoExtension(byte[] renegotiatedConnection) {
        if (renegotiatedConnection == null) {
            throw new IllegalArgumentException("renegotiatedConnection is null");
        }
        this.renegotiatedConnection = renegotiatedConnection.clone();
        // Layout: two-byte type, two-byte extension length, one length byte, then the field; for a
        // 12-byte field that is 2 + 2 + 1 + 12 = 17 bytes with an extension length of 13.
        ByteBuffer bb = ByteBuffer.allocate(5 + renegotiatedConnection.length);
        LengthCodec
                .writeUint16(bb, this.getType().getIntValue());
        LengthCodec.writeUint16(bb, 1 + renegotiatedConnection.length);
        bb.put((byte) renegotiatedConnection.length);
        bb.put(renegotiatedConnection);
        this.encoded = bb.array();
    }

    /**
     * Includes the four-byte type and length header, not just the body.
     */
    public int getSize() {
        return encoded.length;
    }

    public byte[] getData() {
        return encoded;
    }

    public byte[] getRenegotiatedConnection() {
        return renegotiatedConnection;
    }

    public ExtensionType getType() {
        return ExtensionType.RENEGOTIATION_INFO;
    }

    public int getEncodedSize() {
        return encoded.length;
    }

    public void read(byte[] buf) {
        if (buf.length < 1) {
            // Just an extension of length 0 without even space for the
            // length field
            // 47: illegal_parameter alert
            throw new AlertException(
                    "Received empty renegotiation_info extension",
                    47);
        }

        // The body is one length byte followed by that many bytes; for {3, a, b, c} len is 3 and
        // the field is a, b, c, while a length byte larger than the bytes after it is rejected
        // with alert 47.
        int len = buf[0] & 0xFF;
        if (len > buf.length - 1) {
            throw new AlertException(
                    "Received renegotiation_info extension with invalid encoding",
                    47);
        }
        renegotiatedConnection = new byte[len];
        System.arraycopy(buf, 1, renegotiatedConnection, 0, len);
    }

    public void write(ByteBuffer bb) {
        bb.put(encoded);
    }

}
