package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 *  Computes the MAC of record data passed to it:
 *  MAC(MAC write secret, seq num + type + version + length + fragment).
 *  For the SSLv3 protocol the version is left out and an SslMac algorithm
 *  is used instead of HMAC.
 */
interface MacFunction
{

	public static final int PAD_BLOCK_LIMIT = 10;
	public static final int MD5_PAD_LENGTH = 48;

  /**
   *  Get the Mac length: either full length or truncated length, depending on
   *  the value of the flag. Currently truncated is always 10 bytes.
   */
  public int getMacLength();

  /** Starts the MAC with the record header - will reset(). */
  public void updateHeader(int compressedContentType, int contentLength);

  public void update(ByteBuffer data);

  public void update(byte[] b, int offset, int length);

  public void writeMac(ByteBuffer data);

  public void writeMacTo(byte[] dest, int offset);

  public void readMac(ByteBuffer messageEnding);

  public void verifyMac(byte[] b, int offset);

  public void computeRecordMac(int compressedContentType, ByteBuffer data);

  /** The block size of the MAC's hash: the Lucky 13 countermeasure counts hash blocks. */
  public int getBlockSize();
}
