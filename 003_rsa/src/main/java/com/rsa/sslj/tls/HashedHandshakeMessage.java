package com.rsa.sslj.tls;

/**
 *  Base class for the client key exchange messages.
 */
public abstract class HashedHandshakeMessage extends HandshakeMessage
{
  /**
   * Type 16 is the client key exchange case in HandshakeEngine.processHandshakeMessage, which
   * builds subclasses of this for that message.
   */
  @Override
  public int getType()
  {
    return 16;
  }
}
