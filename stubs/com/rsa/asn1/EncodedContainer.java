/* Stand-in for com.rsa.asn1.EncodedContainer (maker's library, not available here): any one element, kept encoded. */
package com.rsa.asn1;

public class EncodedContainer extends ASN1Container {

    public EncodedContainer(int special) {
    }

    int expectedTag() {
        return -1;
    }
}
