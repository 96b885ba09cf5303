/*
 * Maps a key size in bits, given as a decimal string, to a code: 512, 1024, 2048 and 4096 give 1
 * to 4.
 */
package com.rsa.sslj.asn1;

public final class KeySizeCode {

    private final int code;

    private KeySizeCode(final String size) {
        // Non-numeric text throws NumberFormatException, and any other number throws
        // IllegalArgumentException.
        switch(Integer.parseInt(size)){
            case 512: code = 1; break;
            case 1024: code = 2; break;
            case 2048: code = 3; break;
            case 4096: code = 4; break;

            default : throw new IllegalArgumentException(
                "Illegal argument found.");
        }
    }

    public int getCode(){
        return code;
    }

}
