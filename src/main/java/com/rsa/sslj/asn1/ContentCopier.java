package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Copies the input unchanged to the output.
 */
final class ContentCopier extends RecordEncryptor2 {
    
    @Override
    int encryptSingle(int contentType, ByteBuffer in, ByteBuffer out) {
        // Returns the bytes written, which equals in.remaining(); out must have that much room.
        int startPos = out.position();
        out.put(in);
        return out.position()-startPos;
    }
    
}
