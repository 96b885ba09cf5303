/*
 * Decodes each primitive ASN.1 event into a value of the configured type and passes it straight to
 * the consumer, keeping no state between events.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class PrimitiveDecoder extends AsnEventSink {
    private final AsnType type;
    private final ValueConsumer sink;

    PrimitiveDecoder(AsnType type, ValueConsumer sink) {
        this.type = type;
        this.sink = sink;
    }

    @Override
    public void primitive(int tag, ByteBuffer content) {
        this.sink.onValue(this.type.decodeValue(tag, content));
    }
}
