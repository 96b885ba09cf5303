/*
 * Contract for values that decode from a ByteBuffer and expose their bytes, length and encoding
 * spec.
 */
package com.rsa.sslj.engine;

import java.nio.ByteBuffer;

public interface Encodable {

    int PUBLIC_EXPONENT = 65537;

    EncodingSpec getSpec();

    void decodeFrom(ByteBuffer in);

    int getLength();

    void setData(byte[] data);

    byte[] getBytes();

    int getSize();
}
