/*
 * Builds, encodes, decodes and checks the Finished handshake message, whose body is verify data
 * derived from the handshake transcript and the master secret. The computing constructor and
 * verify both feed the transcript into a SignedDataBuffer and call computeVerifyData, which picks
 * the TLS PRF or the SSL 3.0 hash construction by version. verify then compares the recomputed
 * bytes with those the message holds, as filled in by decode.
 */
package com.rsa.sslj.engine;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FinishedMessage extends HandshakeMessage {

    private static final int    VERIFY_DATA_LENGTH = 12;
    private byte[] verifyData;
    private JsafeJCE jce;

    FinishedMessage(JsafeJCE jce) {
        this.jce = jce;
    }

    
    FinishedMessage(boolean server, byte[] handshakeMessages,
        byte[] masterSecret, JsafeJCE jce,
        int version, String providerName) {

        this.jce = jce;
        SignedDataBuffer signedData = 
            new SignedDataBuffer(this.jce, providerName);
        signedData.update(handshakeMessages);
        verifyData =
            computeVerifyData(server, signedData, masterSecret, this.jce,
                version, providerName);
        // The body length is the verify data length, 12 bytes under TLS, so writeLength emits the
        // right header.
        setLength(verifyData.length);
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.engine.HandshakeMessage#getDigestLength()
     */
    @Override
    public int getDigestLength() {
        return 20; // Length of sha1 return
    }

    public void decode(ByteBuffer in) {
        readLength(in);

        // Allocates exactly the length read by readLength; the buffer must hold that many bytes.
        verifyData = new byte[getLength()];
        in.get(verifyData, 0, verifyData.length);
        logMessage(true);
    }

    public void encode(ByteBuffer out) {
        writeLength(out);

        out.put(verifyData, 0, verifyData.length);
    }

    byte[] getVerifyData() {
        return verifyData;
    }

    public boolean verify(boolean server, byte[] handshakeMessages,
        byte[] masterSecret, int version, String providerName) {

        SignedDataBuffer signedData = 
            new SignedDataBuffer(jce, providerName);
        signedData.update(handshakeMessages);
        byte[] localDigest =
            computeVerifyData(server, signedData, masterSecret, jce,
                version, providerName);
        // Arrays.equals also returns false when the lengths differ, so a truncated peer value
        // never matches.
        return Arrays.equals(localDigest, verifyData);
    }

    private static byte[] computeVerifyData(final boolean server,
        SignedDataBuffer handshakeData, final byte[] masterSecret,
        JsafeJCE jce, int version, 
        String providerName) {

        final byte[] finishedLabel;
        final byte[] senderLabel;

        // Server and client use different labels, so the same transcript gives different verify
        // data for each side.
        if (server) {
            finishedLabel = "server finished".getBytes();
            senderLabel = new byte[] { 'S', 'R', 'V', 'R' };
        } else {
            finishedLabel = "client finished".getBytes();
            senderLabel = new byte[] { 'C', 'L', 'N', 'T' };
        }

        // TLS 1.0 and later: 12 bytes of PRF output over the master secret, the label and the
        // transcript hash.
        if (version >= ProtocolVersion.TLS10.value()) {
                return TlsPrf.prf(masterSecret, finishedLabel,
                    handshakeData.finish(), VERIFY_DATA_LENGTH, jce,
                    version, providerName);

        } else {

            // SSL 3.0 inner hashes cover transcript, sender label, master secret and pad1, for MD5
            // and SHA separately; the second round feeds master secret, pad2 and the inner
            // digests, as the SSL 3.0 Finished hash requires.
            handshakeData.update(senderLabel);
            handshakeData.update(masterSecret);
            handshakeData.updateMd5(SignedDataBuffer.MD5_PAD1);
            handshakeData.updateSha(SignedDataBuffer.SHA_PAD1);
            byte[] md5Digest = handshakeData.md5Digest();
            byte[] shaDigest = handshakeData.shaDigest();

            handshakeData.update(masterSecret);
            handshakeData.updateMd5(SignedDataBuffer.MD5_PAD2);
            handshakeData.updateSha(SignedDataBuffer.SHA_PAD2);
            handshakeData.updateMd5(md5Digest);
            handshakeData.updateSha(shaDigest);
            return handshakeData.finish();
        }
    }

    @Override
    public void logMessage(boolean read) {
        if (DebugLog.trace) {

            DebugLog.log((read ? "***READ " : "***WRITE ") +
                "Finished");
            DebugLog.logBytes("Verify Data", verifyData, true);
        } 
    }

}
