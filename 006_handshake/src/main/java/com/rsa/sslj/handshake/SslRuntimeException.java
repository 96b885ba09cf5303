/*
 * Unchecked base exception for this package. CodedException extends it, and SessionCodec wraps its
 * encoding and decoding failures in it.
 */
package com.rsa.sslj.handshake;

/**
 * Base class for SSL runtime exceptions.
 */
public class SslRuntimeException extends RuntimeException {

  public SslRuntimeException() { }

  public SslRuntimeException( String message ) {
    super( message );
  }

  public SslRuntimeException( Throwable cause ) {
    super( cause );
  }

  public SslRuntimeException( String message, Throwable cause ) {
    super( message, cause );
  }

}
