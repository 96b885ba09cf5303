package com.rsa.sslj.tls;

/**
 *  Storage and reference class for <code>HashAlgorithm</code>.
 */
public final class HashAlgorithm 
{
	/**
	 * The instances form a fixed set, and the private constructor allows no others, so they can be
	 * compared by identity.
	 */
	private String name;
	private int    length;
    private byte code;

	/**
	 * length is the digest output in bytes (0 for NULL), and code is the tag byte. Names go to
	 * MessageDigest.getInstance, so they must match provider names.
	 */
	public static final HashAlgorithm NULL = new HashAlgorithm("NULL", 0, (byte)0);
	public static final HashAlgorithm MD5 = new HashAlgorithm("MD5", 16, (byte)1);
	public static final HashAlgorithm SHA1 = new HashAlgorithm("SHA1", 20, (byte)2);
	public static final HashAlgorithm SHA224 = new HashAlgorithm("SHA224", 28, (byte)3);
	public static final HashAlgorithm SHA256 = new HashAlgorithm("SHA256", 32, (byte)4);
	public static final HashAlgorithm SHA384 = new HashAlgorithm("SHA384", 48, (byte)5);
	public static final HashAlgorithm SHA512 = new HashAlgorithm("SHA512", 64, (byte)6);

	/**
	 *  Standard constructor.
	 */
		private HashAlgorithm(String name, int length, byte code)
		{
			this.name = name;
			this.length = length;
			this.code = code;
		}

		/**
		 *  Returns the name of the hash algorithm.
		 */
		public String getName() 
		{
		return name;
		}

		/**
		 *  Returns the length of the hash result.
		 */
		public int getLength()
		{
			return length;
		}

		/** Returns the tag code for this algorithm */
		public byte getCode()
		{
			return code;
		}
	
}
