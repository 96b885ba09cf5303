/*
 * Defines the ECDH_ECDSA_With_AES_128_CBC_SHA256 suite purely through the arguments handed to
 * CipherSuiteImple, plus a shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_ECDSA_With_AES_128_CBC_SHA256
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_AES_128_CBC_SHA256";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
  /**
   * Must follow JSSE_CIPHERSUITE_NAME, because that field is computed at class load and the
   * constructor reads it.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_AES_128_CBC_SHA256();
  
  public ECDH_ECDSA_With_AES_128_CBC_SHA256()
  {
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES128/CBC/NoPad", "SHA256", false, false, false, true);
  }
}
