package com.rsa.sslj.context;

import java.nio.ByteBuffer;

/**
 * Internal interface for the operations performed by the engine's
 * wrap and unwrap states.
 */
interface SslEngineOps {

  /**
   * Wraps data from the source buffer into the target buffer.
   */
  public int wrap(int state, ByteBuffer source, ByteBuffer target);

  /**
   * Unwraps data from the source buffer into the destination buffers.
   */
  public int unwrap(int state,
                    ByteBuffer source,
                    ByteBuffer[] dests, int offset, int length);

  /**
   * Sets the state.
   */
  public void setState(int state);
}
