/*
 * Stand-in for com.rsa.jcp.OCSPWithRespondersParameters (the maker's JCP library, not available here):
 * OCSP settings naming the responders to ask.
 */
package com.rsa.jcp;

import java.util.ArrayList;
import java.util.List;

public class OCSPWithRespondersParameters extends OCSPParameters {

    private final List<OCSPResponderConfig> responders;

    public OCSPWithRespondersParameters(List<OCSPResponderConfig> responders) {
        this.responders = new ArrayList<OCSPResponderConfig>(responders);
    }

    public List<OCSPResponderConfig> getResponders() {
        return responders;
    }
}
