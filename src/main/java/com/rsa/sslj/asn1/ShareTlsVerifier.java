/*
 * On share builds only, checks that the JsafeJCE provider's info marks it as the share crypto
 * library and that its version equals this build's, throwing SecurityException otherwise.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.BuildInfo;

public final class ShareTlsVerifier
{
  private static final JsafeJCE cryptoProvider = new JsafeJCE();
  
  private ShareTlsVerifier() {}
  
  private static void verifyShareCryptoInfo()
  {
    if (!cryptoProvider.getInfo().startsWith("Share for Java")) {
      throw new SecurityException("shareTLS requires shareCrypto.");
    }
  }
  
  private static void verifyVersionMatch()
  {
    // Versions must match exactly.
    if (cryptoProvider.getVersion() != BuildInfo.getVersion()) {
      throw new SecurityException("shareTLS and shareCrypto must be the same version.");
    }
  }
  
  public static void verifyShareTls()
    throws SecurityException
  {
    if (!BuildInfo.isShareBuild()) {
      return;
    }
    verifyShareCryptoInfo();
    verifyVersionMatch();
  }
}
