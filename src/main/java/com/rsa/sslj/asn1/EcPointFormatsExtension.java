package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * This class encapsulates the Elliptic Curve point format extension used for
 * ClientHello and ServerHello messages. If it is present, the only valid value
 * is uncompressed points.
 */

public final class EcPointFormatsExtension implements TlsExtension {
    /**
     * write(), getData(), getSize() and getEncodedSize() all use this one array, so the reported
     * size is always its 6 bytes.
     */
    private static final byte[] extensionBytes =
        new byte[] { 0, 11, 0, 2, 1, 0 };
    

    public ExtensionType getType() {
        return ExtensionType.EC_POINT_FORMATS;
    }

    /**
     * Always true, whatever read() has seen.
     */
    public boolean isEmpty() {
        return true;
    }
    
    public void write(ByteBuffer bb) {
        bb.put(extensionBytes);
    }
    
    /**
     * Accepts the input as soon as any byte is zero, length bytes included. Empty input, or input
     * with no zero byte, raises AlertException(50).
     */
    public void read(byte[] bb) {
        // We only support uncompressed points, so the length is irrelevant
        for (byte i : bb) {
            if (i == 0)
                return;
        }
        // The format we believe to be mandatory was not found...
        throw new AlertException(50);
    }
       
    public byte[] getData() {
        return extensionBytes;
    }
    
    public int getSize() {
        return extensionBytes.length;
    }

    public int getEncodedSize() {
        return extensionBytes.length;
    }
}
