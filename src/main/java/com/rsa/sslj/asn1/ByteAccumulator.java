/*
 * Feeds each chunk of input into an MD5 and a SHA1 digest, and into a third digest when an
 * algorithm name is given. It later yields either the third digest's hash, or the 16-byte MD5 hash
 * followed by the 20-byte SHA1 hash. The three digests are instance state shared by the update,
 * reset and digest methods; updateMd5 and updateSha1 feed only one digest each. Each finishing
 * call resets only the digests it reads.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 *  Runs MD5, SHA1 and an optional extra digest over handshake data.
 */
public class ByteAccumulator implements Cloneable {
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    private MessageDigest extraDigest;
    
    private static final byte IPAD_BYTE = 0x36;
    private static final byte OPAD_BYTE = 0x5C;
    
    /**
     * Built once in the static block: the PAD1 arrays hold only IPAD_BYTE and the PAD2 arrays hold
     * only OPAD_BYTE, with 48 bytes for MD5 and 40 bytes for SHA1.
     */
    static final byte[] MD5_PAD1 = new byte[48];
    static final byte[] SHA1_PAD1 = new byte[40];
    static final byte[] MD5_PAD2 = new byte[48];
    static final byte[] SHA1_PAD2 = new byte[40];
    
    static {
    	Arrays.fill(MD5_PAD1, IPAD_BYTE);
    	Arrays.fill(SHA1_PAD1, IPAD_BYTE);
    	Arrays.fill(MD5_PAD2, OPAD_BYTE);
    	Arrays.fill(SHA1_PAD2, OPAD_BYTE);
    }
    
    /**
     * All digests come from the given provider. A null extraAlgorithm leaves extraDigest null,
     * which the update, reset and digest methods check for. A missing algorithm becomes a
     * CodecException.
     */
    public ByteAccumulator(JsafeJCE jsafe, String extraAlgorithm) {
    	try {
			this.md5Digest = MessageDigest.getInstance("MD5", jsafe);
			this.sha1Digest = MessageDigest.getInstance("SHA1", jsafe);
			
			if (extraAlgorithm != null) {
				extraDigest = MessageDigest.getInstance(extraAlgorithm, jsafe);
			}
			
		} catch (NoSuchAlgorithmException e) {
			throw new CodecException("Unable to get digest algorithm during initialization.", e);
		}
    }
    
    public void update(byte[] data) {
        updateRange(data, 0, data.length);
    }

    public void updateByte(byte val) {
        update(new byte[] { val });
    }

    public void updateRange(byte[] data, int offset, int length) {
        md5Digest.update(data, offset, length);
        sha1Digest.update(data, offset, length);
        
        if (extraDigest != null) {
        	extraDigest.update(data, offset, length);
        }
    }

    public void updateBuffer(ByteBuffer data) {
        // Reads straight from the backing array, starting at arrayOffset plus position, for the
        // remaining bytes, so the buffer must be array-backed; its position is left where it was.
        updateRange(data.array(), data.arrayOffset() + data.position(), data.remaining());
    }
        
    public void updateMd5(byte[] data) {
        md5Digest.update(data);
    }

    public void updateSha1(byte[] data) {
        sha1Digest.update(data);
    }
    
    /**
     * Package-private method returning the extra digest if one was set, else the combined MD5/SHA1 digest
     */
    byte[] digest() {
    	// With an extra digest, only that digest is finished and reset here; MD5 and SHA1 keep
    	// their running state.
    	if (extraDigest == null) {
    		return combineDigests(md5Digest, sha1Digest);
    	} else {
    		return digestSingle(extraDigest);
    	}
    }

    static byte[] digestSingle(MessageDigest single) {
        return single.digest();
    }

    static byte[] combineDigests(MessageDigest md5, MessageDigest sha1) {
        // 16 bytes of MD5 followed by 20 bytes of SHA1
        byte[] data = new byte[36];
        try {
            // MD5 fills bytes 0 to 15 and SHA1 fills bytes 16 to 35; each digest call also resets
            // that digest.
            md5.digest(data, 0, 16);
            sha1.digest(data, 16, 20);
        } catch (DigestException e) {
            throw new AlertException("A crypto error occurred while collecting the handshake digests: ", 
            		e, 80);
        }
        return data;
    }


    /**
     * Resets all digests
     */
    public void reset() {
        md5Digest.reset();
        sha1Digest.reset();
        
        if (extraDigest != null) {
        	extraDigest.reset();
        }
    }

    /**
     * Package-private method to be used when needing individual MD5 digest
     */
    byte[] digestMd5() {
        return md5Digest.digest();
    }
    
    /**
     * Package-private method to be used when needing individual SHA1 digest
     */
    byte[] digestSha1() {
        return sha1Digest.digest();
    }
}
