/*
 * Defines the ECDHE_ECDSA_With_AES_128_CBC_SHA256 suite entirely by the arguments it passes to
 * CipherSuiteImple, and exposes a shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDHE_ECDSA_With_AES_128_CBC_SHA256
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_128_CBC_SHA256";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
  /**
   * Must stay below JSSE_CIPHERSUITE_NAME, which is computed when the class loads; placed above
   * it, the constructor would read that field as null.
   */
  public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_128_CBC_SHA256();
  
  public ECDHE_ECDSA_With_AES_128_CBC_SHA256()
  {
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES128/CBC/NoPad", "SHA256", false, false, true, true);
  }
}
