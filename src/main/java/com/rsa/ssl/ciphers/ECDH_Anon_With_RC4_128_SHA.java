/*
 * Defines the ECDH_Anon_With_RC4_128_SHA suite by the arguments passed to CipherSuiteImple, and
 * exposes a shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_Anon_With_RC4_128_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_RC4_128_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_anon_WITH_RC4_128_SHA");
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_RC4_128_SHA();
  
  public ECDH_Anon_With_RC4_128_SHA()
  {
    // Unlike the ECDHE RC4 classes, its last boolean stays true; the remaining flags follow the
    // Anon pattern.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", null, "RC4", "SHA1", false, true, false, true);
  }
}
