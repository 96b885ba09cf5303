/*
 * Defines the ECDH_Anon_With_AES_128_CBC_SHA suite purely through the arguments handed to
 * CipherSuiteImple, plus a shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_Anon_With_AES_128_CBC_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_AES_128_CBC_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_anon_WITH_AES_128_CBC_SHA");
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_AES_128_CBC_SHA();
  
  public ECDH_Anon_With_AES_128_CBC_SHA()
  {
    // Follows the Anon pattern: null signature, second boolean true, third false.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", null, "AES128/CBC/NoPad", "SHA1", false, true, false, true);
  }
}
