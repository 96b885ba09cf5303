/*
 * Contract for a handshake extension: its type, reading and writing its bytes, and its sizes.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public interface TlsExtension {
    public static final int RSA_PUBLIC_EXPONENT = 65537; //2^^16 +1

    ExtensionType getType();

    void write(ByteBuffer buffer);

    int getEncodedSize();

    void read(byte[] data);

    byte[] getData();

    int getSize();
}
