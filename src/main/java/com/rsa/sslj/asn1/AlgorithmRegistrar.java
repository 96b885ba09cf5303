/*
 * Registers one engine entry in the provider map: the "type.algorithm" key maps to the
 * implementation class name, and each alias maps back to the algorithm under an "Alg.Alias." key.
 */
package com.rsa.sslj.asn1;

public class AlgorithmRegistrar implements EngineFactory {
	@Override
	public void configure(com.rsa.jsse.JsseProvider map,
            AlgorithmEntry engineData, CryptoContext cryptoCxt) {
	    
	    map.put(engineData.type + "." + engineData.algorithm,
	            engineData.implClass.getName());
	    
        for (int i = 0; i < engineData.aliases.length; i++) {
            map.put("Alg.Alias." + engineData.type + "."
                    + engineData.aliases[i], engineData.algorithm);
        }
	}
}
