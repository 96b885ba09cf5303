package com.rsa.sslj.asn1;

import java.nio.channels.WritableByteChannel;

/**
 * Describes an output target for encoding ASN.1 data.  A target
 * contains an {@link TlvWriter} or an {@link WritableByteChannel}
 * which describes where the encoded content should be written.
 */
public final class WriteTarget {
    
    /**
     * The optional stream to which data is written.
     */
    private TlvWriter stream;
    
    /**
     * The optional channel to which data is written.
     */
    private WritableByteChannel channel;
    
    /**
     * Constructs a WriteTarget using an TlvWriter.
     * 
     * @param stream The TlvWriter to use for output.
     */
    public WriteTarget(TlvWriter stream) {
        this(stream, null);
    }
    
    /**
     * Constructs a WriteTarget using a WritableByteChannel.
     * 
     * @param channel The channel to use for output.
     */
    public WriteTarget(WritableByteChannel channel) {
        this(null, channel);
    }
    
    /**
     * Constructs a WriteTarget that could use either an
     * TlvWriter or WritableByteChannel to describe the writing
     * target.
     * 
     * @param stream The stream to use or <code>null</code>.
     * @param channel The channel to use or <code>null</code>.
     */
    public WriteTarget(TlvWriter stream, WritableByteChannel channel) {
        // Either or both may be null, and nothing here requires exactly one of them to be set.
        // Callers must check which getter returns non-null.
        this.stream = stream;
        this.channel = channel;
    }
    
    /**
     * Gets the TlvWriter for this target.
     * 
     * @return the stream or null.
     */
    public TlvWriter getStream() {
        // Null when the target was built around a channel only.
        return stream;
    }
    
    /**
     * Gets the WritableByteChannel associated with this target.
     * 
     * @return the channel or null.
     */
    public WritableByteChannel getChannel() {
        // Null when the target was built around a TlvWriter only.
        return channel;
    }
}
