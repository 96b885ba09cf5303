/*
 * Supplies the bytes of a TLS signature_algorithms extension for sending and parses the list a
 * peer sends. The outgoing bytes come either from one of four fixed tables chosen by Suite B mode
 * or from an encoder over a caller-supplied algorithm array. getBytes and getLength hand these
 * bytes out whole, header included. parse stores the peer's decoded list for getPeerAlgorithms,
 * while write and getEncodedLength always throw, so callers must use getBytes.
 */
package com.rsa.sslj.tls;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;

public final class SignatureAlgorithmsExtension2
    implements TlsMessage 
{
    public SignatureAlgorithmsExtension2(SuiteBMode sm) {
    	// A mode that matches none of the four branches leaves encodedAlgorithms null, so getBytes
    	// returns null for it.
    	if (sm == SuiteBMode.NON_SUITEB_MODE)
    		encodedAlgorithms = NON_SUITEB_ALGORITHMS;
    	else if (sm == SuiteBMode.SUITEB_MODE)
    		encodedAlgorithms = SUITEB_128_ALGORITHMS;
    	else if (sm == SuiteBMode.SUITEB_MODE_128)
    		encodedAlgorithms = SUITEB_128_ALGORITHMS_ALT;
    	else if (sm == SuiteBMode.SUITEB_MODE_192)
    		encodedAlgorithms = SUITEB_192_ALGORITHMS;
    }

    public SignatureAlgorithmsExtension2() {
    	encodedAlgorithms = NON_SUITEB_ALGORITHMS;
    }

    public SignatureAlgorithmsExtension2(SignatureAndHashAlgorithm[] algs) {
        int length = algs.length;
        // The layout is two type bytes, two bytes for the length of the rest, two bytes for the
        // list length, then two bytes per algorithm; three algorithms give 12 bytes, written as 0,
        // the type value, 0, 8, 0, 6, followed by six id bytes.
        int encodedLength = 4 + 2 + 2 * length;
        ByteBuffer encodedBuffer = ByteBuffer.allocate(encodedLength);
        encodedBuffer.put((byte) 0);
        encodedBuffer.put((byte) getContentType().getIntValue());
        encodedBuffer.put((byte) ((encodedLength - 4) >> 8));
        encodedBuffer.put((byte) (encodedLength - 4));
        encodedBuffer.put((byte) ((encodedLength - 6) >> 8));
        encodedBuffer.put((byte) (encodedLength - 6));
        for (int i = 0; i < length; i++) {
            SignatureAndHashAlgorithm alg = algs[i];
            // Each entry puts the hash id first, then the signature id.
            encodedBuffer.put(alg.getHashId());
            encodedBuffer.put(alg.getSignatureId());
        }
        encodedAlgorithms = encodedBuffer.array();
    }

    public SignatureAndHashAlgorithm[] getPeerAlgorithms() {
        return peerAlgorithms;
    }

    public ExtensionType getContentType() {
        return ExtensionType.SIGNATURE_ALGORITHMS;
    }

    public void write(ByteBuffer out) {
        throw new HandshakeException("This should never be called on the server side"); 
    }

    public void parse(byte[] encoded) {
        int algs_length = encoded.length;
        // Empty or odd-length input is rejected with an alert before any parsing, since every
        // entry is two bytes.
        if(algs_length == 0 || algs_length % 2 != 0) {
            throw new AlertException(50);
        }
        // The decoder is given a start offset of 2 and the full array length.
        peerAlgorithms = SignatureAndHashAlgorithm.parseRange(encoded, 2, algs_length);
    }

    public byte[] getBytes() {
        return encodedAlgorithms;
    }

    public int getLength() {
    	return encodedAlgorithms.length;
    }

    public int getEncodedLength() {
        throw new HandshakeException("This should never be called on the server side"); 
    }

    private SignatureAndHashAlgorithm[] peerAlgorithms;
    private byte[] encodedAlgorithms = null;
    /**
     * Every table follows the same layout as the array constructor's output: extension type,
     * length of the rest, list length, then two-byte entries.
     */
    private static final byte[] NON_SUITEB_ALGORITHMS = new byte[] {0x00,0x0d,                // extension type
    																0x00,0x1a,                // length
    																0x00,0x18,                // data length
    																0x06,0x03,
    													            0x05,0x03,
    													            0x04,0x03,
    													            0x03,0x03,
    													            0x06,0x01,
    													            0x05,0x01,
    													            0x04,0x01,
    													            0x03,0x01,
    													            0x02,0x03,
    													            0x02,0x01,
    													            0x02,0x02,
    													            0x01,0x01
    													  };
    
    private static final byte[] SUITEB_128_ALGORITHMS = new byte[] {0x00,0x0d,        
													                0x00,0x06,
													                0x00,0x04,
													                0x05,0x03,
													                0x04,0x03
													};
    private static final byte[] SUITEB_128_ALGORITHMS_ALT = new byte[] {0x00,0x0d,        
	                												0x00,0x04,
	                												0x00,0x02,
	                												0x04,0x03
	                											};
    private static final byte[] SUITEB_192_ALGORITHMS = new byte[] {0x00,0x0d,        
													                0x00,0x04,
													                0x00,0x02,
													                0x05,0x03
													};
}
