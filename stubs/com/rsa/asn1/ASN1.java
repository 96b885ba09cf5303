/*
 * Stand-in for com.rsa.asn1.ASN1 (the maker's ASN.1 library, not available here): decodes definite-length
 * BER against a flat list of containers (a SEQUENCE is entered, an EndContainer closes it) and records
 * where each element's contents lie.
 */
package com.rsa.asn1;

public final class ASN1 {

    private ASN1() {
    }

    public static void berDecode(byte[] data, int offset, ASN1Container[] containers) throws ASN_Exception {
        int pos = offset;
        int[] ends = new int[containers.length + 1];
        int depth = 0;
        ends[0] = data.length;
        try {
            for (ASN1Container c : containers) {
                if (c instanceof EndContainer) {
                    if (depth == 0 || pos != ends[depth]) {
                        throw new ASN_Exception("Unexpected data before end of SEQUENCE");
                    }
                    depth--;
                    continue;
                }
                int tag = data[pos] & 0xff;
                if (c.expectedTag() != -1 && tag != c.expectedTag()) {
                    throw new ASN_Exception("Unexpected tag " + tag);
                }
                int len = data[pos + 1] & 0xff;
                int start = pos + 2;
                if (len > 0x80) {
                    int n = len & 0x7f;
                    len = 0;
                    for (int i = 0; i < n; i++) {
                        len = (len << 8) | (data[start++] & 0xff);
                    }
                } else if (len == 0x80) {
                    throw new ASN_Exception("Indefinite length not supported");
                }
                if (start + len > ends[depth]) {
                    throw new ASN_Exception("Element runs past its end");
                }
                c.dataOffset = start;
                c.dataLen = len;
                if (c instanceof SequenceContainer) {
                    ends[++depth] = start + len;
                    pos = start;
                } else {
                    pos = start + len;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ASN_Exception("Truncated encoding");
        }
    }
}
