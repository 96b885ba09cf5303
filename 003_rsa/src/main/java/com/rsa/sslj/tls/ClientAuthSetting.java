/*
 * Stores the client authentication mode and accepts only 0, 1 or 2. Any other value raises an
 * SSLException and leaves the stored mode unchanged. isRequired and isRequested test for 2 and 1,
 * so mode 0 answers false to both.
 */
package com.rsa.sslj.tls;

import com.rsa.ssl.SSLException;

// client authentication mode: 0 = none, 1 = requested, 2 = required
public final class ClientAuthSetting {
    private int clientAuthMode = 0;

    public void setClientAuthMode(int clientAuthMode) throws SSLException {
	if ((clientAuthMode != 0) && (clientAuthMode !=
	1) && (clientAuthMode !=
	2)) {
	    throw new SSLException(("The value must be either SSLParams.CLIENT_AUTH_NONE," +
		" SSLParams.CLIENT_AUTH_REQUESTED or SSLParams.CLIENT_AUTH_REQUIRED, but the value" +
		" passed was<") + clientAuthMode + ">");
	} else {
	    this.clientAuthMode = clientAuthMode;
	}
    }

    public int getClientAuthMode() {
	return clientAuthMode;
    }

    boolean isRequired() {
	return clientAuthMode == 2;
    }

    boolean isRequested() {
	return clientAuthMode == 1;
    }
}
