/*
 * Declares one configure hook plus a shared default instance, picked by the running Java version
 * when the interface loads.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.engine.util.JavaEnvironment;

public interface EngineFactory {
   EngineFactory DEFAULT = JavaEnvironment.isJava15OrLater() ? new DefaultEngineFactory() : new AlgorithmRegistrar();

   void configure(JsseProvider settings, AlgorithmEntry entry, CryptoContext context);
}
