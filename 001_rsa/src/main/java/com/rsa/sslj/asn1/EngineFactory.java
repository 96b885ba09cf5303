package com.rsa.sslj.asn1;

import com.rsa.jsse.EngineSettings;
import com.rsa.jsse.engine.util.Platform;

public interface EngineFactory {
   EngineFactory DEFAULT = Platform.isSupported() ? new DefaultEngineFactory() : new AlgorithmRegistrar();

   void configure(EngineSettings settings, AlgorithmEntry entry, CryptoContext context);
}
