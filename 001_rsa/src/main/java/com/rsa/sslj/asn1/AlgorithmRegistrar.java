package com.rsa.sslj.asn1;

public class AlgorithmRegistrar implements EngineFactory {
	@Override
	public void configure(com.rsa.jsse.ProviderMap map,
            AlgorithmEntry engineData, CryptoContext cryptoCxt) {
	    
	    map.put(engineData.serviceType + "." + engineData.algorithmName,
	            engineData.implementationClass.getName());
	    
        for (int i = 0; i < engineData.aliases.length; i++) {
            map.put("Alg.Alias." + engineData.serviceType + "."
                    + engineData.aliases[i], engineData.algorithmName);
        }
	}
}
