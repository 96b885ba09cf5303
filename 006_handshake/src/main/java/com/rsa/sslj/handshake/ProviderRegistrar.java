package com.rsa.sslj.handshake;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.engine.util.FipsMode;

/**
 * Registers service descriptions with a provider.
 * {@link #INSTANCE} is the FIPS-aware registrar when a FIPS mode is on.
 */
public interface ProviderRegistrar {

    /**
     * Chosen once, when the interface is initialized; later changes to FipsMode do not swap the
     * registrar.
     */
    static ProviderRegistrar INSTANCE =
        (FipsMode.isFipsEnabled() || FipsMode.isFipsRequired())
            ? (ProviderRegistrar) new FipsAwareRegistrar()
            : (ProviderRegistrar) new ProviderEntryRegistrar();

    /**
     * Register a Provider entry.
     * @param p the provider to register with
     * @param provider the service description
     * @param providerObject the security provider passed to FIPS-compliant constructors
     */
    public void register(JsseProvider p, ServiceDescriptor provider, SecurityProvider providerObject);
}
