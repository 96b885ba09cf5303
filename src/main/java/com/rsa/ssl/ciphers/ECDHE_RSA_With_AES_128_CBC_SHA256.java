/*
 * Defines the ECDHE_RSA_With_AES_128_CBC_SHA256 suite through constructor arguments alone, plus a
 * shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDHE_RSA_With_AES_128_CBC_SHA256
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_AES_128_CBC_SHA256";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDHE_RSA_WITH_AES_128_CBC_SHA256");
  /**
   * Declared after JSSE_CIPHERSUITE_NAME on purpose: static fields initialize top to bottom, and
   * the constructor reads that field.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_AES_128_CBC_SHA256();
  
  public ECDHE_RSA_With_AES_128_CBC_SHA256()
  {
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES128/CBC/NoPad", "SHA256", false, false, true, true);
  }
}
