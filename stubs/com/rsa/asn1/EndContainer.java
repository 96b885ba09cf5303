/* Stand-in for com.rsa.asn1.EndContainer (maker's library, not available here): the end of the SEQUENCE entered last. */
package com.rsa.asn1;

public class EndContainer extends ASN1Container {

    int expectedTag() {
        return -1;
    }
}
