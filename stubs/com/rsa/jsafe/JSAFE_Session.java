/*
 * Stand-in for a legacy JSAFE device session of Crypto-J (the maker's other product; no device can be
 * had here). It keeps the spec it was opened with.
 */
package com.rsa.jsafe;

public class JSAFE_Session {

    private final JSAFE_SessionSpec spec;

    public JSAFE_Session(JSAFE_SessionSpec spec) {
        this.spec = spec;
    }

    public JSAFE_SessionSpec getSessionSpec() {
        return spec;
    }

    /** No device is held, so there is nothing to close. */
    public void closeSession() {
    }
}
