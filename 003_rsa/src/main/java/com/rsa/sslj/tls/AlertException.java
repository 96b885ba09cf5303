/*
 * Reports a handshake failure and carries a TLS alert code alongside whatever message or cause
 * each constructor passes up.
 */
package com.rsa.sslj.tls;

public class AlertException extends HandshakeException
{
  private int alertCode;

  /**
   * Looks up the message for the code through AlertMessages.
   */
  public AlertException(int alertCode)
  {
    this(AlertMessages.getDescription(alertCode), alertCode);
  }

  public AlertException(String message, int alertCode) {
    super(message);
    this.alertCode = alertCode;
  }

  public AlertException(Throwable cause, int alertCode) {
    super(cause);
    this.alertCode = alertCode;
  }

  public AlertException(String message, Throwable cause, int alertCode) {
    super(message, cause);
    this.alertCode = alertCode;
  }

  public int getAlertCode() {
    return this.alertCode;
  }
}
