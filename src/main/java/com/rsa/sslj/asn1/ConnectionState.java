/*
 * Contract for per-connection handshake state: client-auth flags, starting a handshake, feeding in
 * records, alerts and SSLv2 client hellos, and reporting handshake status and the session.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.List;

public interface ConnectionState {

    void setAuthFlags(boolean wantClientAuth, boolean needClientAuth);

    void startHandshake(List protocolVersions, List cipherSuites, boolean sessionCreation);

    boolean isHandshaking();

    SslSession getActiveSession();

    void handleAlert(int level, int description);

    boolean processRecord(int messageType, ByteBuffer data);

    void processV2ClientHello(ByteBuffer data);
}
