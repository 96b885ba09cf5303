package com.rsa.sslj.asn1;

/**
 * EngineResult class represents the result of an operation on the <code>SSLEngine</code>.
 *
 */
public final class EngineResult {

    /**
     * Enumeration of value that represent the status of an operation
     * (on an <code>SSLEngine</code>).
     */
    public static final class ResultStatus {

        /** Represents status indicating that the <code>SSLEngine</code> encountered
         * a buffer underflow condition.
         */
        public static final ResultStatus BUFFER_UNDERFLOW = new ResultStatus("BUFFER_UNDERFLOW",0);

        /** Represents status indicating that the <code>SSLEngine</code> encountered
         * a buffer overflow condition.
         */
        public static final ResultStatus BUFFER_OVERFLOW = new ResultStatus("BUFFER_OVERFLOW",1);

        /** The operation was successful and produced a result as expected. */
        public static final ResultStatus OK = new ResultStatus("OK",2);

        /** Represents a status indicating that the operation does not produce a result
         * as the engine is closed.
         */
        public static final ResultStatus CLOSED = new ResultStatus("CLOSED",3);

        /** The SSLEngine status name. */
        private String name;
        /** The SSLEngine status code. */
        private int code;

        /**
         * Constructs an SSLEngine status.
         *
         * @param name The SSLEngine status name.
         * @param code The SSLEngine status code.
         */
        private ResultStatus(String name, int code) {
            // The constructor is private, so the four constants are the only instances and can be
            // compared with ==.
            this.name = name;
            this.code = code;
        }

        /**
         * Returns the status name.
         *
         * @return The status name.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Returns the status code.
         *
         * @return The status code.
         */
        public int getCode() {
            // Codes 0 to 3 follow declaration order and are distinct, so either the code or the
            // instance can identify a status.
            return this.code;
        }

        /**
         * Returns the bare name, which is what EngineResult.toString prints.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Enumeration of value that represent the handshake status of an operation
     * (on an <code>SSLEngine</code>).
     */
    public static final class HandshakeStatus {

        /** Represents status indicating that the <code>SSLEngine</code> is not currently handshaking. */
        public static final HandshakeStatus NOT_HANDSHAKING = new HandshakeStatus("NOT_HANDSHAKING",0);

        /** Represents status indicating that the <code>SSLEngine</code> has finished handshaking.
         */
        public static final HandshakeStatus FINISHED = new HandshakeStatus("FINISHED",1);

        /** Represents status indicating that the <code>SSLEngine</code> is in the midst
         * of handshaking and must execute a CPU intensive or blocking process before
         * proceeding.
         */
        public static final HandshakeStatus NEED_TASK = new HandshakeStatus("NEED_TASK", 2);

        /** Represents status indicating that the <code>SSLEngine</code> is in the midst
         * of handshaking and must generate handshake data before proceeding.
         */
        public static final HandshakeStatus NEED_WRAP = new HandshakeStatus("NEED_WRAP", 3);

        /** Represents status indicating that the <code>SSLEngine</code> is in the
         * midst of handshaking and must process handshake data before proceeding.
         */
        public static final HandshakeStatus NEED_UNWRAP = new HandshakeStatus("NEED_UNWRAP", 4);

        /** The SSLEngine status name. */
        private String name;
        /** The SSLEngine status code. */
        private int code;

        /**
         * Constructs an SSLEngine status.
         *
         * @param name The SSLEngine status name.
         * @param code The SSLEngine status code.
         */
        private HandshakeStatus(String name, int code) {
            // The constructor is private, so the five constants are the only instances. Codes 0 to
            // 4 follow declaration order.
            this.name = name;
            this.code = code;
        }

        /**
         * Returns the status name.
         *
         * @return The status name.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Returns the status code.
         *
         * @return The status code.
         */
        public int getCode() {
            return this.code;
        }

        public String toString() {
            return name;
        }

    }

    /**
     * All four fields are set once in the constructor and have no setters.
     */
    private ResultStatus status;

    private HandshakeStatus handshakeStatus;

    private int bytesConsumed;

    private int bytesProduced;

    /**
     * Values are stored as given. Null statuses and negative counts are not rejected.
     */
    public EngineResult(ResultStatus status, HandshakeStatus handshakeStatus, int bytesConsumed,
                        int bytesProduced) {
        this.status = status;
        this.handshakeStatus = handshakeStatus;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    /**
     * Returns the <code>ResultStatus</code> that represents the overall result of the operation.
     *
     * @return The operation result status.
     */
    public ResultStatus getStatus() {
        return status;
    }

    /**
     * Returns the <code>HandshakeStatus</code> that represents the handshake status for the operation.
     *
     * @return The handshake status for the operation.
     */
    public HandshakeStatus getHandshakeStatus() {
        return handshakeStatus;
    }

    /**
     * Returns the total number of bytes consumed from the input buffers.
     *
     * @return The total number of bytes consumed.
     */
    public int getBytesConsumed() {
        return bytesConsumed;
    }

    /**
     * Returns the total number of bytes produced in the output buffers.
     *
     * @return The total number of bytes produced.
     */
    public int getBytesProduced() {
        return bytesProduced;
    }

    /** {@inheritDoc}. */
    public String toString() {
        // A null status prints as "null" through string concatenation.
        return "Status: " + status + ", HandshakeStatus: " + handshakeStatus + ", bytesConsumed: " + bytesConsumed + ", bytesProduced: " + bytesProduced;
    }
}
