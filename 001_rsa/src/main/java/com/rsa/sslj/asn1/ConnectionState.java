package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.List;

public interface ConnectionState {

    void setClientAuth(boolean wantClientAuth, boolean needClientAuth);

    void configure(List cipherSuites, List protocolVersions, boolean sessionCreation);

    boolean isEstablished();

    SslSession getSession();

    void onStateChange(int newState, int status);

    boolean onData(int messageType, ByteBuffer data);

    void processAlerts(ByteBuffer data);
}
