package com.rsa.sslj.asn1;

public final class SslEngineResult {
    private SslEngineResult.Status status;
    private SslEngineResult.HandshakeStatus handshakeStatus;
    private int bytesConsumed;
    private int bytesProduced;

    public SslEngineResult(SslEngineResult.Status status, SslEngineResult.HandshakeStatus handshakeStatus, int bytesConsumed, int bytesProduced) {
        this.status = status;
        this.handshakeStatus = handshakeStatus;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    public SslEngineResult.Status getStatus() {
        return this.status;
    }

    public SslEngineResult.HandshakeStatus getHandshakeStatus() {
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
        return "Status: " + this.status + ", HandshakeStatus: " + this.handshakeStatus + ", bytesConsumed: " + this.bytesConsumed + ", bytesProduced: " + this.bytesProduced;
    }

    public static final class HandshakeStatus {
        public static final SslEngineResult.HandshakeStatus NOT_HANDSHAKING = new SslEngineResult.HandshakeStatus("NOT_HANDSHAKING", 0);
        public static final SslEngineResult.HandshakeStatus FINISHED = new SslEngineResult.HandshakeStatus("FINISHED", 1);
        public static final SslEngineResult.HandshakeStatus NEED_TASK = new SslEngineResult.HandshakeStatus("NEED_TASK", 2);
        public static final SslEngineResult.HandshakeStatus NEED_WRAP = new SslEngineResult.HandshakeStatus("NEED_WRAP", 3);
        public static final SslEngineResult.HandshakeStatus NEED_UNWRAP = new SslEngineResult.HandshakeStatus("NEED_UNWRAP", 4);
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
        public static final SslEngineResult.Status BUFFER_UNDERFLOW = new SslEngineResult.Status("BUFFER_UNDERFLOW", 0);
        public static final SslEngineResult.Status BUFFER_OVERFLOW = new SslEngineResult.Status("BUFFER_OVERFLOW", 1);
        public static final SslEngineResult.Status OK = new SslEngineResult.Status("OK", 2);
        public static final SslEngineResult.Status CLOSED = new SslEngineResult.Status("CLOSED", 3);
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
