package com.rsa.sslj.handshake;

/**
 * Connection exception that carries a TLS alert code.
 */
public class CodedException extends SslRuntimeException {

  /** The TLS alert code. */
  private int code;

  /**
   * Create an exception using the message from the alert description for the code.
   *
   * @param code The TLS alert code.
   */
  public CodedException(final int code) {
    // The message is looked up from the alert code, so a caller that knows only the alert still
    // gets readable text; the same code is kept for getCode().
    this(AlertText.describe(code), code);
  }

  /**
   * Create an exception with detail message and a reason code.
   *
   * @param message The detail message.
   * @param code The reason code.
   */
  public CodedException(final String message, final int code) {
    super(message);
    this.code = code;
  }

  /**
   * Create an exception with a cause and a reason code.
   *
   * @param cause The cause of the exception.
   * @param code The reason code.
   */
  public CodedException(final Throwable cause, final int code) {
    // With only a cause, the detail message comes from the cause's toString(), as for any
    // Throwable built from a cause.
    super(cause);
    this.code = code;
  }

  /**
   * Create an exception with a detail message, cause and a reason code.
   *
   * @param message The detail message.
   * @param cause The cause of the exception.
   * @param code The reason code.
   */
  public CodedException(
    final String message,
    final Throwable cause,
    final int code) {
      super(message, cause);
      this.code = code;
  }

  /**
   * Returns the reason code.
   *
   * @return The reason code.
   */
  public int getCode() {
    return this.code;
  }

}
