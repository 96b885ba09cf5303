package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

// record layer callbacks
public interface RecordHandler {
    /**
     * Both state changes take the pending suite together with its MAC secret, implicit IV and
     * cipher key. changeWriteState applies to the write side, and changeReadState to the read
     * side.
     */
    void changeWriteState(CipherSuite2 pendingCipherSuite, SecretKey macSecret,
        byte[] implicitIV, SecretKey key, boolean readerForPendingWritePermitted);

    void changeReadState(CipherSuite2 pendingCipherSuite, SecretKey macSecret,
        byte[] implicitIV, SecretKey key, boolean readerForPendingWritePermitted);

    void onHandshake(ProtocolVersion protocolVersion);

    /**
     * Report a decoded Alert message to the callback.
     *
     * @param alertDescription the alert description
     */
    void onAlert(int alertDescription);

    void onData(int type, ByteBuffer data);

    void onSequence(int phase, int version);

    void runTask(Runnable task);
} // interface RecordHandler
