package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class ExtendedRandomExtension implements TlsExtension {
    byte[] encoded;
    byte[] data;
    
    public ExtendedRandomExtension() {
    }
    
    /**
     * The argument is cloned, so later changes by the caller do not reach data. Example: 32 bytes
     * of input give a 38-byte encoding whose middle fields read 34 and 32.
     */
    public ExtendedRandomExtension(byte[] extended) {
        if (extended == null)
            throw new IllegalArgumentException("Extended random object is null");
        
        data = extended.clone();
        
        int dataLength = extended.length;
        // Six header bytes: the type, the outer length and the inner length, each two bytes.
        ByteBuffer buffer = ByteBuffer.allocate(6 + dataLength);
        LengthCodec.writeUint16(buffer, getType().getIntValue());
        // we make a list of byte arrays, so we have to add the size of the
        // second element, which is the length of the data plus its 2 length bytes
        LengthCodec.writeUint16(buffer, dataLength + 2);
        LengthCodec.writeUint16(buffer, dataLength);
        buffer.put(extended);
        encoded = buffer.array();
    }

    public int getSize() {
        return encoded.length;
    }
    
    @Override
    public byte[] getData() {
        return encoded;
    }
    
    public byte[] getExtensionData() {
        return data;
    }

    public ExtensionType getType() {
        return ExtensionType.EXTENSION_40;
    }

    public int getEncodedSize() {
        return encoded.length;
    }

    /**
     * Drops the leading two-byte length and keeps the rest. Input shorter than 2 bytes gives a
     * negative array size and throws. encoded is left unchanged.
     */
    public void read(byte[] data) {
        this.data = new byte[data.length - 2];
        
        System.arraycopy(data, 2, this.data, 0, data.length - 2);
    }

    public void write(ByteBuffer bb) {
        bb.put(encoded);        
    }

}
