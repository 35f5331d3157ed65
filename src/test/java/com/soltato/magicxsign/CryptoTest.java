/*
 * Checks MagicXSign's primitive crypto calls against BouncyCastle used directly. The tests cover
 * hashing, random generation, Base64, SEED-CBC with a set or a generated key, RSA both ways
 * between a certificate and its encrypted key, and raw SHA256withRSA signatures. Each test makes
 * its own level-0 instance and its own keys.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest
{
	private static final String CA_DN = "cn=yessignCA Class 2,ou=AccreditedCA,o=yessign,c=kr";
	private static final String USER_DN = "cn=홍길동()0012345,ou=personal4IB,ou=yessign,o=yessign,c=kr";

	@Test
	public void hashRandomAndBase64() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		// This is the standard SHA-256 test vector for "abc".
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				Hex.toHexString(sign.CRYPTO_Hash("SHA256", "abc".getBytes())));
		assertEquals(16, sign.CRYPTO_GenRandom(16).length);
		// Two 16-byte draws in a row must differ, which catches a fixed or reused random source.
		assertFalse(java.util.Arrays.equals(sign.CRYPTO_GenRandom(16), sign.CRYPTO_GenRandom(16)));
		assertEquals("7ZmN6ri464+ZIGhlbGxvIQ==", sign.BASE64_Encode("홍길동 hello!".getBytes("UTF-8")));
		assertEquals("홍길동 hello!", new String(sign.BASE64_Decode("7ZmN6ri464+ZIGhlbGxvIQ=="), "UTF-8"));
	}

	@Test
	public void seedCbcWithASetAndAGeneratedKey() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		byte [] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
		byte [] iv = Hex.decode("f0e0d0c0b0a090807060504030201000");
		byte [] plain = "SEED in CBC mode, padded".getBytes();
		// The key and IV set here drive the following Encrypt and Decrypt calls. Matching the JCA
		// cipher byte for byte also needs PKCS5 padding by default.
		sign.CRYPTO_SetKeyAndIV("SEED", key, iv);
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", TestCerts.BC);
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		// The 24-byte plaintext pads to two blocks, 32 bytes.
		byte [] enc = sign.CRYPTO_Encrypt(plain);
		assertArrayEquals(seed.doFinal(plain), enc);
		assertArrayEquals(plain, sign.CRYPTO_Decrypt(enc));

		// GenKeyAndIV replaces the key set above, so GetKey no longer equals key.
		assertTrue(sign.CRYPTO_GenKeyAndIV("SEED"));
		assertEquals(16, sign.CRYPTO_GetKey().length);
		assertEquals(16, sign.CRYPTO_GetIV().length);
		assertFalse(java.util.Arrays.equals(key, sign.CRYPTO_GetKey()));

		// Without padding a whole block stays one block.
		sign.CRYPTO_SetPaddingType("NoPadding");
		assertEquals(16, sign.CRYPTO_Encrypt(key).length);
	}

	@Test
	public void rsaRoundTripsBetweenCertificateAndEncryptedKey() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		KeyPair ca = TestCerts.keyPair();
		KeyPair user = TestCerts.keyPair();
		byte [] cert = TestCerts.cert(USER_DN, user, CA_DN, ca, KeyUsage.keyEncipherment);
		byte [] key = TestCerts.encKey(user, "pw");
		byte [] plain = Hex.decode("00112233445566778899aabbccddeeff");
		// Encryption with the certificate's public key needs no password. The 256-byte result
		// matches the 2048-bit modulus.
		byte [] enc = sign.CRYPTO_AsymEncrypt(cert, false, (String) null, plain);
		assertEquals(256, enc.length);
		assertArrayEquals(plain, sign.CRYPTO_AsymDecrypt(key, true, "pw", enc));
		// In the reverse direction the private key encrypts and the certificate's public key
		// decrypts.
		enc = sign.CRYPTO_AsymEncrypt(key, true, "pw", plain);
		assertArrayEquals(plain, sign.CRYPTO_AsymDecrypt(cert, false, "", enc));
		// A wrong password gives null rather than an exception at level 0.
		assertNull(sign.CRYPTO_AsymDecrypt(key, true, "wrong", enc));
	}

	@Test
	public void signatureHoldsOnlyForTheSignedData() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		KeyPair ca = TestCerts.keyPair();
		KeyPair user = TestCerts.keyPair();
		byte [] cert = TestCerts.cert(USER_DN, user, CA_DN, ca, KeyUsage.digitalSignature);
		byte [] key = TestCerts.encKey(user, "pw");
		byte [] data = "transfer 1,000,000 KRW".getBytes();
		byte [] sig = sign.CRYPTO_SignData(cert, key, "pw", data);
		Signature jca = Signature.getInstance("SHA256withRSA", TestCerts.BC);
		jca.initVerify(user.getPublic());
		jca.update(data);
		// Plain JCA SHA256withRSA accepts the signature, so CRYPTO_SignData yields a bare
		// signature over data, not a CMS structure.
		assertTrue(jca.verify(sig));
		assertTrue(sign.CRYPTO_VerifyData(cert, key, "pw", sig, data));
		// The key and its password play no part in checking.
		assertTrue(sign.CRYPTO_VerifyData(cert, null, (String) null, sig, data));
		// The same signature over a changed amount must fail.
		assertFalse(sign.CRYPTO_VerifyData(cert, key, "pw", sig, "transfer 9,000,000 KRW".getBytes()));
	}
}
