/*
 * Registers a service as plain provider properties: "type.algorithm" maps to the implementation
 * class name, and each alias gets an "Alg.Alias.type.alias" entry pointing at the algorithm; the
 * SecurityProvider argument goes unused.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.JsseProvider;

public class ProviderEntryRegistrar implements ProviderRegistrar {

    /**
     * @see ProviderRegistrar#register(com.rsa.jsse.JsseProvider, com.rsa.sslj.handshake.ServiceDescriptor, com.rsa.sslj.handshake.SecurityProvider)
     */
    @Override
    public void register(JsseProvider p, ServiceDescriptor s, SecurityProvider sp) {
        p.put(s.serviceType + '.' + s.algorithm, s.implClass.getName());
        for (int i=0;i<s.aliases.length;i++) {
            p.put("Alg.Alias." + s.serviceType + '.'+s.aliases[i], s.algorithm);
        }
    }
}
