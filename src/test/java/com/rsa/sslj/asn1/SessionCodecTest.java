/*
 * Checks the error type a SessionCache reports to its external SSLSessionCache when stored session
 * bytes cannot be turned back into a session. The anonymous cache keeps bytes in a map and records
 * each onError type. Every check reads through a fresh SessionCache, so the lookup reaches the
 * external store.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.SSLSessionCache.ErrorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The errors an external session cache is told of when a stored session cannot be resumed. */
class SessionCodecTest {

  private static final byte[] ID = { 1, 2, 3, 4 };
  private final Map<String, byte[]> store = new HashMap<>();
  private final List<ErrorType> errors = new ArrayList<>();
  private final SSLSessionCache external = new SSLSessionCache() {
    public void putSession(byte[] id, byte[] der) {
      // Keys are Arrays.toString of the id because a byte array's own equals and hashCode go by
      // identity, so a copy of the id would not find the entry.
      store.put(Arrays.toString(id), der);
    }

    public byte[] getSession(byte[] id) {
      return store.get(Arrays.toString(id));
    }

    public void removeSession(byte[] id) {
      store.remove(Arrays.toString(id));
    }

    public void onError(byte[] id, ErrorType type, String message) {
      errors.add(type);
    }
  };

  private SessionCache cache(int contextId) {
    SessionCache cache = new SessionCache(CryptoContext.create());
    cache.configureExternalCache(new byte[] { (byte) contextId }, external);
    return cache;
  }

  private void assertRejected(byte[] stored, ErrorType expected) {
    store.put(Arrays.toString(ID), stored);
    assertNull(cache(7).getSession(ID));
    assertEquals(List.of(expected), errors);
  }

  @Test
  void unsupportedVersion() {
    // 0x30 opens a DER SEQUENCE of length 3 holding one INTEGER of length 1 with value 2.
    assertRejected(new byte[] { 0x30, 3, 2, 1, 2 }, ErrorType.DER_UNSUPPORTED_VERSION); // a version 2 layout
  }

  @Test
  void bytesThatDoNotDecode() {
    assertRejected(new byte[] { 1, 2, 3 }, ErrorType.DER_DECODING_ERROR);
  }

  @Test
  void sessionOfAnotherContext() {
    SslSession s = SslSession.createWithId(ProtocolVersion.TLS_V1_2.getCode(), CipherSuite3.NULL_SUITE, ID, null, -1);
    s.setMasterSecret(new byte[48]);
    // A cache with context id 8 writes the encoded session to the store; reading it back under
    // context id 7 must be refused.
    cache(8).addSession(s);
    assertRejected(store.get(Arrays.toString(ID)), ErrorType.INVALID_CONTEXT_ID);
  }
}
