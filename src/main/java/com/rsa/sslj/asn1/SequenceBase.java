/*
 * Fixes the tag to SEQUENCE_TAG (16) for all subclasses.
 */
package com.rsa.sslj.asn1;

public abstract class SequenceBase extends BaseType {
    @Override
    public int getUniversalTagNumber() {
        return SEQUENCE_TAG;
    }
}
