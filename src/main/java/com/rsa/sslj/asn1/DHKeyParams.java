/*
 * Holds one side of a Diffie-Hellman exchange: the group (prime, generator and, when known,
 * subgroup order), a local key pair, and the encoded public value, along with static tables of
 * known groups. A local side calls generate, which picks a group from the suite's key bits, or one
 * of the generateKeyPairWith methods for a group the peer chose. Each of these fills the key pair,
 * the group fields and the public value bytes from a KeyPairCache result. A peer side is built
 * from the received prime, generator and value bytes, and its key object is decoded only when
 * first asked for. deriveSecret decodes the peer's bytes with this object's group, checks them,
 * and runs KeyAgreement with the stored private key; a (p, g) found in SPECS_BY_PARAMS brings its
 * subgroup order, which switches that check to Assurance validation.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;
import com.rsa.jsse.engine.util.ByteUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DHKeyParams {
   private static final String ALGORITHM = "DiffieHellman";
   private static final String INVALID_PEER_KEY_MESSAGE = "DH public value provided by the peer is not a valid key";
   /**
    * Maps a key size to the group used for locally generated keys; generate reads it with the
    * value from selectKeySize.
    */
   private static final Map<Integer, X942DHParameterSpec> SPECS_BY_SIZE = new HashMap();
   /**
    * Maps every group the static block knows, keyed by exact (prime, generator) value, to a spec
    * that carries its subgroup order. Constructors and generateKeyPairWithSubgroup consult it to
    * recover that order.
    */
   public static final Map<DhParamsKey, X942DHParameterSpec> SPECS_BY_PARAMS = new HashMap();
   private BigInteger prime;
   private BigInteger generator;
   /**
    * Stays null when the group is not in SPECS_BY_PARAMS and no order was supplied. In that case
    * buildPublicKey makes a plain DHPublicKeySpec and computeSharedSecret falls back to the range
    * check.
    */
   private BigInteger subgroupOrder;
   /**
    * Public value as bytes. It is either copied from the peer's input or encoded from the
    * generated key's y.
    */
   private byte[] publicValueBytes;
   /**
    * For a peer-built object this starts null and getPublicKey fills it from publicValueBytes on
    * first use.
    */
   private DHPublicKey publicKey;
   /**
    * Set only by generate or the generateKeyPairWith methods; deriveSecret depends on one of them
    * having run first.
    */
   private DHPrivateKey privateKey;
   private final JsafeJCE provider;
   /**
    * Set only by generate; the other paths keep their spec in a local variable.
    */
   private DHParameterSpec paramSpec;

   /**
    * Leaves every group and key field null, so one of the generate methods must run before any
    * getter or deriveSecret returns something useful.
    */
   DHKeyParams(JsafeJCE provider) {
      this.provider = provider;
   }

   /**
    * Builds the peer's side from received group values and public bytes. The array is cloned, so
    * later changes to the caller's buffer do not reach this object. No key pair exists here, so
    * getPrivateKey returns null and deriveSecret cannot be used on this object.
    */
   DHKeyParams(BigInteger prime, BigInteger generator, byte[] publicValue, JsafeJCE provider) {
      this.prime = prime;
      this.generator = generator;
      this.publicValueBytes = publicValue.clone();
      this.provider = provider;
      // A lookup by value: any prime and generator equal to a known group match even if they are
      // different BigInteger instances, and then the subgroup order is taken from the table.
      X942DHParameterSpec knownSpec = (X942DHParameterSpec)SPECS_BY_PARAMS.get(new DhParamsKey(prime, generator));
      if (knownSpec != null) {
         this.subgroupOrder = knownSpec.getQ();
      }

   }

   DHPrivateKey getPrivateKey() {
      return this.privateKey;
   }

   JsafeJCE getProvider() {
      return this.provider;
   }

   /**
    * Chooses a group by key size, takes a key pair for it from KeyPairCache keyed by that size,
    * then copies p, g, q and the encoded y into the fields. For example, a suite whose key bits
    * are 128 selects 2048, whose entry in SPECS_BY_SIZE depends on TlsConfig at class load.
    */
   void generate(SecureRandom random, CipherSuite3 suite) throws GeneralSecurityException {
      int keySize = this.selectKeySize(suite);
      this.paramSpec = (DHParameterSpec)SPECS_BY_SIZE.get(keySize);
      // The null argument passes no seed, unlike generateKeyPairWithSubgroup, which forwards the
      // caller's seed.
      KeyPair pair = KeyPairCache.getKeyPair(keySize, "DiffieHellman", this.provider, this.paramSpec, random, null);
      this.privateKey = (DHPrivateKey)pair.getPrivate();
      this.publicKey = (DHPublicKey)pair.getPublic();
      this.prime = this.paramSpec.getP();
      this.generator = this.paramSpec.getG();
      if (this.paramSpec instanceof X942DHParameterSpec) {
         this.subgroupOrder = ((X942DHParameterSpec)this.paramSpec).getQ();
      }

      // Encodes y with ByteUtil.toUnsignedBytes. buildPublicKey reads such bytes back with new
      // BigInteger(1, value), which treats them as a positive big-endian magnitude.
      this.publicValueBytes = ByteUtil.toUnsignedBytes(this.publicKey.getY());
   }

   /**
    * Returns only 1024 or 2048. For example, 112 or 80 key bits give 2048, while 56 or 40 give
    * 1024.
    */
   private int selectKeySize(CipherSuite3 suite) {
      return suite.getKeyBits() >= 80 ? 2048 : 1024;
   }

   /**
    * Same as generateKeyPairWithSubgroup with no subgroup order, so the order comes only from
    * SPECS_BY_PARAMS when p and g match a known group.
    */
   void generateKeyPairWithParams(BigInteger generator, BigInteger prime, SecureRandom random, byte[] seed) throws GeneralSecurityException {
      this.generateKeyPairWithSubgroup(generator, prime, (BigInteger)null, random, seed);
   }

   /**
    * Uses the peer-chosen group. A known (p, g) takes its order from the table and ignores the
    * order argument. Otherwise a supplied order gives an X9.42 spec, and with neither, a plain
    * DHParameterSpec with subgroupOrder left null.
    */
   void generateKeyPairWithSubgroup(BigInteger generator, BigInteger prime, BigInteger order, SecureRandom random, byte[] seed) throws GeneralSecurityException {
      this.generator = generator;
      this.prime = prime;
      DhParamsKey paramsKey = new DhParamsKey(prime, generator);
      DHParameterSpec spec = (DHParameterSpec)SPECS_BY_PARAMS.get(paramsKey);
      if (spec != null) {
         // Every entry the static block adds is an X942DHParameterSpec, which is what this cast
         // relies on.
         this.subgroupOrder = ((X942DHParameterSpec)spec).getQ();
      } else if (order != null) {
         spec = new X942DHParameterSpec(prime, generator, order);
         this.subgroupOrder = order;
      } else {
         spec = new DHParameterSpec(prime, generator);
      }

      // Here the cache key is the (p, g) pair rather than a size, and the caller's seed is passed
      // through.
      KeyPair pair = KeyPairCache.getKeyPair(paramsKey, "DiffieHellman", this.provider, (AlgorithmParameterSpec)spec, random, seed);
      this.privateKey = (DHPrivateKey)pair.getPrivate();
      this.publicKey = (DHPublicKey)pair.getPublic();
      this.publicValueBytes = ByteUtil.toUnsignedBytes(this.publicKey.getY());
   }

   /**
    * Validates the peer key before agreement, then returns the raw shared secret. Each failure,
    * whether in validation or in the provider, is reported as a CodecException.
    */
   static byte[] computeSharedSecret(DHPrivateKey ownKey, DHPublicKey peerKey, JsafeJCE provider) {
      // Keys with X9.42 parameters, which carry a subgroup order, are checked by
      // Assurance.isValidPublicKey. A NullPointerException from that check is treated the same as
      // an invalid key.
      if (peerKey.getParams() instanceof X942DHParameterSpec) {
         try {
            Assurance.isValidPublicKey(peerKey);
         } catch (InvalidKeyException e) {
            throw new CodecException("Invalid public key");
         } catch (NullPointerException e) {
            throw new CodecException("Invalid public key");
         }
      } else if (peerKey.getY().compareTo(BigInteger.ONE) <= 0
            || peerKey.getY().compareTo(peerKey.getParams().getP().subtract(BigInteger.ONE)) >= 0) {
         throw new CodecException("Invalid public key");
      }

      try {
         // The agreement uses the caller's provider, so both keys need to come from a factory that
         // provider accepts.
         KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider);
         agreement.init(ownKey);
         // A single doPhase with lastPhase true completes a two-party agreement before
         // generateSecret.
         agreement.doPhase(peerKey, true);
         return agreement.generateSecret();
      } catch (GeneralSecurityException e) {
         throw new CodecException("Error generating secret", e);
      }
   }

   /**
    * Decodes the peer's bytes with this object's own prime, generator and subgroup order. The peer
    * value must therefore belong to the same group that generated privateKey.
    */
   public byte[] deriveSecret(byte[] peerValue) {
      DHPublicKey peerKey = this.decodePublicKey(peerValue);
      return computeSharedSecret(this.privateKey, peerKey, this.provider);
   }

   BigInteger getModulus() {
      return this.prime;
   }

   BigInteger getGenerator() {
      return this.generator;
   }

   BigInteger getSubgroupOrder() {
      return this.subgroupOrder;
   }

   /**
    * Returns the stored array itself, not a copy, so writing into it changes this object's public
    * value.
    */
   byte[] getPublicValue() {
      return this.publicValueBytes;
   }

   /**
    * Decoding happens once; later calls return the cached key even if the group fields change
    * afterwards.
    */
   DHPublicKey getPublicKey() {
      if (this.publicKey == null) {
         this.publicKey = this.decodePublicKey(this.publicValueBytes);
      }

      return this.publicKey;
   }

   DHPublicKey decodePublicKey(byte[] value) {
      return buildPublicKey(this.prime, this.generator, this.subgroupOrder, value, this.provider);
   }

   /**
    * Reads value as an unsigned magnitude, so a leading 0x80 byte still gives a positive y. A
    * non-null order selects X942DHPublicKeySpec, which makes computeSharedSecret use Assurance
    * validation. Provider failures are rethrown as CodecException.
    */
   static DHPublicKey buildPublicKey(BigInteger prime, BigInteger generator, BigInteger order, byte[] value, JsafeJCE provider) {
      try {
         KeyFactory factory = KeyFactory.getInstance("DiffieHellman", provider);
         Object keySpec;
         if (order != null) {
            keySpec = new X942DHPublicKeySpec(new BigInteger(1, value), prime, generator, order);
         } else {
            keySpec = new DHPublicKeySpec(new BigInteger(1, value), prime, generator);
         }

         return (DHPublicKey)factory.generatePublic((KeySpec)keySpec);
      } catch (GeneralSecurityException e) {
         throw new CodecException("Error generating DH public key", e);
      }
   }

   // Known groups keyed by (p, g); SPECS_BY_SIZE holds the groups used for locally generated keys.
   static {
      // Each group is written as hex strings for its prime, subgroup order and base, wrapped in an
      // X942DHParameterSpec.
      BigInteger prime512 = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17", 16);
      BigInteger order512 = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
      BigInteger base512 = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4", 16);
      X942DHParameterSpec spec512 = new X942DHParameterSpec(prime512, base512, order512);
      // The 512 entry in the size map cannot be selected by generate, because selectKeySize
      // returns only 1024 or 2048.
      SPECS_BY_SIZE.put(512, spec512);
      SPECS_BY_PARAMS.put(new DhParamsKey(prime512, base512), spec512);
      BigInteger prime768 = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf", 16);
      BigInteger order768 = new BigInteger("9cdbd84c9f1ac2f38d0f80f42ab952e7338bf511", 16);
      BigInteger base768 = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252", 16);
      X942DHParameterSpec spec768 = new X942DHParameterSpec(prime768, base768, order768);
      // This group goes only into the lookup table, so peers may use it but generate never picks
      // it.
      SPECS_BY_PARAMS.put(new DhParamsKey(prime768, base768), spec768);
      BigInteger prime1024 = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16);
      BigInteger order1024 = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
      BigInteger base1024 = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16);
      X942DHParameterSpec spec1024 = new X942DHParameterSpec(prime1024, base1024, order1024);
      SPECS_BY_PARAMS.put(new DhParamsKey(prime1024, base1024), spec1024);
      BigInteger defaultPrime1024 = new BigInteger("b10b8f96a080e01dde92de5eae5d54ec52c99fbcfb06a3c69a6a9dca52d23b616073e28675a23d189838ef1e2ee652c013ecb4aea906112324975c3cd49b83bfaccbdd7d90c4bd7098488e9c219a73724effd6fae5644738faa31a4ff55bccc0a151af5f0dc8b4bd45bf37df365c1a65e68cfda76d4da708df1fb2bc2e4a4371", 16);
      BigInteger defaultOrder1024 = new BigInteger("f518aa8781a8df278aba4e7d64b7cb9d49462353", 16);
      BigInteger defaultBase1024 = new BigInteger("a4d1cbd5c3fd34126765a442efb99905f8104dd258ac507fd6406cff14266d31266fea1e5c41564b777e690f5504f213160217b4b01b886a5e91547f9e2749f4d7fbd7d3b9a92ee1909d0d2263f80a76a6a24c087a091f531dbf0a0169b6a28ad662a4d18e73afa32d779d5918d08bc8858f4dcef97c2a24855e6eeb22b3b2e5", 16);
      X942DHParameterSpec defaultSpec1024 = new X942DHParameterSpec(defaultPrime1024, defaultBase1024, defaultOrder1024);
      SPECS_BY_SIZE.put(1024, defaultSpec1024);
      SPECS_BY_PARAMS.put(new DhParamsKey(defaultPrime1024, defaultBase1024), defaultSpec1024);
      BigInteger defaultPrime2048 = new BigInteger("87a8e61db4b6663cffbbd19c651959998ceef608660dd0f25d2ceed4435e3b00e00df8f1d61957d4faf7df4561b2aa3016c3d91134096faa3bf4296d830e9a7c209e0c6497517abd5a8a9d306bcf67ed91f9e6725b4758c022e0b1ef4275bf7b6c5bfc11d45f9088b941f54eb1e59bb8bc39a0bf12307f5c4fdb70c581b23f76b63acae1caa6b7902d52526735488a0ef13c6d9a51bfa4ab3ad8347796524d8ef6a167b5a41825d967e144e5140564251ccacb83e6b486f6b3ca3f7971506026c0b857f689962856ded4010abd0be621c3a3960a54e710c375f26375d7014103a4b54330c198af126116d2276e11715f693877fad7ef09cadb094ae91e1a1597", 16);
      BigInteger defaultOrder2048 = new BigInteger("8cf83642a709a097b447997640129da299b1a47d1eb3750ba308b0fe64f5fbd3", 16);
      BigInteger defaultBase2048 = new BigInteger("3fb32c9b73134d0b2e77506660edbd484ca7b18f21ef205407f4793a1a0ba12510dbc15077be463fff4fed4aac0bb555be3a6c1b0c6b47b1bc3773bf7e8c6f62901228f8c28cbb18a55ae31341000a650196f931c77a57f2ddf463e5e9ec144b777de62aaab8a8628ac376d282d6ed3864e67982428ebc831d14348f6f2f9193b5045af2767164e1dfc967c1fb3f2e55a4bd1bffe83b9c80d052b985d182ea0adb2a3b7313d3fe14c8484b1e052588b9b7d2bbd2df016199ecd06e1557cd0915b3353bbb64e0ec377fd028370df92b52c7891428cdc67eb6184b523d1db246c32f63078490f00ef8d647d148d47954515e2327cfef98c582664b4c0f6cc41659", 16);
      X942DHParameterSpec defaultSpec2048 = new X942DHParameterSpec(defaultPrime2048, defaultBase2048, defaultOrder2048);
      // When TlsConfig.isDheKeySize1024() is true at class load, a 2048 request from generate gets
      // the 1024-bit group instead. Because the check runs once, a later change to that setting
      // has no effect until the class is loaded again.
      SPECS_BY_SIZE.put(2048, TlsConfig.isDheKeySize1024() ? defaultSpec1024 : defaultSpec2048);
      // The 2048-bit group stays in the lookup table in either case, so a peer offering it still
      // gets its subgroup order.
      SPECS_BY_PARAMS.put(new DhParamsKey(defaultPrime2048, defaultBase2048), defaultSpec2048);
      BigInteger modp1536Prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16);
      BigInteger modp1536Order = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba36046511b993ffffffffffffffff", 16);
      // Radix 16 is used here too; "2" has the same value in any radix.
      BigInteger modp1536Base = new BigInteger("2", 16);
      X942DHParameterSpec modp1536Spec = new X942DHParameterSpec(modp1536Prime, modp1536Base, modp1536Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(modp1536Prime, modp1536Base), modp1536Spec);
      BigInteger modp2048Prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
      BigInteger modp2048Order = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d455655347fffffffffffffff", 16);
      BigInteger modp2048Base = new BigInteger("2", 16);
      X942DHParameterSpec modp2048Spec = new X942DHParameterSpec(modp2048Prime, modp2048Base, modp2048Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(modp2048Prime, modp2048Base), modp2048Spec);
      BigInteger modp3072Prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
      BigInteger modp3072Order = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549d69657fffffffffffffff", 16);
      BigInteger modp3072Base = new BigInteger("2", 16);
      X942DHParameterSpec modp3072Spec = new X942DHParameterSpec(modp3072Prime, modp3072Base, modp3072Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(modp3072Prime, modp3072Base), modp3072Spec);
      BigInteger modp4096Prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16);
      BigInteger modp4096Order = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549084008d391e0953c3f36bc438cd085edd2d934ce1938c357a711e0d4a341a5b0a85ed12c1f4e5156a26746ddde16d826f477c97477e0a0fdf6553143e2ca3a735e02eccd94b27d04861d1119dd0c328adf3f68fb094b867716bd7dc0deebb10b8240e68034893ead82d54c9da754c46c7eee0c37fdbee48536047a6fa1ae49a0318ccffffffffffffffff", 16);
      BigInteger modp4096Base = new BigInteger("2", 16);
      X942DHParameterSpec modp4096Spec = new X942DHParameterSpec(modp4096Prime, modp4096Base, modp4096Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(modp4096Prime, modp4096Base), modp4096Spec);
      BigInteger ffdhe2048Prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B423861285C97FFFFFFFFFFFFFFFF", 16);
      BigInteger ffdhe2048Order = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c30942e4bffffffffffffffff", 16);
      BigInteger ffdhe2048Base = new BigInteger("2", 16);
      X942DHParameterSpec ffdhe2048Spec = new X942DHParameterSpec(ffdhe2048Prime, ffdhe2048Base, ffdhe2048Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(ffdhe2048Prime, ffdhe2048Base), ffdhe2048Spec);
      BigInteger ffdhe3072Prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B66C62E37FFFFFFFFFFFFFFFF", 16);
      BigInteger ffdhe3072Order = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b363171bffffffffffffffff", 16);
      BigInteger ffdhe3072Base = new BigInteger("2", 16);
      X942DHParameterSpec ffdhe3072Spec = new X942DHParameterSpec(ffdhe3072Prime, ffdhe3072Base, ffdhe3072Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(ffdhe3072Prime, ffdhe3072Base), ffdhe3072Spec);
      BigInteger ffdhe4096Prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B669E1EF16E6F52C3164DF4FB7930E9E4E58857B6AC7D5F42D69F6D187763CF1D5503400487F55BA57E31CC7A7135C886EFB4318AED6A1E012D9E6832A907600A918130C46DC778F971AD0038092999A333CB8B7A1A1DB93D7140003C2A4ECEA9F98D0ACC0A8291CDCEC97DCF8EC9B55A7F88A46B4DB5A851F44182E1C68A007E5E655F6AFFFFFFFFFFFFFFFF", 16);
      BigInteger ffdhe4096Order = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b34f0f78b737a9618b26fa7dbc9874f272c42bdb563eafa16b4fb68c3bb1e78eaa81a00243faadd2bf18e63d389ae44377da18c576b50f0096cf34195483b00548c0986236e3bc7cb8d6801c0494ccd199e5c5bd0d0edc9eb8a0001e15276754fcc68566054148e6e764bee7c764daad3fc45235a6dad428fa20c170e345003f2f32afb57fffffffffffffff", 16);
      BigInteger ffdhe4096Base = new BigInteger("2", 16);
      X942DHParameterSpec ffdhe4096Spec = new X942DHParameterSpec(ffdhe4096Prime, ffdhe4096Base, ffdhe4096Order);
      SPECS_BY_PARAMS.put(new DhParamsKey(ffdhe4096Prime, ffdhe4096Base), ffdhe4096Spec);
   }

   /**
    * Lookup key for SPECS_BY_PARAMS, compared by the numeric values of prime and generator rather
    * than by identity.
    */
   public static final class DhParamsKey {
      private final BigInteger prime;
      private final BigInteger generator;

      public DhParamsKey(BigInteger prime, BigInteger generator) {
         this.prime = prime;
         this.generator = generator;
      }

      public int hashCode() {
         // Adds the two hashes, so equal keys always hash alike. Swapping p and g gives the same
         // hash, but equals still tells them apart. A null prime or generator makes this throw.
         return this.prime.hashCode() + this.generator.hashCode();
      }

      public boolean equals(Object other) {
         if (other == this) {
            return true;
         } else if (other != null && other.getClass() == DhParamsKey.class) {
            DhParamsKey key = (DhParamsKey)other;
            return this.prime.equals(key.prime) && this.generator.equals(key.generator);
         } else {
            return false;
         }
      }
   }
}
