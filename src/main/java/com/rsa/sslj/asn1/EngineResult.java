/*
 * Immutable record of one engine call's outcome: a Status, a HandshakeStatus, and the bytes
 * consumed and produced. The two nested classes are fixed sets of constants, each with a label and
 * an int value. Their private constructors keep any other instances from being made, so the
 * constants can be compared by identity.
 */
package com.rsa.sslj.asn1;

public final class EngineResult {
    private EngineResult.Status status;
    private EngineResult.HandshakeStatus handshakeStatus;
    private int bytesConsumed;
    private int bytesProduced;

    /**
     * There are no setters, so all four values stay fixed after construction; the counts are not
     * checked for sign.
     */
    public EngineResult(EngineResult.Status status, EngineResult.HandshakeStatus handshakeStatus, int bytesConsumed, int bytesProduced) {
        this.status = status;
        this.handshakeStatus = handshakeStatus;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    public EngineResult.Status getStatus() {
        return this.status;
    }

    public EngineResult.HandshakeStatus getHandshakeStatus() {
        return this.handshakeStatus;
    }

    public int getBytesConsumed() {
        return this.bytesConsumed;
    }

    public int getBytesProduced() {
        return this.bytesProduced;
    }

    @Override
    public String toString() {
        // For example, OK, FINISHED, 5 and 0 give "Status: OK, HandshakeStatus: FINISHED,
        // bytesConsumed: 5, bytesProduced: 0".
        return "Status: " + this.status + ", HandshakeStatus: " + this.handshakeStatus + ", bytesConsumed: " + this.bytesConsumed + ", bytesProduced: " + this.bytesProduced;
    }

    public static final class HandshakeStatus {
        /**
         * Values run from 0 to 4 in declaration order; getLabel and toString both return the name.
         */
        public static final EngineResult.HandshakeStatus NOT_HANDSHAKING = new EngineResult.HandshakeStatus("NOT_HANDSHAKING", 0);
        public static final EngineResult.HandshakeStatus FINISHED = new EngineResult.HandshakeStatus("FINISHED", 1);
        public static final EngineResult.HandshakeStatus NEED_TASK = new EngineResult.HandshakeStatus("NEED_TASK", 2);
        public static final EngineResult.HandshakeStatus NEED_WRAP = new EngineResult.HandshakeStatus("NEED_WRAP", 3);
        public static final EngineResult.HandshakeStatus NEED_UNWRAP = new EngineResult.HandshakeStatus("NEED_UNWRAP", 4);
        private int value;
        private String label;

        private HandshakeStatus(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return this.label;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public static final class Status {
        /**
         * Values run from 0 to 3 in declaration order; toString returns the same label as
         * getLabel.
         */
        public static final EngineResult.Status BUFFER_UNDERFLOW = new EngineResult.Status("BUFFER_UNDERFLOW", 0);
        public static final EngineResult.Status BUFFER_OVERFLOW = new EngineResult.Status("BUFFER_OVERFLOW", 1);
        public static final EngineResult.Status OK = new EngineResult.Status("OK", 2);
        public static final EngineResult.Status CLOSED = new EngineResult.Status("CLOSED", 3);
        private int value;
        private String label;

        private Status(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return this.label;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
