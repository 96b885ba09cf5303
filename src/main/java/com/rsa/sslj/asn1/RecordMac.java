package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.SslUtil;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * This class handles MAC computation for SSL records.
 */
final class RecordMac implements MacFunction {
    /** The protocol version used by this SSL instance. */
    private final ProtocolVersion protocolVersion;

    /** The JCE hmac object used for computing the MAC. */
    private final Mac hmac;

    /** The expected MAC size. */
    private final int macSize;
    
    /** Buffer to temporarily store fully computed MACs. */
    private final byte[] macBuffer;
    
    /** The current record sequence number. */
    private long sequenceNumber;
    
    /** The sequence number in encoded form. */
    private final byte[] sequenceBytes = new byte[8];

    /**
     * Construct a RecordMac object.
     * 
     * @param suite
     *            the cipher suite to use for this instance.
     * @param key
     *            the SecretKey to use for encoding MACs.
     * @param provider
     *            the provider which implements MAC.
     * @param protocolVersion
     *            the protocol version used by this SSL instance.
     * @param truncatedHmac
     *            should we use truncated HMAC?
     * @throws GeneralSecurityException
     *             if the specified algorithm is not provided.
     */
    RecordMac(CipherSuite3 suite,
              SecretKey key,
              Provider provider,
              ProtocolVersion protocolVersion,
              boolean truncatedHmac) throws GeneralSecurityException {

        this.protocolVersion = protocolVersion;
        
        String algorithm = suite.getHmacName();
        
        /*
         * Special case for MD5 and SHA in SSL mode, which modify HMAC as per
         * SSL spec.
         */
        int i = algorithm.indexOf("Hmac"); 
        if (this.protocolVersion == ProtocolVersion.SSL3 && i >= 0) {
            algorithm = "SslMac" + algorithm.substring(i + "Hmac".length());
        }

        hmac = Mac.getInstance(algorithm, provider);
        hmac.init(key);
        
        int length = hmac.getMacLength();
        this.macBuffer = new byte[length];
        
        this.macSize = truncatedHmac &&
           this.protocolVersion != ProtocolVersion.SSL3 ? 10 : length;
        this.sequenceNumber = 0;
        
        if (Debug.verbose) {
            Debug.println("***Created and initialized Mac");
            Debug.println("MacAlg: " + algorithm);
            Debug.println("Mac length used: " + this.macSize); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#getMacLength()
     */
    public int getMacLength() {
        return macSize;
    }

    public int getBlockSize() {
        return hmac.getMacLength() > 32 ? 128 : 64;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#updateHeader(int, int)
     */
    public void updateHeader(int contentType, int length) {
        hmac.reset();

        /* Update with sequence number. */
        ByteUtil.writeLong(sequenceNumber++, sequenceBytes, 0);
        hmac.update(sequenceBytes);

        /* Update with content type. */
        hmac.update((byte)contentType);

        /* Update with version number (not for SSL3). */
        if (this.protocolVersion != ProtocolVersion.SSL3) {
            int protocolCode = this.protocolVersion.getCode();
            hmac.update((byte)(protocolCode >>> 8));
            hmac.update((byte)protocolCode);
        }
        
        /* Update with length. */
        hmac.update((byte)(length >>> 8));
        hmac.update((byte)length);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#update(java.nio.ByteBuffer)
     */
    public void update(ByteBuffer content) {
        int copy = content.remaining();
        hmac.update(content.array(), content.arrayOffset() + content.position(),
            copy);
        content.position(content.position() + copy);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#update(byte[], int, int)
     */
    public void update(byte[] content, int offset, int length) {
        hmac.update(content, offset, length);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#writeMac(java.nio.ByteBuffer)
     */
    public void writeMac(ByteBuffer record) {
        if (record.remaining() < this.macSize) {
            throw new BufferOverflowException();
        }
        
        writeMacTo(record.array(), record.arrayOffset() + record.position());
        record.position(record.position() + this.macSize);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#writeMacTo(byte[], int)
     */
    public void writeMacTo(byte[] target, int offset) {
        /*
         * If we need a truncated MAC, we compute the entire result in an
         * intermediate buffer and then copy the result into the destination.
         */
        byte[] out = this.macSize < this.macBuffer.length ? this.macBuffer : target;
        int outOff = this.macSize < this.macBuffer.length ? 0 : offset;
        
        try {
            hmac.doFinal(out, outOff);
        }
        catch (ShortBufferException e) {
            throw new BufferOverflowException();
        }
        
        if (this.macSize < this.macBuffer.length) {
            try {
                System.arraycopy(this.macBuffer, 0, target, offset, this.macSize);
            }
            catch (IndexOutOfBoundsException e) {
                throw new BufferOverflowException();
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#readMac(java.nio.ByteBuffer)
     */
    public void readMac(ByteBuffer record) {
        if (record.remaining() < this.macSize) {
            throw new BufferUnderflowException();
        }
        
        verifyMac(record.array(), record.arrayOffset() + record.position());
        record.position(record.position() + this.macSize);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.sslj.asn1.MacFunction#verifyMac(byte[], int)
     */
    public void verifyMac(byte[] record, int offset) {

        try {
            hmac.doFinal(this.macBuffer, 0);
        }
        catch (ShortBufferException e) {
            throw new CodecException(e);
        }

        if (!SslUtil.rangeEquals(record, offset, this.macSize,
            this.macBuffer, 0, this.macSize)) {
            throw new AlertException("MAC data does not match.",
                20);
        }
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.MacFunction#computeRecordMac(int, java.nio.ByteBuffer)
     */
    public void computeRecordMac(int type, ByteBuffer fragment) {
        int length = fragment.remaining() - this.macSize;
        if (length < 0) {
            throw new AlertException("TLSCiphertext fragment smaller than MAC size.",
                20);
        }
        
        updateHeader(type, length);
        byte[] source = fragment.array();
        int offset = fragment.arrayOffset() + fragment.position();
        update(source, offset, length);
        verifyMac(source, offset + length);
    }
}
