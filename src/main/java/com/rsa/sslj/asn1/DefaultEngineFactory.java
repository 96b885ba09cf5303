/*
 * Registers one algorithm entry on the provider: as a FipsProviderService when the entry needs the
 * FIPS constructor, otherwise through one shared AlgorithmRegistrar.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.JsseProvider;

public class DefaultEngineFactory implements EngineFactory {

    private static final AlgorithmRegistrar DELEGATE = new AlgorithmRegistrar();

    /**
     * @see EngineFactory#configure(com.rsa.jsse.JsseProvider, com.rsa.sslj.asn1.AlgorithmEntry, com.rsa.sslj.asn1.CryptoContext)
     */
    @Override
    public void configure(JsseProvider p, AlgorithmEntry s, CryptoContext sp) {
        if (s.needsFipsConstructor) {
            p.putService(new FipsProviderService(p, s, sp));
        } else {
            DELEGATE.configure(p, s, sp);
        }
    }

}
