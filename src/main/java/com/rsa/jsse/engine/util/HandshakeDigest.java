/*
 * Collects handshake bytes in a growing buffer; digest returns everything appended since the last
 * reset without discarding it.
 */
package com.rsa.jsse.engine.util;

import java.nio.ByteBuffer;

public class HandshakeDigest {

    private final static int INITIAL_CAPACITY = 5000;
    
    private ByteBuffer buffer;

    public HandshakeDigest(){
        buffer = ByteBuffer.allocate(INITIAL_CAPACITY);    
    }

    public void update(ByteBuffer bb) {
        // Capacity doubles until the written and incoming bytes fit; e.g. 4000 written plus 3000
        // incoming in 5000 gives 10000.
        if (bb.remaining() > buffer.remaining()) {
            int requiredCapacity = bb.remaining() + buffer.position();
            int newCapacity = buffer.capacity() * 2;
            while (newCapacity < requiredCapacity) {
                newCapacity = newCapacity * 2;
            }
            
            ByteBuffer bbNew = ByteBuffer.allocate(newCapacity); 
            // Flipping copies only the bytes written so far.
            buffer.flip();
            bbNew.put(buffer);
            buffer = bbNew;
        }

        buffer.put(bb);
    }
    
    public byte[] digest() {
        buffer.flip();
        byte[] result = new byte[buffer.limit()];
        // The read leaves position at the data's end, so appends continue after it.
        buffer.get(result);
        //Restore limit so more can be appended later.
        buffer.limit(buffer.capacity());
        return result;
    }
    
    public void reset() {
        buffer.clear();
    }
}
