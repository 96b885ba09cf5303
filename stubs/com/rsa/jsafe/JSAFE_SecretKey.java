/* Stand-in for the legacy JSAFE secret key of Crypto-J (the maker's other product): holds a PBE password. */
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey {

    char[] password;

    JSAFE_SecretKey() {
    }

    public void setPassword(char[] password, int offset, int length) {
        this.password = Arrays.copyOfRange(password, offset, offset + length);
    }
}
