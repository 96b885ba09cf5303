/*
 * Stand-in for the legacy JSAFE FIPS 140 context of Crypto-J (the maker's other product; no FIPS 140
 * validated module is available here). It keeps the mode and role it is given.
 */
package com.rsa.jsafe;

public final class FIPS140Context {

    private final int mode;
    private final int role;

    FIPS140Context(int mode, int role) {
        this.mode = mode;
        this.role = role;
    }

    public FIPS140Context setMode(int mode) throws JSAFE_InvalidUseException {
        if (mode < 0 || mode > 4) {
            throw new JSAFE_InvalidUseException("Invalid FIPS 140 mode: " + mode);
        }
        return new FIPS140Context(mode, role);
    }

    public FIPS140Context setRole(int role) throws JSAFE_InvalidUseException {
        if (role < 0 || role > 1) {
            throw new JSAFE_InvalidUseException("Invalid FIPS 140 role: " + role);
        }
        return new FIPS140Context(mode, role);
    }
}
