/*
 * Builds, parses and checks a handshake Finished message whose body is a 12-byte verify value. The
 * sending side computes the value in the constructor from the session id and handshake hash. The
 * receiving side fills it with readFrom and then calls verify with the same inputs, which
 * recomputes the value and compares it. TLS 1.0 and later derive the value with a PRF; older
 * versions use nested MD5 and SHA-1 digests.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FinishedMessage extends BaseType {

    private static final int VERIFY_DATA_LENGTH = 12;
    private byte[] verifyData;
    private JsafeJCE jce;

    private static final byte CLIENT_FINISHED_LABEL_BYTES[] = LengthCodec
            .asciiBytes("client finished");
    private static final byte SERVER_FINISHED_LABEL_BYTES[] = LengthCodec
            .asciiBytes("server finished");

    FinishedMessage(JsafeJCE jce) {
        this.jce = jce;
    }

    FinishedMessage(boolean servermode, byte[] sessionId, byte[] handshakeHash,
            JsafeJCE jce, int encodingVersion, String prfAlgorithm) {

        this.jce = jce;
        ByteAccumulator acc = new ByteAccumulator(this.jce, prfAlgorithm);
        acc.update(sessionId);
        verifyData = computeVerifyData(servermode, acc, handshakeHash, this.jce,
                encodingVersion, prfAlgorithm);
        // The header length is the verify data length, so writeTo emits exactly this many body
        // bytes.
        setLength(verifyData.length);
    }

    @Override
    public int getUniversalTagNumber() {
        // handshake type: finished
        return 20;
    }

    public void readFrom(ByteBuffer buffer) {
        readHeader(buffer);
        // The body size comes from the header just read, not from the fixed 12-byte constant.
        verifyData = new byte[getLength()];
        buffer.get(verifyData, 0, verifyData.length);
        // The override only logs the received value when verbose debugging is on.
        setConstructed(true);
    }

    public void writeTo(ByteBuffer buffer) {
        writeHeader(buffer);
        buffer.put(verifyData, 0, verifyData.length);
    }

    byte[] getVerifyData() {
        return verifyData;
    }

    public boolean verify(boolean servermode, byte[] sessionId,
            byte[] handshakeHash, int protocolVersion, String prfAlgorithm) {

        ByteAccumulator acc = new ByteAccumulator(jce, prfAlgorithm);
        acc.update(sessionId);
        byte[] computedVerifyData = computeVerifyData(servermode, acc,
                handshakeHash, jce, protocolVersion, prfAlgorithm);

        // Both sides must pass the same session id, hash, version and PRF name, or the bytes
        // differ and this returns false.
        return Arrays.equals(computedVerifyData, verifyData);
    }

    private static byte[] computeVerifyData(boolean servermode,
            ByteAccumulator acc, byte[] handshakeHash, JsafeJCE jce,
            int protocolVersion, String prfAlgorithm) {

        byte[] finishedLabel;
        byte[] senderLabel;

        if (servermode) {
            finishedLabel = SERVER_FINISHED_LABEL_BYTES;
            senderLabel = new byte[] { 0x53, 0x52, 0x56, 0x52 };
        }
        else {
            finishedLabel = CLIENT_FINISHED_LABEL_BYTES;
            senderLabel = new byte[] { 0x43, 0x4C, 0x4E, 0x54 };
        }

        // Versions at or above TLS 1.0 pass the handshake hash, the role label and the accumulator
        // digest to the PRF and ask for 12 bytes.
        if (protocolVersion >= ProtocolVersion.TLS_1_0.getValue()) {
            return PrfFunction.compute(handshakeHash, finishedLabel,
                    acc.digest(), VERIFY_DATA_LENGTH, jce, protocolVersion,
                    prfAlgorithm);
        }
        else {
            // Older protocol: nested MD5/SHA-1 hashes with padding
            acc.update(senderLabel);
            acc.update(handshakeHash);

            acc.updateMd5(ByteAccumulator.MD5_PAD1);
            acc.updateSha1(ByteAccumulator.SHA1_PAD1);

            // The first pass hashes the sender label, the handshake hash and the inner pads; those
            // digests then feed a second pass with the handshake hash and the outer pads, and the
            // combined final digest is returned.
            byte sum1[] = acc.digestMd5();
            byte sum2[] = acc.digestSha1();
            acc.update(handshakeHash);
            acc.updateMd5(ByteAccumulator.MD5_PAD2);
            acc.updateSha1(ByteAccumulator.SHA1_PAD2);
            acc.updateMd5(sum1);
            acc.updateSha1(sum2);
            return acc.digest();
        }
    }

    @Override
    public void setConstructed(boolean received) {
        if (Debug.verbose) {
            Debug.println((received ? "***READ " : "***WRITE ") + "Finished");
            Debug.println("Verify Data", verifyData, true);
        }
    }
}
