package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Implements an AsnEventSink that writes encoded data to a channel.
 */
public final class ChannelSink extends AsnEventSink {
    
    /**
     * The channel to which data should be written.
     */
    private WritableByteChannel channel;
    
    /**
     * The current nesting level within records beginning a nested record
     * adds one to the value while ending a record reduces it by one.
     */
    private int depth = 0;
    
    /**
     * Creates an ASN.1 data sink that encodes data to an underlying
     * channel.
     * 
     * @param channel The channel to which data will be sent.
     */
    ChannelSink(WritableByteChannel channel) {
        
        if (channel == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }
        
        this.channel = channel;
    }
    
    /**
     * Creates an ASN.1 data sink that encodes data directly to an output stream.
     * 
     * @param stream The output stream to which data is written.
     */
    ChannelSink(OutputStream stream) {
        this(Channels.newChannel(stream));
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#onBlock(int, int)
     */
    @Override
    public void beginPrimitive(int length, int offset) {
        /* Nothing to do here. */
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#writeBuffer(java.nio.ByteBuffer)
     */
    @Override
    public void updatePrimitiveContent(ByteBuffer source) {
        try {
            /* Write the data to the channel. */
            channel.write(source);
        }
        catch (IOException e) {
            throw new CodecException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#flushIfIdle()
     */
    @Override
    public void endPrimitive() {
        /* The channel may only be released when no record is
         * being written.
         */
        
        if (depth == 0) {
            /* We can release the output channel. */
            closeChannel();
        }
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#writeRecord(int, java.nio.ByteBuffer)
     */
    @Override
    public void primitive(int tag, ByteBuffer value) {
        updatePrimitiveContent(value);
        if (depth == 0) {
            /* Close the output stream. */
            closeChannel();
        }
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#beginRecord(int, long)
     */
    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        depth++;
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnEventSink#endRecord()
     */
    @Override
    public void endConstructed() {
        if (--depth == 0) {
            /* Close the output stream. */
            closeChannel();
        }
    }
    
    /* Closes the encoding stream or throws a CodecException if
     * a problem occurs.
     */
    private void closeChannel() {
        try {
            channel.close();
        }
        catch (IOException e) {
            throw new CodecException(e);
        }
    }
}
