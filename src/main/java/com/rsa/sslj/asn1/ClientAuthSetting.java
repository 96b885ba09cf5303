/*
 * Stores the client-authentication setting as an int that may only be 0, 1 or 2, rejecting any
 * other value with an SSLException; the package-private checks test for 2 and 1.
 */
package com.rsa.sslj.asn1;

import com.rsa.ssl.SSLException;

public final class ClientAuthSetting {

	private int clientAuth = 0; // SSLParams.CLIENT_AUTH_NONE (0)

	public void setClientAuth(int clientAuth) throws SSLException {
		if (clientAuth != 0 && clientAuth != 1 && clientAuth != 2) // NONE | REQUESTED | REQUIRED
		{
			throw new SSLException("The value must be either SSLParams.CLIENT_AUTH_NONE, SSLParams.CLIENT_AUTH_REQUESTED or SSLParams.CLIENT_AUTH_REQUIRED, but the value passed was<" + clientAuth + ">");
		}
		this.clientAuth = clientAuth;
	}

	public int getClientAuth() {
		return this.clientAuth;
	}

	/**
	 * When the value is 0, both isRequired and isRequested return false.
	 */
	boolean isRequired() {
		return this.clientAuth == 2; // CLIENT_AUTH_REQUIRED
	}

	boolean isRequested() {
		return this.clientAuth == 1; // CLIENT_AUTH_REQUESTED
	}

}
