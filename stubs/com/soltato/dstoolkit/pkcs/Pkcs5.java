/* Stand-in for the toolkit's PKCS#5 key encryption: NPKI EncryptedPrivateKeyInfo (KISA seedCBCWithSHA1), with BouncyCastle's SEED-CBC and SHA-1. */
package com.soltato.dstoolkit.pkcs;

import com.soltato.dstoolkit.crypto.PrivateKey;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Wraps and unwraps PKCS#8 private key bytes as DER EncryptedPrivateKeyInfo using SEED-CBC with
 * PKCS#7 padding, keyed from the password by iterated SHA-1 over password and salt. Both
 * directions share seedKeyAndIv and cbc. Encryption writes the seedCBCWithSHA1 identifier whatever
 * alg names. Decryption accepts only that identifier and rejects any other with
 * IllegalArgumentException.
 */
public class Pkcs5 {
    /** KISA seedCBCWithSHA1: PBEParameter, DK = PBKDF1-SHA1, key = DK[0..16], IV = SHA-1(DK[16..20])[0..16]. */
    private static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    private static final int SALT_LEN = 8;
    private static final int ITERATIONS = 2048;

    /** Decrypts an EncryptedPrivateKeyInfo; a wrong password throws (bad padding or no PKCS#8 inside). */
    public PrivateKey decrypt(byte[] encryptedKey, byte[] password) throws Exception {
        EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encryptedKey));
        AlgorithmIdentifier alg = epki.getEncryptionAlgorithm();
        ASN1ObjectIdentifier oid = alg.getAlgorithm();
        byte[] plain;
        if (SEED_CBC_WITH_SHA1.equals(oid)) {
            PBEParameter pbe = PBEParameter.getInstance(alg.getParameters());
            byte[][] keyIv = seedKeyAndIv(password, pbe.getSalt(), pbe.getIterationCount().intValueExact());
            plain = cbc(false, new SEEDEngine(), keyIv[0], keyIv[1], epki.getEncryptedData());
        } else {
            throw new IllegalArgumentException("unsupported key encryption algorithm " + oid.getId());
        }
        try {
            return new PrivateKey(null, Integer.toString(plain.length), plain);
        } catch (Exception e) {
            throw new IllegalArgumentException("wrong password or damaged key", e);
        }
    }

    /** Encrypts the key's PKCS#8 as seedCBCWithSHA1 (8-byte random salt, 2048 iterations); DER EncryptedPrivateKeyInfo. */
    public byte[] encrypt(PrivateKey key, byte[] password, String alg) throws Exception {
        byte[] salt = new byte[SALT_LEN];
        new SecureRandom().nextBytes(salt);
        byte[][] keyIv = seedKeyAndIv(password, salt, ITERATIONS);
        byte[] enc = cbc(true, new SEEDEngine(), keyIv[0], keyIv[1], key.getKey());
        AlgorithmIdentifier algId = new AlgorithmIdentifier(SEED_CBC_WITH_SHA1, new PBEParameter(salt, ITERATIONS));
        return new EncryptedPrivateKeyInfo(algId, enc).getEncoded(ASN1Encoding.DER);
    }

    /** PBKDF1-SHA1 then KISA's key/IV split. */
    private static byte[][] seedKeyAndIv(byte[] password, byte[] salt, int count) {
        Digest sha1 = new SHA1Digest();
        byte[] dk = new byte[sha1.getDigestSize()];
        sha1.update(password, 0, password.length);
        sha1.update(salt, 0, salt.length);
        sha1.doFinal(dk, 0);
        for (int i = 1; i < count; i++) {
            sha1.update(dk, 0, dk.length);
            sha1.doFinal(dk, 0);
        }
        byte[] key = Arrays.copyOfRange(dk, 0, 16);
        byte[] ivHash = new byte[sha1.getDigestSize()];
        sha1.update(dk, 16, 4);
        sha1.doFinal(ivHash, 0);
        byte[] iv = Arrays.copyOfRange(ivHash, 0, 16);
        return new byte[][] { key, iv };
    }

    private static byte[] cbc(boolean encrypt, BlockCipher engine, byte[] key, byte[] iv, byte[] data) throws Exception {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine), new PKCS7Padding());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, out, 0);
        n += c.doFinal(out, n);
        return n == out.length ? out : Arrays.copyOf(out, n);
    }
}
