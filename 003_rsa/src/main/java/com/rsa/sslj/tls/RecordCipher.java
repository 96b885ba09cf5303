/*
 * Record encryption contract, keyed by sequence number, for one plaintext buffer or a scattered
 * array of them.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

interface RecordCipher
{
    public void setSequence(int seq);

    public int encrypt(int seq, ByteBuffer plain, ByteBuffer encrypted);

    public int encryptScattered(int seq, ByteBuffer[] plain, int offset, int length, ByteBuffer output);

}
