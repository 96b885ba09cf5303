package com.rsa.sslj.handshake;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.ProviderServices;

public class FipsAwareRegistrar implements ProviderRegistrar {

    private static final ProviderEntryRegistrar DELEGATE = new ProviderEntryRegistrar();

    /**
     * @see ProviderRegistrar#register(com.rsa.jsse.JsseProvider, com.rsa.sslj.handshake.ServiceDescriptor, com.rsa.sslj.handshake.SecurityProvider)
     */
    @Override
    public void register(JsseProvider p, ServiceDescriptor s, SecurityProvider sp) {
        if (s.fipsRequired) {
            ProviderServices.putService(p, new FipsProviderService(p, s, sp));
        } else {
            DELEGATE.register(p, s, sp);
        }
    }

}
