/*
 * Fixed extension that reports the truncated HMAC type; it writes the same four-byte payload every
 * time and accepts only empty incoming data.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class EmptyExtension implements TlsExtension {

    private static final byte[] PAYLOAD = new byte[]{0x00, 0x04, 0x00, 0x00};

    public ExtensionType getType() {
        return ExtensionType.TRUNCATED_HMAC;
    }

    public void write(ByteBuffer buffer) {
        buffer.put(PAYLOAD);
    }

    public void read(byte[] data) {
        if (data.length != 0) {
            // 50: decode_error alert
            throw new AlertException(50);
        }
    }

    public byte[] getData() {
        // Returns the shared constant array itself, not a copy.
        return PAYLOAD;
    }

    public int getSize() {
        return PAYLOAD.length;
    }

    public int getEncodedSize() {
        return PAYLOAD.length;
    }
}
