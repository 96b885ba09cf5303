package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Decodes a CHOICE: the alternative is picked by the tag of the value that
 * arrives.  An explicit tag of the CHOICE itself is put on the decoded value.
 */
public final class ChoiceEncoderHelper extends AsnEventSink {
    private final ChoiceType type;
    private final ValueConsumer next;
    private final ValueConsumer sink;

    ChoiceEncoderHelper(ChoiceType type, ValueConsumer next) {
        this.type = type;
        this.next = next;
        this.sink = !type.hasExplicitTag() ? next : new ValueConsumer() {
            public void onValue(Asn1Value value) {
                next.onValue(value.withTag(ChoiceEncoderHelper.this.type.getExplicitTag()));
            }
        };
    }

    @Override
    public void primitive(int tag, ByteBuffer content) {
        // ChoiceType.decodeValue applies the explicit tag itself.
        this.next.onValue(this.type.decodeValue(tag, content));
    }

    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        // The alternative's decoder takes this value over, from its first event on.
        AsnType alternative = this.type.getComponentType(this.type.indexOfTag(tag));
        return new WriteTarget(alternative.createDecoder(this.sink));
    }
}
