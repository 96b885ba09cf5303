/*
 * Record decryptor that copies all remaining input bytes unchanged into output and returns how
 * many were copied.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

final class PlainCopy extends AbstractRecordDecryptor {
    @Override
    int decryptSingle(int contentType, ByteBuffer input, ByteBuffer output) {
        int start = output.position();
        output.put(input);
        return output.position() - start;
    }
}
