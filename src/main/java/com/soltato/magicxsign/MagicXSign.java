/*
 * Wraps the DSToolkit library in one stateful object that covers certificate storage, CMS signing
 * and enveloping, symmetric and asymmetric crypto, VID checks, PFX import and export, and CMP
 * issuance. Signing, decrypting and VID methods decrypt a stored private key with Pkcs5 and the
 * caller's password and make one toolkit call. Then, in a finally block, they null the shared
 * scratch fields and overwrite the password bytes with zeros. Certificates live in a CertDatabase,
 * a DiskStore or both, as mediaFlags selects; a flat index is split across the families 1, 2, 4
 * and 8, and then into DB rows before disk entries. Init must run first, then MEDIA_Load before
 * any MEDIA_ call, and CMS_Sign_Init before the TBS and Compose pair. All state sits in instance
 * fields and nothing here synchronises, so one instance serves one caller at a time.
 */
package com.soltato.magicxsign;

import android.content.Context;
import android.text.format.DateFormat;

import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.cert.CertPathValidator;
import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cms.EnvelopedData;
import com.soltato.dstoolkit.cms.SignedData;
import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.KeyGenerator;
import com.soltato.dstoolkit.crypto.MessageDigest;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.PublicKey;
import com.soltato.dstoolkit.crypto.Random;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.crypto.Signature;
import com.soltato.dstoolkit.pkcs.Pkcs12;
import com.soltato.dstoolkit.pkcs.Pkcs5;
import com.soltato.dstoolkit.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

public class MagicXSign
{

	/**
	 * Scratch certificate shared by many methods; CERT_GetAttribute with isChangedCert false reads
	 * whatever is left here, while the signing, decrypting and VID methods set it to null in their
	 * finally blocks.
	 */
	private X509Certificate cert = null;
	/**
	 * Plaintext key that Pkcs5.decrypt produced; each method that fills it sets it back to null
	 * before returning.
	 */
	private PrivateKey privateKey = null;
	/**
	 * Carries state from CMS_Sign_Init through CMS_Sign_GetTBSData to CMS_Sign_Compose;
	 * CMS_SignData nulls it and CMS_VerifyData replaces it, so running either in between breaks
	 * that three-step sequence.
	 */
	private SignedData signedData = null;
	private Pkcs5 pkcs5 = null;
	private Pkcs12 pkcs12 = null;
	/**
	 * Filled by CRYPTO_GenKeyAndIV, CRYPTO_SetKeyAndIV and CMS_EncryptData; CRYPTO_Encrypt,
	 * CRYPTO_Decrypt, CRYPTO_GetKey and CRYPTO_GetIV read it, and while it is null they fail
	 * through handleException.
	 */
	private SecretKey secretKey = null;
	/**
	 * Created lazily by the CERT_AddTrusted* and CERT_VerifyCert methods and kept across calls, so
	 * trusted certificates build up; Finish leaves it in place.
	 */
	private CertPathValidator certPathValidator = null;

	private CertDatabase db = null;
	private DiskStore disk = null;
	private CmpClient cmp = null;

	/**
	 * Row count of the DB table last counted by a MEDIA_ read, delete or password change; disk
	 * positions are computed as the flat index minus this value, so it must describe the same
	 * certificate type and key flag as the read that uses it. MEDIA_UnLoad and Finish reset it to
	 * 0.
	 */
	private int dbCount = 0;
	private Context context = null;
	/**
	 * deviceType, deviceIndex and keyFlag come from MEDIA_Load; deviceIndex picks the DB slot,
	 * deviceType is also tested as a family bitmask against nCertType when disk entries are
	 * counted, and keyFlag is the default key type for the index-mapping overloads.
	 */
	private int deviceType = 0;
	private int deviceIndex = 0;
	private int keyFlag = 0;
	/**
	 * Bit value 1 turns on the CertDatabase and bit value 2 the DiskStore; both may be set, and
	 * reads then try the DB first and fall back to the disk.
	 */
	private int mediaFlags = 0;
	/**
	 * Root directory handed to DiskStore.load, kept so MEDIA_ReLoad can reopen the same place.
	 */
	private String diskPath = null;

	/**
	 * Written by setVerifyConf (the dstkconf directory) and by CMP_VIDInfo (the cmpcert
	 * directory), so the last writer wins; CERT_VerifyCertEX calls setVerifyConf again before it
	 * uses the value.
	 */
	private String confDirPath = null;

	private boolean ready = false;
	private boolean verified = false;
	private static boolean debugMode = false;
	/**
	 * Appended after "<alg>/CBC/" by CRYPTO_Encrypt and CRYPTO_Decrypt, so both sides must run
	 * with the same value.
	 */
	private String paddingType = "PKCS5";
	public static final String O_MPKI_CA = "org";
	

	/**
	 * Holds one certificate and key pair produced by PFX_Import; the outer class sets the private
	 * fields directly, and the getters hand back the stored arrays themselves.
	 */
	public class CertPFX
	{
		private byte [] cert = null;
		private byte [] key = null;
		private int flag = 0; /* 0 : Not Protected Key, 2 : Protected Key */

		public byte [] getCert()
		{
			return this.cert;
		}

		public byte [] getKey()
		{
			return this.key;
		}

		public int getFlag()
		{
			return this.flag;
		}
	}

	/**
	 * MagicXSign 라이브러리를 초기화한다.
	 * 
	 * @param context 메모리 접근을 위한 컨텍스트
	 * @param exLevel 예외 처리 레벨
	 * @throws MagicXSign_Exception
	 */
	public void Init(Context context, int exLevel) throws MagicXSign_Exception
	{
		// Sets the exception level first so the trace and error handling that follow already use
		// it. DSToolkit starts with "." as its path, a new CmpClient replaces any earlier one, and
		// the Context is stored; setVerifyConf, the CertDatabase in MEDIA_Load and CMP_VIDInfo all
		// need that Context.
		try
		{
			MagicXSign_Exception.setExceptionLevel(exLevel, 0);    // Exception Level 설정

			MagicXSign_Exception.trace("MagicXSign", "Init", 1, 101);
			DSToolkit.init(".");
			this.cmp = new CmpClient();
			this.context = context;
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "Init", 3, 101);
	}

	/**
	 * DSTOOLKIT를 지정한 설정파일 경로로 초기화한다.
	 * 
	 * @param filePath 설정파일 경로
	 * @param exLevel 예외 처리 레벨
	 * @throws MagicXSign_Exception
	 */
	public void init(String filePath, int exLevel) throws MagicXSign_Exception
	{
		// Unlike Init, this one takes the toolkit path from the caller and does not store a
		// Context, so methods that reach this.context fail unless Init also ran.
		try
		{
			MagicXSign_Exception.setExceptionLevel(exLevel, 0);

			MagicXSign_Exception.trace("MagicXSign", "init", 1, 101);
			DSToolkit.init(filePath);
			this.cmp = new CmpClient();
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "Init", 3, 101);
	}

	/**
	 * MagicXSign 라이브러리의 버전을 리턴한다.
	 */
	public String GetVersion()
	{
		return "1.0.9.1";
	}
	
	/**
	 * 라이브러리를 종료한다.
	 * @throws MagicXSign_Exception
	 */
	public void Finish() throws MagicXSign_Exception
	{
		// Releases the DB, the disk store and the CMP client and nulls them, so later MEDIA_ calls
		// report "not ready" and CMP calls fail until Init and MEDIA_Load run again;
		// certPathValidator, secretKey, pkcs12, context and the media settings stay as they were.
		MagicXSign_Exception.trace("MagicXSign", "Finish", 1, 101);
		try
		{
			this.cert = null;
			this.privateKey = null;
			this.signedData = null;
			this.pkcs5 = null;
			if (db != null)
				db.close();
			this.db = null;
			if (this.disk != null)
				this.disk.release();
			this.disk = null;
			if (this.cmp != null)
				this.cmp.release();
			this.cmp = null;
			this.dbCount = 0;
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "Finish", 3, 101);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CMS
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * CMS 형식의 전자서명 데이터를 생성하기 위한 초기화를 하는 함수다.
	 * @param binCert 전자서명을 위한 인증서
	 * @param type CMS 전자서명 타입
	 * @param message CMS 생성을 위한 입력 데이터
	 * @throws MagicXSign_Exception
	 */
	public void CMS_Sign_Init(byte [] binCert, int type, byte [] message) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_Init", 1, 101);

		try
		{
			// The certificate and the SignedData holding the message are the only state that
			// CMS_Sign_GetHashAlgo, CMS_Sign_GetTBSData and CMS_Sign_Compose read, so this call
			// must come first and any method that resets cert or signedData must not run in
			// between.
			this.cert = new X509Certificate(binCert);
			this.signedData = new SignedData(type);
			this.signedData.setMessage(message);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_Init", 3, 101);
	}

	/**
	 * 사용자가 입력한 인증서의 Hash 알고리즘 정보를 리턴한다.
	 * @return Hash 알고리즘 이름(SHA1, SHA256)
	 * @throws MagicXSign_Exception
	 */
	public String CMS_Sign_GetHashAlgo() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_GetHashAlgo", 1, 101);

		String hashAlgo = null;
		try
		{
			// Matches case-sensitive substrings: "sha256WithRSAEncryption" gives SHA256, while
			// "SHA256withRSA" in capitals contains neither lowercase pattern and falls to the SHA1
			// default, as does any other name.
			String sigAlgName = this.cert.getSigAlgName();
			if (sigAlgName.contains("sha1"))
				hashAlgo = "SHA1";
			else if (sigAlgName.contains("sha256"))
				hashAlgo = "SHA256";
			else
				hashAlgo = "SHA1";
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_GetHashAlgo", 3, 101);
		return hashAlgo;
	}

	/**
	 * TBSData 생성에 필요한 정보
	 * @param hashAlgo hash 알고리즘 정보
	 * @return TBSData 생성
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMS_Sign_GetTBSData(String hashAlgo) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_GetTBSData", 1, 101);
		byte [] binRet = null;
		try
		{
			// With a null algorithm the hash follows the certificate's signature algorithm; the
			// bytes returned are what an outside signer signs, and its result goes back through
			// CMS_Sign_Compose.
			if (hashAlgo == null)
				hashAlgo = CMS_Sign_GetHashAlgo();
			binRet = this.signedData.makeTBSData(this.cert, hashAlgo);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_GetTBSData", 3, 101);
		return binRet;
	}

	/**
	 * 받은 서명값이랑 인증서를 바탕으로 CMS형식의 전자서명 값을 생성하고 리턴하는 함수다
	 * @param binSubSig 서명값
	 * @return CMS형식의 전자서명 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMS_Sign_Compose(byte [] binSubSig) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_Compose", 1, 101);
		byte [] binRet = null;
		try
		{
			// Uses the certificate, message and TBS state built up by the earlier two steps on
			// this same instance; without them signedData is null and the failure goes to
			// handleException.
			binRet = this.signedData.compose(binSubSig);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_Sign_Compose", 3, 101);
		return binRet;
	}
	
	/**
	 * 전자서명을 수행하는 함수다
	 * @param certSaveType 인증서가 저장된 DB Table Type
	 * @param type CMS 형식의 전자서명 데이터 타입
	 * @param certIndex 서명할 인증서의 인덱스
	 * @param password 서명할 인증서의 비밀번호
	 * @param binPlainData 원문 데이터
	 * @return CMS형식의 전자서명 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMS_SignData(int certSaveType, int type, int certIndex, String password, byte [] binPlainData) throws MagicXSign_Exception
	{
		// getBytes builds a new array, so zeroing it in the byte overload never touches the
		// caller's String.
		return CMS_SignData(certSaveType, type, certIndex, password.getBytes(), binPlainData);
	}

	public byte [] CMS_SignData(int certSaveType, int type, int certIndex, byte [] password, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_SignData", 1, 101);

		byte [] binRet = null;
		try
		{
			// Always reads with key flag 0x01 whatever keyFlag holds; certSaveType names the
			// family table directly, and the certificate and the key come from the same certIndex
			// so they form a pair.
			byte [] binCert = MEDIA_ReadCert(certSaveType, certIndex, 0x01, null);
			if (binCert == null)
				throw new Exception("Read Cert is Failed");
			MagicXSign_Exception.trace("MagicXSign", "binCert : " + binCert.length, 2, 101);

			byte [] binKey = MEDIA_ReadPriKey(certSaveType, certIndex, 0x01);
			if (binKey == null)
				throw new Exception("Read Key is Failed");
			MagicXSign_Exception.trace("MagicXSign", "binKey : " + binKey.length, 2, 101);

			MagicXSign_Exception.trace("MagicXSign", "inBuf : " + new String(binPlainData) + " inBuf Len : " + binPlainData.length, 2, 101);

			this.signedData = new SignedData(type);
			this.pkcs5 = new Pkcs5();
			this.cert = new X509Certificate(binCert);
			// A wrong password makes Pkcs5.decrypt fail; the catch turns this into a null result
			// after handleException.
			this.privateKey = this.pkcs5.decrypt(binKey, password);
			this.signedData.setMessage(binPlainData);

			binRet = this.signedData.generate(this.cert, this.privateKey);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
			binRet = null;
		}
		finally
		{
			// Runs on success and on failure alike: the caller's password array is overwritten
			// with zeros and the scratch fields are cleared, so CERT_GetAttribute with
			// isChangedCert false no longer sees this certificate.
			for (int i = 0; i < password.length;i++)
			{
				password[i] = 0;
			}
			this.signedData = null;
			this.pkcs5 = null;
			this.cert = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_SignData", 3, 101);
		return binRet;
	}

	/**
	 * Maps a flat index over the families 1, 2, 4 and 8 in that order, using per-family counts
	 * that ignore key type; for example, with counts 2, 3, 0, 1 the index 4 skips family 1 (4-2=2)
	 * and lands on family 2 at position 2.
	 */
	public byte [] CMS_SignData(int type, int nCertIndex, String password, byte [] binPlainData) throws MagicXSign_Exception
	{
		int nCertType = 0;
		int nCountIndex = 0;

		try
		{

			// An index equal to the total passes this test but matches no family in the chain
			// below, so type and position stay 0, just as for a larger index.
			if (nCertIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
				nCountIndex = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1);
				if (typeCount > nCertIndex)
				{
					nCertType = 1;
					nCountIndex = nCertIndex;
				}
				else
				{
					nCertIndex = nCertIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2);
					if (typeCount > nCertIndex)
					{
						nCertType = 2;
						nCountIndex = nCertIndex;
					}
					else
					{
						nCertIndex = nCertIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4);
						if (typeCount > nCertIndex)
						{
							nCertType = 4;
							nCountIndex = nCertIndex;
						}
						else
						{
							nCertIndex = nCertIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8);
							if (typeCount > nCertIndex)
							{
								nCertType = 8;
								nCountIndex = nCertIndex;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// If counting throws, the method still signs, with type 0 and position 0; any failure
			// then shows up inside the five-argument overload.
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
			nCertType = 0;
			nCountIndex = 0;
		}
		return CMS_SignData(nCertType, type, nCountIndex, password.getBytes(), binPlainData);
	}

	public byte [] CMS_SignData(int type, int nCertIndex, byte [] password, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_SignData", 1, 101);

		byte [] binRet = null;
		try
		{
			// Here the three-argument reads do the family split themselves, with keyFlag used both
			// for the counts and for the key type of the certificate and the key.
			byte [] binCert = MEDIA_ReadCert(nCertIndex, this.keyFlag, null);
			if (binCert == null)
				throw new Exception("Read Cert is Failed");
			MagicXSign_Exception.trace("MagicXSign", "binCert : " + binCert.length, 2, 101);

			byte [] binKey = MEDIA_ReadPriKey(nCertIndex, this.keyFlag);
			if (binKey == null)
				throw new Exception("Read Key is Failed");
			MagicXSign_Exception.trace("MagicXSign", "binKey : " + binKey.length, 2, 101);

			MagicXSign_Exception.trace("MagicXSign", "inBuf : " + new String(binPlainData) + " inBuf Len : " + binPlainData.length, 2, 101);

			this.signedData = new SignedData(type);
			this.pkcs5 = new Pkcs5();
			this.cert = new X509Certificate(binCert);
			this.privateKey = this.pkcs5.decrypt(binKey, password);
			this.signedData.setMessage(binPlainData);

			binRet = this.signedData.generate(this.cert, this.privateKey);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
			binRet = null;
		}
		finally
		{
			for (int i = 0; i < password.length;i++)
			{
				password[i] = 0;
			}
			this.signedData = null;
			this.pkcs5 = null;
			this.cert = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_SignData", 3, 101);
		return binRet;
	}

	/**
	 * 서명위젯의 VID가 포함된 EnvelopedData를 생성하기 위한 함수다
	 * <br>
	 * 키관리용 인증서로 VID를 검증한 뒤, 매번 새로 생성한 세션키를 서명위젯 인증서의 공개키로 암호화한다
	 * <br>
	 * 정상적으로 생성되었을 경우에는 아래의 구조를 갖게 된다
	 * <br>
	 * [ Asymmetric Key ] ENC (SEED 세션키)
	 * <br>
	 * [ Symmetric Key(SEED/CBC/PKCS5) ] ENC (VID + Random)
	 * @param ngca_rsa_cert NGCA 서명위젯 인증서
	 * @param txDataInfo 검증할 VID 데이터
	 * @param password 키관리용 개인키 복호화 비밀번호
	 * @param certIndex 키관리용 인증서의 인덱스
	 * @return EnvelopedData
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMS_SF_makeEnvelopedVID(byte [] ngca_rsa_cert, String txDataInfo, String password, int certIndex) throws MagicXSign_Exception
	{
		// Both Strings are turned into new arrays, which the byte overload zeroes in its finally
		// block.
		return CMS_SF_makeEnvelopedVID(ngca_rsa_cert, txDataInfo.getBytes(), password.getBytes(), certIndex);
	}

	public byte [] CMS_SF_makeEnvelopedVID(byte [] ngca_rsa_cert, byte [] txDataInfo, byte [] password, int certIndex) throws MagicXSign_Exception
	{
		// The DER for VID plus random is built in this fixed 64-byte buffer; if the pair is too
		// long, put throws and the catch returns null.
		ByteBuffer bufPlainData = ByteBuffer.allocate(64);
		byte [] keyIV = new byte[16];
		byte [] binRet = null;
		try
		{
			// The key-management certificate and key are read with key flag 2; the early returns
			// still run the finally block, so password and txDataInfo are zeroed even then.
			byte [] binKMCert = MEDIA_ReadCert(certIndex, 2, null);
			if (binKMCert == null)
			{
				MagicXSign_Exception.trace("CMS_SF_makeEnvelopedVID", "Get Km Cert is Failed", 2, 301);
				return null;
			}

			byte [] binKMPri = MEDIA_ReadPriKey(certIndex, 2);
			if (binKMPri == null)
			{
				MagicXSign_Exception.trace("CMS_SF_makeEnvelopedVID", " Get Km PriKey is Failed", 2, 301);
				return null;
			}

			this.pkcs5 = new Pkcs5();
			byte [] binVID = txDataInfo;
			this.cert = new X509Certificate(binKMCert);
			this.privateKey = this.pkcs5.decrypt(binKMPri, password);
			// The random is taken from the decrypted key-management key; verifyVID throws when the
			// VID does not match it, which ends the method with null before any session key is
			// made.
			byte [] binKMRandom = this.privateKey.getRandomForVID();
			this.cert.verifyVID(binVID, binKMRandom);
			Random random = new Random();
			// A new 16-byte session key is drawn on every call and later becomes the SEED key.
			byte [] sessionKey = random.generateRandom(16);
			// this.cert is replaced by the widget certificate, whose public key wraps the session
			// key.
			this.cert = new X509Certificate(ngca_rsa_cert);
			Cipher asymInstance = Cipher.getInstance(this.cert.getSubjectPublicKeyInfo().getKeyAlg());
			asymInstance.init(1, this.cert.getSubjectPublicKeyInfo());
			byte [] binEnvSeedKey = asymInstance.doFinal(sessionKey);
			// Writes SEQUENCE (0x30) { PrintableString (0x13) VID, BIT STRING (0x03) with a
			// leading zero unused-bits byte and the random }, each length as a single short-form
			// byte. Example: a 20-byte VID and a 20-byte random give an outer length of 20+20+5=45
			// and 47 bytes in all.
			bufPlainData.put((byte)0x30);
			bufPlainData.put((byte)(binVID.length + binKMRandom.length + 5));
			bufPlainData.put((byte)0x13);
			bufPlainData.put((byte)binVID.length);
			bufPlainData.put(binVID, 0, binVID.length);
			bufPlainData.put((byte)0x03);
			bufPlainData.put((byte)(binKMRandom.length + 1));
			bufPlainData.put((byte)0x00);
			bufPlainData.put(binKMRandom, 0, binKMRandom.length);

			// flip and get copy out only the bytes written, not the whole 64-byte buffer.
			byte [] binPlainData = new byte[bufPlainData.position()];
			bufPlainData.flip();
			bufPlainData.get(binPlainData, 0, binPlainData.length);

			// The generator only supplies a SEED key object; its key and IV are then replaced with
			// the session key and keyIV.
			SecretKey wpkiSymmetricKey = KeyGenerator.getInstance("SEED").generateKey();
			wpkiSymmetricKey.setKeyAndIv(sessionKey, keyIV);
			Cipher symInstance = Cipher.getInstance("SEED/CBC/PKCS5");
			symInstance.init(1, wpkiSymmetricKey);
			byte [] binEnvData = symInstance.doFinal(binPlainData);

			// The result is the wrapped session key followed by the SEED ciphertext with no length
			// field, so a receiver must split it using the length of the wrapped key.
			ByteBuffer bufEnvelopedVID = ByteBuffer.allocate(binEnvSeedKey.length + binEnvData.length);
			bufEnvelopedVID.put(binEnvSeedKey, 0, binEnvSeedKey.length);
			bufEnvelopedVID.put(binEnvData, 0, binEnvData.length);
			binRet = bufEnvelopedVID.array();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			this.cert = null;
			this.privateKey = null;
			this.pkcs5 = null;
			for (int i = 0; i < password.length;i++)
				password[i] = 0;
			// The caller's VID array is zeroed together with the password, so it cannot be reused
			// after this call.
			for (int i = 0; i < txDataInfo.length;i++)
			{
				txDataInfo[i] = 0;
			}
		}
		return binRet;
	}

	public byte [] CMS_VerifyData(int exLevel, byte [] binSignedData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_VerifyData", 1, 101);
		byte [] binRet = null;
		try
		{
			// verify throws when the signature does not check out; the embedded message is read
			// only after it succeeds, and a failure returns null.
			this.signedData = new SignedData();
			this.signedData.verify(binSignedData);
			MagicXSign_Exception.trace("MagicXSign", "inBuf : " + binSignedData + " inBuf Len : " + binSignedData.length, 2, 101);

			binRet = this.signedData.getMessage();
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
			binRet = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_VerifyData", 3, 101);
		return binRet;
	}

	public byte [] CMS_EncryptData(int type, String recipientValue, byte [] recipientCert, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_EncryptData", 1, 101);
		byte [] binRet = null;
		try
		{
			// Builds an envelope for exactly one recipient certificate; the content key it used is
			// kept in secretKey, so CRYPTO_GetKey and CRYPTO_GetIV return it afterwards.
			EnvelopedData envelopedData = new EnvelopedData(type, recipientValue);
			this.cert = new X509Certificate(recipientCert);
			envelopedData.addRecipient(this.cert);
			binRet = envelopedData.generate(binPlainData);
			this.secretKey = envelopedData.getSecretKey();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			this.cert = null;
		}

		MagicXSign_Exception.trace("MagicXSign", "CMS_EncryptData", 3, 101);
		return binRet;
	}

	public byte [] CMS_DecryptData(byte [] binKMCert, byte [] binKMPri, String password, byte [] binEnvelopedData) throws MagicXSign_Exception
	{
		return CMS_DecryptData(binKMCert, binKMPri, password.getBytes(), binEnvelopedData);
	}

	public byte [] CMS_DecryptData(byte [] binKMCert, byte [] binKMPri, byte [] password, byte [] binEnvelopedData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMS_DecryptData", 1, 101);

		byte [] binRet = null;
		try
		{
			// The key-management certificate and encrypted key come from the caller, not from the
			// loaded media.
			EnvelopedData envelopedData = new EnvelopedData();
			this.cert = new X509Certificate(binKMCert);
			this.pkcs5 = new Pkcs5();
			this.privateKey = this.pkcs5.decrypt(binKMPri, password);
			binRet = envelopedData.process(binEnvelopedData, this.cert, this.privateKey);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
			binRet = null;
		}
		finally
		{
			for (int i = 0; i < password.length;i++)
			{
				password[i] = 0;
			}
			this.cert = null;
			this.pkcs5 = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CMS_DecryptData", 3, 101);
		return binRet;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CMS END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// CERT
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 사용자가 입력한 인증서에 대해 attrType에 따른 정보를 리턴
	 * @param binCert 서명,암호화를 위해 입력한 인증서
	 * @param attrType 받고자하는 인증서 정보의 타입
	 * @param isChangedCert 새 인증서를 읽어야 한다면 true, 이미 읽은 인증서를 사용한다면 false
	 * @return Attribute
	 * @throws MagicXSign_Exception
	 */
	public String CERT_GetAttribute(byte [] binCert, int attrType, boolean isChangedCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetAttribute", 1, 101);
		String strRet = null;
		try
		{
			// With false, the certificate left in this.cert is reused; because many methods null
			// that field, the first call after them must pass true, or the null certificate fails
			// and null is returned.
			if (isChangedCert)
			{
				MagicXSign_Exception.trace("MagicXSign", "First Load Cert : " + binCert + " CertLen : " + binCert.length, 2, 101);
				this.cert = new X509Certificate(binCert);
			}

			MagicXSign_Exception.trace("MagicXSign", "CERT TYPE[" + attrType + "]", 2, 101);
			switch (attrType)
			{
				case 1:
					strRet = "V" + this.cert.getVersion();
					break;
				case 2:
				{
					// toByteArray keeps a sign byte, so serial 128 becomes the two bytes 00 80
					// before hex conversion, while case 19 gives the decimal text "128".
					BigInteger iSerial = this.cert.getSerialNumber();
					byte [] binSerial = iSerial.toByteArray();
					strRet = CertUtil.toHexString(binSerial, binSerial.length);
				}
					break;
				case 3:
					strRet = this.cert.getIssuerDN();
					break;
				case 4:
					// Formats the start of validity as year-month-day and 24-hour time with
					// Android's DateFormat; case 5 does the same for the end of validity.
					strRet = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss", this.cert.getNotBefore());
					break;
				case 5:
					strRet = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss", this.cert.getNotAfter());
					break;
				case 6:
					strRet = this.cert.getSubjectDN();
					break;
				case 7:
					// Gives the key algorithm name followed by the key length in parentheses.
					strRet = this.cert.getSubjectPublicKeyInfo().getKeyAlg() + "(" + this.cert.getSubjectPublicKeyInfo().getKeyLen() + ")";
					break;
				case 8:
				{
					PublicKey pub = this.cert.getSubjectPublicKeyInfo();
					byte [] binPuk = pub.getKey();
					// Gives hex text of the key bytes that extractRsaPubKey pulls from the encoded
					// public key, which are the same bytes CERT_GetKeyID hashes.
					byte [] rsaKey = extractRsaPubKey(binPuk);
					strRet = CertUtil.toHexString(rsaKey, rsaKey.length);
				}
					break;
				case 9:
					strRet = this.cert.getAIA();
					break;
				case 10:
					strRet = this.cert.getAuthorityKeyID();
					break;
				case 11:
					strRet = this.cert.getSubjectKeyID();
					break;
				case 12:
					strRet = this.cert.getKeyUsage();
					break;
				case 13:
					strRet = this.cert.getCertPolicy(false);
					break;
				case 14:
					strRet = this.cert.getCertPolicy(true);
					break;
				case 15:
					strRet = this.cert.getSubjectAltName();
					break;
				case 16:
					strRet = this.cert.getCRLDP();
					break;
				case 17:
					strRet = this.cert.getRealName();
					break;
				case 18:
					strRet = this.cert.getSigAlgName();
					break;
				case 19:
					BigInteger iSerial = this.cert.getSerialNumber();
					strRet = iSerial.toString();
					break;
				default:
					strRet = null;
					// Any unknown type is reported through reportError, and the method returns
					// null instead of throwing here.
					MagicXSign_Exception.reportError("PKI", 1013, "Not Supported Attribute Type[" + attrType + "]", 2, 301);
			}
		}
		catch (Exception e)
		{
			strRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetAttribute", 3, 101);
		return strRet;
	}

	/**
	 * 사용자가 입력한 인증서의 RSA Public Key 정보에 대한 해쉬값을 리턴한다.
	 * RSA Public Key : shaHash(RSAPubKey) : 20
	 * @param binCert 서명,암호화를 위해 입력한 인증서
	 * @return CertKeyID
	 * @throws MagicXSign_Exception
	 */
	public byte [] CERT_GetKeyID(byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_GeyKeyID", 1, 101);

		byte [] binRet = null;
		try
		{
			// Uses a local certificate, so this.cert is left as it was; the SHA1 digest of the
			// extracted key bytes is 20 bytes long.
			X509Certificate cert = new X509Certificate(binCert);
			PublicKey pub = cert.getSubjectPublicKeyInfo();
			byte [] binPuk = pub.getKey();
			byte [] rsaKey = extractRsaPubKey(binPuk);

			MessageDigest md = MessageDigest.getInstance("SHA1");
			binRet = md.digest(rsaKey);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
			binRet = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetKeyID", 3, 101);
		return binRet;
	}

	/**
	 * 사용자가 입력한 인증서의 Subject Key Identifier을 리턴한다.
	 * @param binCert 서명,암호화를 위해 입력한 인증서
	 * @return SubjectKeyID
	 * @throws MagicXSign_Exception
	 */
	public byte [] CERT_GetSubjectKeyID(byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetSubjectKeyID", 1, 101);
		byte [] binRet = null;
		try
		{
			X509Certificate cert = new X509Certificate(binCert);
			// Returns the platform-charset bytes of the string form that getSubjectKeyID gives,
			// not a separately decoded binary value.
			binRet = cert.getSubjectKeyID().getBytes();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetSubjectKeyID", 3, 101);
		return binRet;
	}

	public byte [] PRIKEY_Decrypt(byte [] binProtectedKey, String password) throws MagicXSign_Exception
	{
		return PRIKEY_Decrypt(binProtectedKey, password.getBytes());
	}

	/**
     * 사용자가 입력한 암호화된 개인키를 비밀번호로 복호화한다
     * @param binProtectedKey 전자서명, 암호화를 위해 입력한 개인키.
     * @return 복호화된 개인키
	 * @throws MagicXSign_Exception
	 */
	public byte [] PRIKEY_Decrypt(byte [] binProtectedKey, byte [] password) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "PRIKEY_Decrypt", 1, 101);
		byte [] binRet = null;
		try
		{
			// Returns the plaintext key bytes to the caller, who then owns them; the password
			// array is zeroed whatever the outcome.
			this.pkcs5 = new Pkcs5();
			PrivateKey privateKey = this.pkcs5.decrypt(binProtectedKey, password);
			binRet = privateKey.getKey();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			for (int i = 0; i < password.length;i++)
				password[i] = 0;
			this.pkcs5 = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "PRIKEY_Decrypt", 3, 101);
		return binRet;
	}

	public boolean CERT_AddTrustedCert(byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 1, 101);
		// The validator is created outside the try with the default constructor; addCACert records
		// an intermediate certificate, while CERT_AddTrustedRootCert uses addTrustedRootCert
		// instead.
		if (this.certPathValidator == null)
			this.certPathValidator = new CertPathValidator();
		boolean bRet = false;
		try
		{
			X509Certificate x509Cert = new X509Certificate(binCert);
			this.certPathValidator.addCACert(x509Cert);
			MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 3, 101);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 3, 101);
		return bRet;
	}

	public boolean CERT_AddTrustedRootCert(byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 1, 101);
		if (this.certPathValidator == null)
			this.certPathValidator = new CertPathValidator();
		boolean bRet = false;
		try
		{
			X509Certificate x509Cert = new X509Certificate(binCert);
			this.certPathValidator.addTrustedRootCert(x509Cert);
			MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 3, 101);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCert", 3, 101);
		return bRet;
	}

	public boolean CERT_AddTrustedCertEX(byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCertEX", 1, 101);
		// Rewrites the config file on every call; the constructor that takes the config path runs
		// only if no earlier method has already created the validator.
		setVerifyConf();
		boolean bRet = false;
		try
		{
			if (this.certPathValidator == null)
				this.certPathValidator = new CertPathValidator(this.confDirPath + "/" + "DSToolkitV30.conf");

			X509Certificate x509Cert = new X509Certificate(binCert);
			this.certPathValidator.addTrustedRootCert(x509Cert);
			MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCertEX", 3, 101);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_AddTrustedCertEX", 3, 101);
		return bRet;
	}

	public boolean CERT_VerifyCert(int nRangeNum, byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCert", 1, 101);
		// The first call builds the validator for this range, and later calls only change its
		// range; validate signals failure by throwing, so true means no exception was raised.
		if (this.certPathValidator == null)
			this.certPathValidator = new CertPathValidator(nRangeNum);
		else
			this.certPathValidator.setVerifyRange(nRangeNum);

		boolean bRet = false;
		try
		{
			X509Certificate x509Cert = new X509Certificate(binCert);
			this.certPathValidator.validate(x509Cert);

			MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCert", 3, 101);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCert", 3, 101);
		return bRet;
	}

	public boolean CERT_VerifyCertEX(int nRangeNum, int itype, byte [] binCert) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCertEX", 1, 101);
		setVerifyConf();

		boolean bRet = false;
		try
		{
			// Needs a validator from an earlier call such as CERT_AddTrustedCertEX; without one it
			// fails with code 1544 and returns false.
			if (this.certPathValidator == null)
				throw new MagicXSign_Exception("Did't perform CERT_AddTrustedCertEX()", 1544);

			// Re-initialises DSToolkit from the directory setVerifyConf has just written,
			// replacing the path that Init set for everything else that runs afterwards.
			DSToolkit.init(this.confDirPath);
			this.certPathValidator.setRevokationCheck(itype);
			X509Certificate x509Cert = new X509Certificate(binCert);
			this.certPathValidator.validate(nRangeNum, x509Cert);

			MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCertEX", 3, 101);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_VerifyCertEX", 3, 101);
		return bRet;
	}

	/**
	 * asset의 검증 설정파일을 앱 내부 디렉토리로 복사한다
	 */
	private void setVerifyConf() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_SetVerifyConf", 1, 101);
		try
		{
			// Copies the bundled DSToolkitV30.conf asset into the app-private dstkconf directory
			// on every call, overwriting any earlier copy, and records that directory in
			// confDirPath.
			File dir = this.context.getDir("dstkconf", Context.MODE_PRIVATE);
			this.confDirPath = dir.getAbsolutePath();
			String confPath = this.confDirPath + "/" + "DSToolkitV30.conf";
			File f = new File(confPath);
			InputStream is = null;
			try
			{
				is = this.context.getAssets().open("DSToolkitV30.conf");
			}
			catch (IOException e)
			{
				throw new MagicXSign_Exception("Don't Exist ConfigFile", 1545);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[1024];
			int len;
			try (InputStream in = is)
			{
				// Reads in 1024-byte chunks until read returns -1, then writes the whole buffered
				// file in a single write.
				while ((len = in.read(buf, 0, buf.length)) != -1)
					bos.write(buf, 0, len);
			}

			bos.flush();

			try (FileOutputStream fos = new FileOutputStream(f))
			{
				fos.write(bos.toByteArray());
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_SetVerifyConf", 1, 101);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CERT END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// MEDIA
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 인증서를 저장한 장소를 지정하고 연다. Disk 저장일 경우엔 Path까지 지정한다
	* @param deviceType 장치타입
	* @param deviceIdx 장치내의 슬롯 인덱스
	* @param keyFlag  로드할 인증서의 개인키 타입
	* @param flags  저장장소 지정 플래그(1: DB, 2: Disk)
	* @param strFileMainPath Disk 사용시 저장 디렉토리 시작점
	* @throws MagicXSign_Exception
	 */
	public void MEDIA_Load(int deviceType, int deviceIdx, int keyFlag, int flags, String strFileMainPath) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_Load", 1, 101);
		// The settings are stored before the try, so they stay even if opening fails; an open DB
		// is closed and reopened, the disk store is replaced, and diskPath is saved for
		// MEDIA_ReLoad.
		this.deviceType = deviceType;
		this.deviceIndex = deviceIdx;
		this.keyFlag = keyFlag;
		this.mediaFlags = flags;
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db != null)
					this.db.close();
				this.db = new CertDatabase(this.context);
				this.db.open();
			}
			if ((this.mediaFlags & 2) != 0)
			{
				this.disk = new DiskStore();
				this.disk.load(this.deviceType, this.deviceIndex, keyFlag, strFileMainPath);
				this.diskPath = strFileMainPath;
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_Load", 3, 101);
	}

	public void MEDIA_ReLoad() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_Load", 1, 101);
		try
		{
			// Reopens with the settings MEDIA_Load stored; the disk store is released before it is
			// replaced here.
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db != null)
					this.db.close();
				this.db = new CertDatabase(this.context);
				this.db.open();
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk != null)
					this.disk.release();
				this.disk = new DiskStore();
				this.disk.load(this.deviceType, this.deviceIndex, this.keyFlag, this.diskPath);
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReLoad", 3, 101);
	}

	public int MEDIA_GetCertCount() throws MagicXSign_Exception
	{
		int nRet = 0;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 1, 101);
		try
		{
			// A failure to requery the cursors is ignored and counting goes on; the total adds the
			// four family tables to the whole disk count, and any other failure gives 0.
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				try
				{
					this.db.requeryCursors();
				}
				catch (Exception exception)
				{ /* ERROR가 나도 다른 필드를 선택한다*/ }

				nRet += this.db.getTableCount(1, this.deviceIndex);
				nRet += this.db.getTableCount(2, this.deviceIndex);
				nRet += this.db.getTableCount(4, this.deviceIndex);
				nRet += this.db.getTableCount(8, this.deviceIndex);
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);
				else
					nRet += this.disk.getCertCount();
			}
		}
		catch (Exception e)
		{
			nRet = 0;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 3, 101);
		return nRet;
	}

	public int MEDIA_GetCertCount(int nCertType) throws MagicXSign_Exception
	{
		int nRet = 0;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				try
				{
					this.db.requeryCursors();
				}
				catch (Exception exception)
				{
					/* ERROR가 나도 다른 필드를 선택한다*/
				}
				// The DB count for one family is assigned and the disk count added on top only
				// when that family bit is in deviceType.
				nRet = this.db.getTableCount(nCertType, this.deviceIndex);
			}
			if ((this.mediaFlags & 2) != 0)
			{
				// The disk's certificates count under the families that MEDIA_Load gave it.
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);
				else if ((nCertType & this.deviceType) != 0)
					nRet += this.disk.getCertCount();
			}
		}
		catch (Exception e)
		{
			nRet = 0;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 3, 101);
		return nRet;
	}

	public int MEDIA_GetCertCount(int nCertType, int nKeyType) throws MagicXSign_Exception
	{
		int nRet = 0;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				try
				{
					this.db.requeryCursors();
				}
				catch (Exception exception)
				{
					/* ERROR가 나도 다른 필드를 선택한다*/
				}
				// Same as the family count, but the DB rows are limited to nKeyType.
				nRet = this.db.getTableCountByKeyType(nCertType, this.deviceIndex, nKeyType);
			}
			if ((this.mediaFlags & 2) != 0)
			{
				// The disk's certificates count under the families that MEDIA_Load gave it.
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);
				else if ((nCertType & this.deviceType) != 0)
					nRet += this.disk.getCertCount();
			}
		}
		catch (Exception e)
		{
			nRet = 0;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_GetCertCount", 3, 101);
		return nRet;
	}

	/**
	 * 인증서가 저장된 장치를 Close한다
	 * @throws MagicXSign_Exception
	 */
	public void MEDIA_UnLoad() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_UnLoad", 1, 101);
		// Resets the device settings and dbCount but keeps mediaFlags; db and disk are closed yet
		// still referenced, so MEDIA_ReLoad would reopen them with these zeroed settings.
		this.deviceType = 0;
		this.deviceIndex = 0;
		this.keyFlag = 0;
		this.dbCount = 0;
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db != null)
					this.db.close();
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk != null)
					this.disk.close();
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_UnLoad", 3, 101);
	}

	/**
	 * 인증서가 내부메모리에 저장되있다면 해당 디렉토리명을 리턴한다
	 * @param nDeviceIndex 인증서의 Index
	 * @return 내부메모리 디렉토리 명
	 * @throws MagicXSign_Exception
	 */
	public String [] MEDIA_ReadCertFilePath(int nDeviceIndex) throws MagicXSign_Exception
	{
		String [] pRet = null;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadCertFilePath", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				// Takes the DB count from the table named by deviceType and finds the disk entry
				// at nDeviceIndex minus that count.
				if (this.db != null)
					this.dbCount = this.db.getTableCount(this.deviceType, this.deviceIndex);
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				pRet = this.disk.getCertFilePath(nDeviceIndex - this.dbCount);
			}
		}
		catch (Exception e)
		{
			pRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadCertFilePath", 3, 101);
		return pRet;
	}
	
	/**
	 * 데이터베이스(Disk)로부터 Cert 를 읽어온다.
	 * @param nCertType 읽어올 인증서의 타입
	 * @param nDeviceIndex 읽어올 인증서의 Index
	 * @param nFlag 읽어올 인증서의 Key 타입
	 * @param pnFlag 읽어온 장소(1: DB, 2: Disk)를 돌려받을 배열, null 가능
	 * @return 인증서 데이터(Binary Type)
	 * @throws MagicXSign_Exception
	 */
	public byte [] MEDIA_ReadCert(int nCertType, int nDeviceIndex, int nFlag, int [] pnFlag) throws MagicXSign_Exception
	{
		byte [] binRet = null;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadCert", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				// Reads from the DB only when the position is below the row count for this type
				// and key flag. Example: with 3 rows, position 2 is read from the DB, while
				// position 4 misses and goes to the disk at 4-3=1.
				this.dbCount = this.db.getTableCountByKeyType(nCertType, this.deviceIndex, nFlag);
				MagicXSign_Exception.trace("MagicXSign", "dbCount=" + this.dbCount, 2, 101);
				if (this.dbCount > 0)
				{
					if (this.dbCount >= nDeviceIndex + 1)
					{
						binRet = this.db.readCert(nCertType, this.deviceIndex, nFlag, nDeviceIndex);
						if (pnFlag != null)
							pnFlag[0] = 1;
					}
				}
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				// The disk is tried only when the DB gave nothing, and pnFlag[0] becomes 2 even if
				// the disk read also returns null.
				if (binRet == null)
				{
					binRet = this.disk.readCert(nDeviceIndex - this.dbCount, nFlag);
					if (pnFlag != null)
						pnFlag[0] = 2;
				}
			}
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadCert", 3, 101);
		return binRet;
	}

	/**
	 * 데이터베이스(Disk)로부터 Cert 를 읽어온다.
	 * @param nDeviceIndex 읽어올 인증서의 Index
	 * @param nFlag 읽어올 인증서의 Key 타입
	 * @return 인증서 데이터(Binary Type)
	 * @throws MagicXSign_Exception
	 */
	public byte [] MEDIA_ReadCert(int nDeviceIndex, int nFlag, int [] pnFlag) throws MagicXSign_Exception
	{
		int nCertType = 0;
		int index = nDeviceIndex;
		byte [] binRet = null;
		try
		{
			// Splits the flat index with counts filtered by nFlag; when no family matches, the
			// type stays 0 and the position keeps the caller's original value.
			if (nDeviceIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1, nFlag);
				if (typeCount > nDeviceIndex)
				{
					nCertType = 1;
					index = nDeviceIndex;
				}
				else
				{
					nDeviceIndex = nDeviceIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2, nFlag);
					if (typeCount > nDeviceIndex)
					{
						nCertType = 2;
						index = nDeviceIndex;
					}
					else
					{
						nDeviceIndex = nDeviceIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4, nFlag);
						if (typeCount > nDeviceIndex)
						{
							nCertType = 4;
							index = nDeviceIndex;
						}
						else
						{
							nDeviceIndex = nDeviceIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8, nFlag);
							if (typeCount > nDeviceIndex)
							{
								nCertType = 8;
								index = nDeviceIndex;
							}
						}
					}
				}
			}
			try
			{
				// Exceptions from the inner read are only traced, so the caller gets null rather
				// than an exception.
				binRet = MEDIA_ReadCert(nCertType, index, nFlag, pnFlag);
			}
			catch (Exception e)
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C \uC870\uD68C \uC624\uB958-\uC778\uC99D\uC11C \uB9AC\uD134\uAC12 null", 2, 101);
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
		}

		return binRet;
	}

	/**
	 * 데이터베이스(Disk)로부터 Key 를 읽어온다.
	 * @param nCertType 개인키가 보호된 인증서의 타입
	 * @param nDeviceIndex 읽어올 인증서의 Index
	 * @param nFlag 읽어올 인증서의 Key 타입
	 * @return 개인키 데이터(Binary Type)
	 * @throws MagicXSign_Exception
	 */
	public byte [] MEDIA_ReadPriKey(int nCertType, int nDeviceIndex, int nFlag) throws MagicXSign_Exception
	{
		// Follows the same DB-then-disk rule as MEDIA_ReadCert; a key pairs with a certificate
		// only when both are read with the same type, position and flag.
		byte [] binRet = null;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadPriKey", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				this.dbCount = this.db.getTableCountByKeyType(nCertType, this.deviceIndex, nFlag);
				MagicXSign_Exception.trace("MagicXSign", "dbCount=" + this.dbCount, 2, 101);
				if (this.dbCount > 0)
				{
					if (this.dbCount >= nDeviceIndex + 1)
						binRet = this.db.readPriKey(nCertType, this.deviceIndex, nFlag, nDeviceIndex);
				}
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				if (binRet == null)
					binRet = this.disk.readPriKey(nDeviceIndex - this.dbCount, nFlag);
			}
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ReadPriKey", 3, 101);
		return binRet;
	}

	/**
	 * 데이터베이스(Disk)로부터 Key 를 읽어온다.
	 * @param nDeviceIndex 읽어올 인증서의 Index
	 * @param nFlag 읽어올 인증서의 Key 타입
	 * @return 개인키 데이터(Binary Type)
	 * @throws MagicXSign_Exception
	 */
	public byte [] MEDIA_ReadPriKey(int nDeviceIndex, int nFlag) throws MagicXSign_Exception
	{
		int nCertType = 0;
		int index = nDeviceIndex;
		byte [] binRet = null;
		try
		{
			// Uses the same counts as the three-argument MEDIA_ReadCert, so equal index and flag
			// select the key that belongs to the certificate it returns.
			if (nDeviceIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1, nFlag);
				if (typeCount > nDeviceIndex)
				{
					nCertType = 1;
					index = nDeviceIndex;
				}
				else
				{
					nDeviceIndex = nDeviceIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2, nFlag);
					if (typeCount > nDeviceIndex)
					{
						nCertType = 2;
						index = nDeviceIndex;
					}
					else
					{
						nDeviceIndex = nDeviceIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4, nFlag);
						if (typeCount > nDeviceIndex)
						{
							nCertType = 4;
							index = nDeviceIndex;
						}
						else
						{
							nDeviceIndex = nDeviceIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8, nFlag);
							if (typeCount > nDeviceIndex)
							{
								nCertType = 8;
								index = nDeviceIndex;
							}
						}
					}
				}
			}

			try
			{
				binRet = MEDIA_ReadPriKey(nCertType, index, nFlag);
			}
			catch (Exception e)
			{
				MagicXSign_Exception.trace("MagicXSign", "\uAC1C\uC778\uD0A4 \uC870\uD68C \uC624\uB958", 2, 101);
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
		}

		return binRet;
	}

	/**
	 * 데이터베이스(Disk)로부터 Cert를 삭제한다.
	 * @param nCertType 삭제할 인증서의 타입
	 * @param nDeviceIndex 삭제할 인증서의 Index
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean MEDIA_DeleteCertificate(int nCertType, int nDeviceIndex) throws MagicXSign_Exception
	{
		boolean bRet = false;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_DeleteCertificate", 1, 101);
		try
		{
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				// Deletion always uses keyFlag as the key type; the disk is tried at the offset
				// position only when the DB did not report a delete.
				this.dbCount = this.db.getTableCountByKeyType(nCertType, this.deviceIndex, this.keyFlag);
				MagicXSign_Exception.trace("MagicXSign", "dbCount=" + this.dbCount, 2, 101);
				if (this.dbCount > 0)
				{
					if (this.dbCount >= nDeviceIndex + 1)
						bRet = this.db.deleteCert(nCertType, this.deviceIndex, this.keyFlag, nDeviceIndex);
				}
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				if (bRet == false)
					bRet = this.disk.deleteCert(nDeviceIndex - this.dbCount);
			}
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_DeleteCertificate", 3, 101);
		return bRet;
	}

	/**
	 * 데이터베이스(Disk)로부터 Cert를 삭제한다.
	 * @param nDeviceIndex 삭제할 인증서의 Index
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean MEDIA_DeleteCertificate(int nDeviceIndex) throws MagicXSign_Exception
	{
		boolean bRet = false;
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_DeleteCertificate", 1, 101);

		int nCertType = 0;
		int index = nDeviceIndex;
		try
		{
			// Same family split as the reads, with counts filtered by keyFlag.
			if (nDeviceIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1, this.keyFlag);
				if (typeCount > nDeviceIndex)
				{
					nCertType = 1;
					index = nDeviceIndex;
				}
				else
				{
					nDeviceIndex = nDeviceIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2, this.keyFlag);
					if (typeCount > nDeviceIndex)
					{
						nCertType = 2;
						index = nDeviceIndex;
					}
					else
					{
						nDeviceIndex = nDeviceIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4, this.keyFlag);
						if (typeCount > nDeviceIndex)
						{
							nCertType = 4;
							index = nDeviceIndex;
						}
						else
						{
							nDeviceIndex = nDeviceIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8, this.keyFlag);
							if (typeCount > nDeviceIndex)
							{
								nCertType = 8;
								index = nDeviceIndex;
							}
						}
					}
				}
			}

			try
			{
				bRet = MEDIA_DeleteCertificate(nCertType, index);
			}
			catch (Exception e)
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C \uC0AD\uC81C \uC624\uB958", 2, 101);
			}
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_DeleteCertificate", 3, 101);
		return bRet;
	}

	public boolean MEDIA_ChangePassword(int nCertType, int nDeviceIndex, String curPwd, String newPwd) throws MagicXSign_Exception
	{
		// getBytes makes new arrays, which the byte overload zeroes; the caller's Strings stay
		// unchanged.
		return MEDIA_ChangePassword(nCertType, nDeviceIndex, curPwd.getBytes(), newPwd.getBytes());
	}

	public boolean MEDIA_ChangePassword(int nCertType, int nDeviceIndex, byte [] curPwd, byte [] newPwd) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ChangePassword", 1, 101);
		boolean bRet = false;
		// The key type comes from keyFlag; a read error is rethrown only when it is 1, and in
		// every case a null key ends in code 2504.
		int flag = this.keyFlag;
		try
		{
			this.pkcs5 = new Pkcs5();
			byte [] binPrivateKey = null;
			try
			{
				binPrivateKey = MEDIA_ReadPriKey(nCertType, nDeviceIndex, flag);
			}
			catch (Exception e)
			{
				if (flag == 1)
					throw e;
			}
			if (binPrivateKey == null)
			{
				if (flag == 2)
					MagicXSign_Exception.trace("MagicXSign", "MEDIA_ChangePassword - kmPri is null.", 2, 101);
				throw new MagicXSign_Exception("ReadKey is Failed", 2504);
			}
			// A wrong current password fails here, before anything is written back.
			PrivateKey originPrivateKey = this.pkcs5.decrypt(binPrivateKey, curPwd);
			if (originPrivateKey == null)
				throw new MagicXSign_Exception("Decrypt Key is Failed", 5006);
			// The key is encrypted again with SEED under the new password, and only the stored key
			// is replaced; the certificate stays untouched.
			byte [] binEncPrivateKey = this.pkcs5.encrypt(originPrivateKey, newPwd, "SEED");
			if (binEncPrivateKey == null)
				throw new MagicXSign_Exception("Encrypt Key is Failed", 2002);
			if ((this.mediaFlags & 1) != 0)
			{
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				// Writes to the DB when the position lies within its row count, and otherwise to
				// the disk at the position minus that count, the same split the reads use.
				this.dbCount = this.db.getTableCountByKeyType(nCertType, this.deviceIndex, flag);
				if (this.dbCount > 0)
				{
					if (this.dbCount >= nDeviceIndex + 1)
						bRet = this.db.updateKey(nCertType, this.deviceIndex, flag, nDeviceIndex, binEncPrivateKey);
				}
			}
			if ((this.mediaFlags & 2) != 0)
			{
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				if (!bRet)
					bRet = this.disk.updateKey(nDeviceIndex - this.dbCount, flag, binEncPrivateKey);
			}
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			// Both password arrays are zeroed whether the change succeeded or not.
			for (int i = 0; i < newPwd.length;i++)
				newPwd[i] = 0;
			for (int i = 0; i < curPwd.length;i++)
				curPwd[i] = 0;
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_ChangePassword", 3, 101);
		return bRet;
	}

	public byte [] EncPrivateKey(byte [] binPrivateKey, byte [] curPwd) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "EncPrivateKey", 1, 101);
		byte [] binEncPrivateKey = null;
		// Wraps the raw key bytes as a PrivateKey labelled SEED with their length as text, then
		// encrypts them under curPwd; both input arrays are zeroed, so the caller's raw key is
		// gone afterwards.
		this.pkcs5 = new Pkcs5();
		try
		{
			PrivateKey originPrivateKey = new PrivateKey("SEED", Integer.toString(binPrivateKey.length), binPrivateKey);
			binEncPrivateKey = this.pkcs5.encrypt(originPrivateKey, curPwd, "SEED");

			if (binEncPrivateKey == null)
				throw new MagicXSign_Exception("Encrypt Key is Failed", 2002);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			for (int i = 0; i < binPrivateKey.length;i++)
				binPrivateKey[i] = 0;
			for (int i = 0; i < curPwd.length;i++)
				curPwd[i] = 0;
		}

		MagicXSign_Exception.trace("MagicXSign", "EncPrivateKey", 3, 101);
		return binEncPrivateKey;
	}
	
	/**
	 * 데이터베이스(Disk)에 저장된 인증서의 비밀번호를 변경한다.
	 * @param nDeviceIndex 변경할 인증서의 Index
	 * @param curPwd 기존의 비밀번호
	 * @param newPwd 변경할 비밀번호  
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean MEDIA_ChangePassword(int nDeviceIndex, String curPwd, String newPwd) throws MagicXSign_Exception
	{
		boolean bRet = false;
		int nCertType = 0;
		int index = 0;
		try
		{
			// The String variant counts by family only and starts the position at 0, so an index
			// past the total maps to type 0 at position 0.
			if (nDeviceIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
				index = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1);
				if (typeCount > nDeviceIndex)
				{
					nCertType = 1;
					index = nDeviceIndex;
				}
				else
				{
					nDeviceIndex = nDeviceIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2);
					if (typeCount > nDeviceIndex)
					{
						nCertType = 2;
						index = nDeviceIndex;
					}
					else
					{
						nDeviceIndex = nDeviceIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4);
						if (typeCount > nDeviceIndex)
						{
							nCertType = 4;
							index = nDeviceIndex;
						}
						else
						{
							nDeviceIndex = nDeviceIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8);
							if (typeCount > nDeviceIndex)
							{
								nCertType = 8;
								index = nDeviceIndex;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
		}
		bRet = MEDIA_ChangePassword(nCertType, index, curPwd.getBytes(), newPwd.getBytes());

		return bRet;
	}

	public boolean MEDIA_ChangePassword(int nDeviceIndex, byte [] curPwd, byte [] newPwd) throws MagicXSign_Exception
	{
		boolean bRet = false;

		int nCertType = 0;
		int index = nDeviceIndex;
		try
		{
			// The byte variant filters counts by keyFlag and keeps the caller's index as the
			// position when no family matches.
			if (nDeviceIndex > MEDIA_GetCertCount())
			{
				MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
				nCertType = 0;
			}
			else
			{
				int typeCount = MEDIA_GetCertCount(1, this.keyFlag);
				if (typeCount > nDeviceIndex)
				{
					nCertType = 1;
					index = nDeviceIndex;
				}
				else
				{
					nDeviceIndex = nDeviceIndex - typeCount;
					typeCount = MEDIA_GetCertCount(2, this.keyFlag);
					if (typeCount > nDeviceIndex)
					{
						nCertType = 2;
						index = nDeviceIndex;
					}
					else
					{
						nDeviceIndex = nDeviceIndex - typeCount;
						typeCount = MEDIA_GetCertCount(4, this.keyFlag);
						if (typeCount > nDeviceIndex)
						{
							nCertType = 4;
							index = nDeviceIndex;
						}
						else
						{
							nDeviceIndex = nDeviceIndex - typeCount;

							typeCount = MEDIA_GetCertCount(8, this.keyFlag);
							if (typeCount > nDeviceIndex)
							{
								nCertType = 8;
								index = nDeviceIndex;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			MagicXSign_Exception.trace("MagicXSign", "\uC778\uC99D\uC11C Index \uC624\uB958", 2, 101);
		}
		try
		{
			bRet = MEDIA_ChangePassword(nCertType, index, curPwd, newPwd);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}

		return bRet;
	}

	/**
	 * 인증서와 개인키를 데이터베이스(Disk)에 저장한다.
	 * @param binPublicCert 저장할 인증서
	 * @param binPrivateKey 저장할 개인키
	 * @param nFlag 저장 장소 Flag(1: DB, 2: Disk)
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean MEDIA_WriteCertAndPriKey(byte [] binPublicCert, byte [] binPrivateKey, int nFlag) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_WriteCertAndPriKey", 1, 101);

		boolean bRet = false;
		int nKeyType = 0;
		int nPKIType = 0;
		int nCertType = 0;
		try
		{
			// The first call loads the certificate into this.cert, and the next two reuse it with
			// isChangedCert false, so these three calls must stay in this order.
			String strIssuerDN = CERT_GetAttribute(binPublicCert, 3, true);
			String strSubjectDN = CERT_GetAttribute(null, 6, false);
			String strPubAttr = CERT_GetAttribute(null, 12, false);

			// getDataFromDN returns the text "null" when the issuer has no organisation entry,
			// which then falls to the default PKI type below.
			String strOrg = getDataFromDN("o=", strIssuerDN);

			MagicXSign_Exception.trace("MagicXSign", "IssuerDN[" + strIssuerDN + "]", 2, 101);
			MagicXSign_Exception.trace("MagicXSign", "SubjectDN[" + strSubjectDN + "]", 2, 101);
			MagicXSign_Exception.trace("MagicXSign", "KeyUsage[" + strPubAttr + "]", 2, 101);

			// The first matching rule wins: a self-signed certificate is type 1, signing usage
			// gives type 3 with key 1, encryption usage type 3 with key 2, CA usage type 2, and
			// anything else is rejected. Example: "digitalSignature, keyEncipherment" matches the
			// signing rule first.
			if (strIssuerDN.compareTo(strSubjectDN) == 0)
			{
				nCertType = 1;
			}
			else if (strPubAttr.contains("digitalSignature") || strPubAttr.contains("nonRepudiation"))
			{
				nCertType = 3;
				nKeyType = 1;
			}
			else if (strPubAttr.contains("keyEncipherment") || strPubAttr.contains("dataEncipherment") || strPubAttr.contains("keyAgreement") || strPubAttr.contains("encipherOnly"))
			{
				nCertType = 3;
				nKeyType = 2;
			}
			else if (strPubAttr.contains("keyCertSign") || strPubAttr.contains("crlSign"))
			{
				nCertType = 2;
			}
			else
			{
				throw new MagicXSign_Exception("This Cert's Key Usage is not conisdered in this module", 1013);
			}

			// The PKI type depends on the issuer organisation against fixed name lists, and the
			// first list also needs a further issuer-DN substring and forces type 2; organisations
			// on no list get 4.
			if ((strOrg.compareTo("Government of Korea") == 0) && (strIssuerDN.contains("MPKI")))
			{
				nPKIType = 8;
				nCertType = 2;
			}
			else if ((strOrg.compareTo("Government of Korea") == 0) || (strOrg.compareTo("Public of Korea") == 0) || (strOrg.compareTo("Private of Korea") == 0))
			{
				nPKIType = 2;
			}
			else if ((strOrg.compareTo("TradeSign") == 0) || (strOrg.compareTo("SignKorea") == 0) || (strOrg.compareTo("NCASign") == 0) || (strOrg.compareTo("CrossCert") == 0) || (strOrg.compareTo("KICA") == 0) || (strOrg.compareTo("INIPASS") == 0) || (strOrg.compareTo("yessign") == 0) || (strOrg.compareTo("KISA") == 0))
			{
				nPKIType = 1;
			}
			else if (strOrg.compareTo("Ministry of National Defense") == 0)
			{
				nPKIType = 8;
			}
			else
			{
				nPKIType = 4;
			}

			MagicXSign_Exception.trace("MagicXSign", "PKITYPE[" + nPKIType + "]" + " CERTTYPE[" + nCertType + "]" + " KEYTYPE[" + nKeyType + "]", 2, 101);
			MagicXSign_Exception.trace("MagicXSign", "binCert=" + binPublicCert + " binCertLen" + binPublicCert.length + " binKey" + binPrivateKey + " binKeyLen" + binPrivateKey.length, 2, 101);

			// nFlag picks the targets on its own, apart from mediaFlags, but the chosen DB or disk
			// must already have been opened by MEDIA_Load.
			if ((nFlag & 1) != 0)
			{
				MagicXSign_Exception.trace("MagicXSign", "Write To DB", 2, 101);
				if (this.db == null)
					throw new MagicXSign_Exception("DB is not Ready", 13002);

				// Types 1 and 2 leave the key type at 0, so a DB write for them throws here, and
				// the disk branch after it is skipped as well.
				switch (nKeyType)
				{
					case 1:
						bRet = this.db.insertCert(nPKIType, nCertType, nKeyType, strSubjectDN, binPublicCert, binPrivateKey, null, null);
						break;
					case 2:
						bRet = this.db.insertCert(nPKIType, nCertType, nKeyType, strSubjectDN, null, null, binPublicCert, binPrivateKey);
						break;
					default:
						throw new MagicXSign_Exception("Not Supported KEY Type[" + nKeyType + "] ", 1013);
				}

				// A certificate with both signing and encryption usage is stored again under both
				// key types, and the result of the last insert decides the return value.
				if ((strPubAttr.contains("digitalSignature")) && (strPubAttr.contains("keyEncipherment")))
				{
					this.db.insertCert(nPKIType, nCertType, 1, strSubjectDN, binPublicCert, binPrivateKey, null, null);

					bRet = this.db.insertCert(nPKIType, nCertType, 2, strSubjectDN, null, null, binPublicCert, binPrivateKey);
				}
			}
			if ((nFlag & 2) != 0)
			{
				MagicXSign_Exception.trace("MagicXSign", "Wirte To DISK", 2, 101);
				if (this.disk == null)
					throw new MagicXSign_Exception("DISK is not Ready", 13003);

				// Each PKI type chooses its own disk layout: names by CN, by organisation with a
				// true or false last argument, or through writeMpkiCert.
				if (nPKIType == 2)
				{
					// Without a CN the whole subject DN is used and the type becomes 2; a CN that
					// CertUtil.isRootCn accepts also becomes type 2.
					String cn = getDataFromDN("cn=", strSubjectDN);
					if ("null".equalsIgnoreCase(cn))
					{
						cn = strSubjectDN;
						nCertType = 2;
					}
					else
					{
						if (CertUtil.isRootCn(cn))
							nCertType = 2;
					}
					if ((strPubAttr.contains("digitalSignature")) && (strPubAttr.contains("keyEncipherment")))
					{
						this.disk.writeCertByCn(cn, nCertType, 1, binPublicCert, binPrivateKey);

						bRet = this.disk.writeCertByCn(cn, nCertType, 2, binPublicCert, binPrivateKey);
					}
					else
					{
						bRet = this.disk.writeCertByCn(cn, nCertType, nKeyType, binPublicCert, binPrivateKey);
					}
				}
				else if (nPKIType == 1)
				{
					if ((strPubAttr.contains("digitalSignature")) && (strPubAttr.contains("keyEncipherment")))
					{
						this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, 1, binPublicCert, binPrivateKey, true);
						bRet = this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, 2, binPublicCert, binPrivateKey, true);
					}
					else
					{
						bRet = this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, nKeyType, binPublicCert, binPrivateKey, true);
					}
				}
				else if (nPKIType == 8)
				{
					// Without a CN the OU is used as the name and the type becomes 2.
					String cn = getDataFromDN("cn=", strSubjectDN);
					if ("null".equalsIgnoreCase(cn))
					{
						cn = getDataFromDN("ou=", strSubjectDN);
						nCertType = 2;
					}
					if ((strPubAttr.contains("digitalSignature")) && (strPubAttr.contains("keyEncipherment")))
					{
						this.disk.writeMpkiCert(cn, nCertType, 1, binPublicCert, binPrivateKey);

						bRet = this.disk.writeMpkiCert(cn, nCertType, 2, binPublicCert, binPrivateKey);
					}
					else
					{
						bRet = this.disk.writeMpkiCert(cn, nCertType, nKeyType, binPublicCert, binPrivateKey);
					}

				}
				else
				{
					// Certificates with both usages get both key types written, and then the write
					// under nKeyType always follows; only that last write's result is returned.
					if ((strPubAttr.contains("digitalSignature")) && (strPubAttr.contains("keyEncipherment")))
					{
						this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, 1, binPublicCert, binPrivateKey, false);

						this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, 2, binPublicCert, binPrivateKey, false);
					}

					bRet = this.disk.writeCertByOrg(strOrg, strSubjectDN, nCertType, nKeyType, binPublicCert, binPrivateKey, false);
				}
			}
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "MEDIA_WriteCertAndPriKey", 3, 101);
		return bRet;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// MEDIA END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// CRYPTO
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 지정한 길이의 랜덤값을 생성한다.
	 * @param nSaltSize 생성할 랜덤값의길이(Byte 단위)
	 * @return 생성된 Random data
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_GenRandom(int nSaltSize) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GenRandom", 1, 101);

		byte [] binRet = null;
		try
		{
			// Returns nSaltSize bytes from the toolkit's Random; failures return null.
			Random random = new Random();
			binRet = random.generateRandom(nSaltSize);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}

		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GenRandom", 3, 101);
		return binRet;
	}

	/**
	 * 대칭키 연산에 필요한 키값과 IV 값을 생성한다.
	 * @param encAlgorithm 생성할 키의 알고리즘(SEED, ...)
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean CRYPTO_GenKeyAndIV(String encAlgorithm) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GenKeyAndIV", 1, 101);

		boolean bRet = true;
		try
		{
			// Replaces any earlier secretKey, including one set by CMS_EncryptData, with a new key
			// and IV from the generator.
			this.secretKey = KeyGenerator.getInstance(encAlgorithm).generateKey();
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GenKeyAndIV", 3, 101);
		return bRet;
	}

	/**
	 * 대칭키의 키 값과 IV값을 사용자가 직접 지정한다.
	 * @param encAlgorithm 설정할 키의 알고리즘(SEED, ...)
	 * @param binKey 설정할 키 값
	 * @param binIV 설정할 IV 값
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean CRYPTO_SetKeyAndIV(String encAlgorithm, byte [] binKey, byte [] binIV) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_SetKeyAndIV", 1, 101);

		boolean bRet = true;
		try
		{
			// A new key object is generated only to get the right type, and its key and IV are
			// then overwritten with the caller's values.
			this.secretKey = KeyGenerator.getInstance(encAlgorithm).generateKey();
			this.secretKey.setKeyAndIv(binKey, binIV);
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_SetKeyAndIV", 3, 101);
		return bRet;
	}

	/**
	 * 대칭키 값을 리턴한다
	 * @return 대칭키 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_GetKey() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagiCXSign", "CRYPTO_GetKey", 1, 101);
		byte [] binRet = null;
		try
		{
			// Returns the key of whatever secretKey holds right now; CRYPTO_GetIV does the same
			// for its IV.
			binRet = this.secretKey.getKey();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GetKey", 3, 101);
		return binRet;
	}

	/**
	 * 대칭키에 사용되는 IV값을 리턴한다
	 * @return 생성된 IV값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_GetIV() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_GetIV", 1, 101);
		byte [] binRet = null;
		try
		{
			binRet = this.secretKey.getIv();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagiCXsign", "CRYPTO_GetIV", 3, 101);
		return binRet;
	}

	/**
	 * 대칭키로 데이터를 암호화한다
	 * @param binPlainData 원문
	 * @return 암호화된 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_Encrypt(byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Encrypt", 1, 101);
		byte [] binRet = null;
		try
		{
			// With a SEED key and the default padding, the transformation is "SEED/CBC/PKCS5";
			// this method uses mode 1 and CRYPTO_Decrypt uses mode 2 with the same string.
			Cipher symCipher = Cipher.getInstance(this.secretKey.getKeyAlg() + "/CBC/" + this.paddingType);
			symCipher.init(1, this.secretKey);
			binRet = symCipher.doFinal(binPlainData);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Encrypt", 3, 101);
		return binRet;
	}

	/**
	 * 대칭키로 데이터를 복호화한다
	 * @param binEncData 암호화된 값
	 * @return 복호화된 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_Decrypt(byte [] binEncData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Decrypt", 1, 101);
		byte [] binRet = null;
		try
		{
			Cipher symCipher = Cipher.getInstance(this.secretKey.getKeyAlg() + "/CBC/" + this.paddingType);
			symCipher.init(2, this.secretKey);
			binRet = symCipher.doFinal(binEncData);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Decrypt", 3, 101);
		return binRet;
	}

	/**
	 * Block Cipher의 Padding 타입을 지정한다
	 * 기본값은 PKCS5
	 * @param paddingType 지정할 Padding 타입
	 * @throws MagicXSign_Exception
	 */
	public void CRYPTO_SetPaddingType(String paddingType) throws MagicXSign_Exception
	{
		// Accepts any text; an unknown name fails only later, when Cipher.getInstance runs.
		this.paddingType = paddingType;
	}

	/**
	 * 사용자 데이터를 입력받은 Hash알고리즘으로 Hash연산을 수행한다.
	 * @param hashAlgorithm 연산할 Hash알고리즘(SHA1, SHA256, ...)
	 * @param binData 입력 데이터
	 * @return Hash 연산된 결과값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_Hash(String hashAlgorithm, byte [] binData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Hash", 1, 101);
		byte [] binRet = null;
		try
		{
			// The algorithm name goes straight to MessageDigest.getInstance, and an unknown name
			// ends in null through handleException.
			MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
			binRet = md.digest(binData);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_Hash", 3, 101);
		return binRet;
	}

	/**
	 * 비대칭키로 데이터를 암호화한다(인증서 or 개인키 + password)
	 * kmFlag에 따라 인증서일 경우 공개키 사용, 개인키일 경우 password로 복호화 후 사용
	 * @param password 개인키 복호화시 사용할 비밀번호
	 * @param key 인증서 or 개인키 바이너리값
	 * @param kmFlag 개인키이면 true, 인증서이면 false
	 * @param binPlainData 원문
	 * @return 암호화 된 결과
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_AsymEncrypt(byte [] key, boolean kmFlag, String password, byte [] binPlainData) throws MagicXSign_Exception
	{
		// A null password becomes the bytes of a single space, which matter only when kmFlag is
		// true and a private key has to be decrypted.
		if (password == null)
			return CRYPTO_AsymEncrypt(key, kmFlag, " ".getBytes(), binPlainData);
		else
			return CRYPTO_AsymEncrypt(key, kmFlag, password.getBytes(), binPlainData);
	}

	public byte [] CRYPTO_AsymEncrypt(byte [] key, boolean kmFlag, byte [] password, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_AsymEncrypt", 1, 101);
		byte [] binRet = null;
		try
		{
			// With kmFlag true the caller's key is decrypted and the data is encrypted with the
			// private key; otherwise the certificate's public key is used.
			if (kmFlag)
			{
				this.pkcs5 = new Pkcs5();
				this.privateKey = this.pkcs5.decrypt(key, password);
				Cipher asymCipher = Cipher.getInstance(this.privateKey.getKeyAlg());
				asymCipher.init(1, this.privateKey);

				binRet = asymCipher.doFinal(binPlainData);
			}
			else
			{
				PublicKey publicKey = new X509Certificate(key).getSubjectPublicKeyInfo();

				Cipher asymCipher = Cipher.getInstance(publicKey.getKeyAlg());
				asymCipher.init(1, publicKey);
				binRet = asymCipher.doFinal(binPlainData);
			}
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			// The password is zeroed only when it was used, that is with kmFlag true; with false
			// the caller's bytes are left as they were.
			if (kmFlag)
			{
				if (password != null)
				{
					for (int i = 0; i < password.length; i++)
						password[i] = 0;
				}
			}

			this.pkcs5 = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_AsymEncrypt", 3, 101);
		return binRet;
	}

	/**
	 * 비대칭키로 데이터를 복호화한다(인증서 or 개인키 + password)
	 * kmFlag에 따라 인증서일 경우 공개키 사용, 개인키일 경우 password로 복호화 후 사용
	 * @param password 개인키 복호화시 사용할 비밀번호
	 * @param key 인증서 or 개인키 바이너리값
	 * @param kmFlag 개인키이면 true, 인증서이면 false
	 * @param binEncData 암호문
	 * @return 복호화 된 결과
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_AsymDecrypt(byte [] key, boolean kmFlag, String password, byte [] binEncData) throws MagicXSign_Exception
	{
		// A null password stays null here, unlike CRYPTO_AsymEncrypt, which substitutes a single
		// space.
		return CRYPTO_AsymDecrypt(key, kmFlag, password == null ? null : password.getBytes(), binEncData);
	}

	public byte [] CRYPTO_AsymDecrypt(byte [] key, boolean kmFlag, byte [] password, byte [] binEncData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_AsymDecrypt", 1, 101);
		byte [] binRet = null;

		try
		{
			// Mirrors CRYPTO_AsymEncrypt with mode 2, but any non-null password is zeroed
			// whichever key was used.
			if (kmFlag)
			{
				this.pkcs5 = new Pkcs5();
				this.privateKey = this.pkcs5.decrypt(key, password);

				Cipher asymCipher = Cipher.getInstance(this.privateKey.getKeyAlg());
				asymCipher.init(2, this.privateKey);
				binRet = asymCipher.doFinal(binEncData);
			}
			else
			{
				PublicKey publicKey = new X509Certificate(key).getSubjectPublicKeyInfo();

				Cipher asymCipher = Cipher.getInstance(publicKey.getKeyAlg());
				asymCipher.init(2, publicKey);
				binRet = asymCipher.doFinal(binEncData);
			}
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			if (password != null)
			{
				for (int i = 0; i < password.length; i++)
					password[i] = 0;
			}

			this.pkcs5 = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_AsymDecrypt", 3, 101);
		return binRet;
	}

	/**
	 * 전자서명 연산을 수행한다.
	 * @param cert 서명에 사용할 인증서
	 * @param binPriKey 서명에 사용할 개인키
	 * @param password 서명에 사용할 개인키의 비밀번호
	 * @param binPlainData 원문
	 * @return 서명값
	 * @throws MagicXSign_Exception
	 */
	public byte [] CRYPTO_SignData(byte [] cert, byte [] binPriKey, String password, byte [] binPlainData) throws MagicXSign_Exception
	{
		return CRYPTO_SignData(cert, binPriKey, password.getBytes(), binPlainData);
	}

	public byte [] CRYPTO_SignData(byte [] cert, byte [] binPriKey, byte [] password, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_SignData", 1, 101);
		byte [] binRet = null;
		try
		{
			this.cert = new X509Certificate(cert);
			this.pkcs5 = new Pkcs5();
			this.privateKey = this.pkcs5.decrypt(binPriKey, password);
			String sigMethod = this.cert.getSigAlgName();
			MagicXSign_Exception.trace("MagicXSign", "SignAlgorithm :" + sigMethod, 2, 101);
			PublicKey pub = this.cert.getSubjectPublicKeyInfo();
			// For a KCDSA key the certificate's algorithm only decides the hash: a name starting
			// with sha256 gives SHA256WithKCDSA and anything else SHA1WithKCDSA; other key
			// algorithms use the certificate's signature algorithm name as is.
			if (this.privateKey.getKeyAlg().compareToIgnoreCase("KCDSA") == 0)
			{
				if (sigMethod.toLowerCase().startsWith("sha256"))
					sigMethod = "SHA256WithKCDSA";
				else
					sigMethod = "SHA1WithKCDSA";
			}
			Signature oSign = Signature.getInstance(sigMethod);
			// The public key from the certificate is passed along with the private key when
			// signing starts.
			oSign.initSign(this.privateKey, pub);
			binRet = oSign.sign(binPlainData);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			for (int i = 0; i < password.length; i++)
				password[i] = 0;

			this.privateKey = null;
			this.pkcs5 = null;
			this.cert = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_SignData", 3, 101);
		return binRet;
	}

	/**
	 * 전자서명값을 검증한다.
	 * @param cert 서명에 사용한 인증서
	 * @param binPriKey 개인키(검증에는 사용하지 않음)
	 * @param password 개인키 비밀번호
	 * @param binSigValue 서명값
	 * @param binPlainData 원문
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean CRYPTO_VerifyData(byte [] cert, byte [] binPriKey, String password, byte [] binSigValue, byte [] binPlainData) throws MagicXSign_Exception
	{
		return CRYPTO_VerifyData(cert, binPriKey, password == null ? null : password.getBytes(), binSigValue, binPlainData);
	}

	public boolean CRYPTO_VerifyData(byte [] cert, byte [] binPriKey, byte [] password, byte [] binSigValue, byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_VerifyData", 1, 101);
		boolean bRet = false;
		try
		{
			this.cert = new X509Certificate(cert);
			this.pkcs5 = new Pkcs5();
			// A private key is decrypted only when one is given, but verification uses only the
			// certificate's public key; verify signals a mismatch by throwing, so true means no
			// exception was raised.
			if (binPriKey != null)
				this.privateKey = this.pkcs5.decrypt(binPriKey, password);
			String sigMethod = this.cert.getSigAlgName();
			MagicXSign_Exception.trace("MagicXSign", "SignAlgorith :" + sigMethod, 2, 101);
			Signature oSign = Signature.getInstance(sigMethod);
			oSign.initVerify(this.cert.getSubjectPublicKeyInfo());
			oSign.verify(binSigValue, binPlainData);
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			if (password != null)
			{
				for (int i = 0; i < password.length; i++)
					password[i] = 0;
			}

			this.privateKey = null;
			this.pkcs5 = null;
			this.cert = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "CRYPTO_VerifyData", 3, 101);
		return bRet;
	}

	/**
	 * 원문데이터를 base64 인코딩
	 * @param binPlainData 원문
	 * @return base64 된 값
	 * @throws MagicXSign_Exception
	 */
	public String BASE64_Encode(byte [] binPlainData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "BASE64_Encode", 1, 101);
		String strRet = null;
		try
		{
			Base64 base64 = new Base64();
			strRet = base64.encode(binPlainData);
		}
		catch (Exception e)
		{
			strRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "BASE64_Encode", 3, 101);
		return strRet;
	}

	/**
	 * base64화 데이터를 Decode
	 * @param strBase64Data base64 된 값
	 * @return binPlainData Decode 값
	 * @throws MagicXSign_Exception
	 */
	public byte [] BASE64_Decode(String strBase64Data) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "BASE64_Decode", 1, 101);
		byte [] binRet = null;
		try
		{
			Base64 base64 = new Base64();
			binRet = base64.decode(strBase64Data);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "BASE64_Decode", 3, 101);
		return binRet;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CRYTO END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// VID
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * VID를 검증하기 위한 함수다
	 * @param ngca_rsa_cert 검증에 사용할 인증서
	 * @param kmRsaPri 검증에 사용할 개인키
	 * @param password 개인키 복호화에 사용할 비밀번호
	 * @param binVID 검증할 VID 값
	 * @return 성공 여부
	 * @throws MagicXSign_Exception
	 */
	public boolean VID_Verify(byte [] ngca_rsa_cert, byte [] kmRsaPri, String password, String binVID) throws MagicXSign_Exception
	{
		return VID_Verify(ngca_rsa_cert, kmRsaPri, password.getBytes(), binVID.getBytes());
	}

	public boolean VID_Verify(byte [] ngca_rsa_cert, byte [] kmRsaPri, byte [] password, byte [] binVID) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "VID_Verfiy", 1, 101);

		// Starts as true and turns false only if decryption or verifyVID throws.
		boolean bRet = true;
		try
		{
			this.cert = new X509Certificate(ngca_rsa_cert);
			this.pkcs5 = new Pkcs5();
			this.privateKey = this.pkcs5.decrypt(kmRsaPri, password);
			byte [] binKMRandom = this.privateKey.getRandomForVID();
			this.cert.verifyVID(binVID, binKMRandom);
		}
		catch (Exception e)
		{
			bRet = false;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			for (int i = 0; i < password.length; i++)
				password[i] = 0;
			// The caller's VID array is zeroed together with the password.
			for (int i = 0; i < binVID.length; i++)
				binVID[i] = 0;
			this.cert = null;
			this.pkcs5 = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "VID_Verify", 3, 101);
		return bRet;
	}

	/**
	 * 개인키에 포함된 VID 검증용 Random값을 리턴한다.
	 * @param kmRsaPri 암호화된 개인키
	 * @param password 개인키 복호화에 사용할 비밀번호
	 * @return VID 검증용 Random값
	 * @throws MagicXSign_Exception
	 */
	public byte [] VID_GetRandom(byte [] kmRsaPri, String password) throws MagicXSign_Exception
	{
		return VID_GetRandom(kmRsaPri, password.getBytes());
	}

	public byte [] VID_GetRandom(byte [] kmRsaPri, byte [] password) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "VID_GetRandom", 1, 101);
		byte [] binRet = null;
		try
		{
			this.pkcs5 = new Pkcs5();
			this.privateKey = this.pkcs5.decrypt(kmRsaPri, password);
			// Returns the VID random stored inside the decrypted key, and the password is zeroed
			// afterwards.
			binRet = this.privateKey.getRandomForVID();
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			for (int i = 0; i < password.length; i++)
				password[i] = 0;
			this.pkcs5 = null;
			this.privateKey = null;
		}
		MagicXSign_Exception.trace("MagicXSign", "VID_GenRandom", 3, 101);
		return binRet;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// VID END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// CMP
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * CMP로 인증서를 발급한다.
	 * @param ca 인증서를 발급할 CA 시스템
	 * @param unSignedData 발급 요청 데이터
	 * @param saveType 발급받을 인증서의 저장 타입
	 * @param password 발급할 인증서 비밀번호
	 * @param reqInfo 발급 요청 정보
	 * @param authCode CA에서 발급한 인가코드
	 * @throws MagicXSign_Exception
	 */
	public void CMP_IssueCert(CA ca, String unSignedData, int saveType, String password, String reqInfo, String authCode) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_IssueCert", 1, 101);
		try
		{
			// Goes to the CmpClient created by Init; after Finish it is null, and that failure
			// goes to handleException.
			this.cmp.issueCert(ca, unSignedData, saveType, password.getBytes(), reqInfo, authCode);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMP_IssueCert", 3, 101);
	}

	/**
	 * CMP로 인증서를 갱신 한다.
	 * @param ca 인증서를 발급할 CA 시스템
	 * @param unSignedData 갱신 요청 데이터
	 * @param saveType 갱신받을 인증서의 저장 타입
	 * @param password 비밀번호
	 * @param binKMRandom KM Random 값
	 * @param binKMCert KM인증서
	 * @param binKMPri KM개인키
	 * @param binSignedData 서명된 CMS 데이터
	 * @throws MagicXSign_Exception
	 */
	public void CMP_UpdateCert(CA ca, String unSignedData, int saveType, String password, byte [] binKMRandom, byte [] binKMCert, byte [] binKMPri, byte [] binSignedData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_UpdateCert", 1, 101);
		try
		{
			this.cmp.updateCert(ca, unSignedData, saveType, password.getBytes(), binKMRandom, binKMCert, binKMPri, binSignedData);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMP_UpdateCert", 3, 101);
	}

	/**
	 * 인증서 폐기 요청 함수다(로그만 남기고 아무 동작도 하지 않는다)
	 * @throws MagicXSign_Exception
	 */
	public void CMP_RevokeCert(CA ca, String unSignedData, int saveType, int reason, String password, byte [] binKMRandom, byte [] binKMCert, byte [] binKMPri, byte [] binSignedData) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_RevokeCert", 1, 101);
		MagicXSign_Exception.trace("MagicXSign", "CMP_RevokeCert", 3, 101);
	}

	/**
	 * CMP로 발급받은 서명용 인증서를 반환한다.
	 * @return
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMP_GetSignCert() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_getSignCert", 1, 101);
		// Has no try, so with no CmpClient the NullPointerException reaches the caller directly;
		// the three getters below work the same way.
		byte [] binRet = this.cmp.getSignCert();
		MagicXSign_Exception.trace("MagicXSign", "CMP_getSignCert", 3, 101);
		return binRet;
	}

	/**
	 * CMP로 발급받은 서명용 인증서의 키를 반환한다.
	 * @return
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMP_GetSignPri() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_getSignPri", 1, 101);
		byte [] binRet = this.cmp.getSignPri();
		MagicXSign_Exception.trace("MagicXSign", "CMP_getSignPri", 3, 101);
		return binRet;
	}

	/**
	 * CMP로 발급받은 키관리용 인증서를 반환한다.
	 * @return
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMP_GetKMCert() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_getKMCert", 1, 101);
		byte [] binRet = this.cmp.getKMCert();
		MagicXSign_Exception.trace("MagicXSign", "CMP_getKMCert", 3, 101);
		return binRet;
	}

	/**
	 * CMP로 발급받은 키관리용 인증서의 키를 반환한다.
	 * @return
	 * @throws MagicXSign_Exception
	 */
	public byte [] CMP_GetKMPri() throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_getKMPri", 1, 101);
		byte [] binRet = this.cmp.getKMPri();
		MagicXSign_Exception.trace("MagicXSign", "CMP_getKMPri", 3, 101);
		return binRet;
	}

	/**
	 * CMP 프로토콜에서 사용할 VID 정보와 CA 인증서 경로를 설정한다.
	 * @param vid VID 값
	 * @param path CA 인증서 경로
	 * @throws MagicXSign_Exception
	 */
	public void CMP_VIDInfo(String vid, String path) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_VIDInfo", 1, 101);

		// path가 cmpcert.der이면 asset의 파일을 내부 저장소에 복사한 뒤 그 경로를 사용한다.
		String confPath = path;
		try
		{
			// Only the exact name "cmpcert.der" triggers copying the asset into the app-private
			// cmpcert directory; any other path is passed on unchanged.
			if ("cmpcert.der".equals(path))
			{
				MagicXSign_Exception.trace("MagicXSign", "CmpCert : Asset " + "cmpcert.der" + " Find", 2, 101);

				File dir = this.context.getDir("cmpcert", Context.MODE_PRIVATE);
				this.confDirPath = dir.getAbsolutePath();
				MagicXSign_Exception.trace("MagicXSign", "ContextDirPath [" + this.confDirPath + "]", 2, 101);
				confPath = this.confDirPath + "/" + "cmpcert.der";
				MagicXSign_Exception.trace("MagicXSign", "ConfPath [" + confPath + "]", 2, 101);

				File f = new File(confPath);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte [] buf = new byte[1024];
				int len;

				try (InputStream in = this.context.getAssets().open("cmpcert.der"))
				{
					while ((len = in.read(buf, 0, buf.length)) != -1)
						bos.write(buf, 0, len);
				}

				bos.flush();

				try (FileOutputStream fos = new FileOutputStream(f))
				{
					fos.write(bos.toByteArray());
				}
			}
		}
		catch (Exception e)
		{
			// If the copy fails, the original path is used and the stack trace is printed instead
			// of going through handleException.
			confPath = path;
			e.printStackTrace();
		}
		try
		{
			MagicXSign_Exception.trace("MagicXSign", "CmpCert [" + confPath + "]", 2, 101);
			this.cmp.setVIDInfo(vid, confPath);
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMP_VIDInfo", 3, 101);
	}

	/**
	 * 입력값이 null인지만 검사한다
	 * @param source
	 * @throws MagicXSign_Exception
	 */
	public void CMP_RevokeAlgorithm(String source) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CMP_RevokeAlgorithm", 1, 101);
		try
		{
			if (source == null)
				throw new Exception("INVALID INPUT DATA");
		}
		catch (Exception e)
		{
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CMP_RevokeAlgorithm", 3, 101);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CMP END
	////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////
	// PFX
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	* 인증서, 개인키를 pfx형태로 생성해서 리턴하는 함수다
	* @param binCert pfx 내부에 넣을 인증서
	* @param binKey pfx 내부에 넣을 개인키
	* @param priPassword 개인키 및 pfx의 비밀번호
	* @param flag 2이면 암호화된 개인키를 그대로 넣고, 그 외에는 복호화해서 넣는다
	* @return PFX 형태로 변환된 값
	* @throws MagicXSign_Exception
	 */
	public byte [] PFX_Export(byte [] binCert, byte [] binKey, byte [] priPassword, int flag) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "PFX_Export", 1, 101);
		byte [] pRet = null;
		// The same password bytes decrypt the key and, as a String, protect the exported PFX.
		String strPasswd = new String(priPassword);
		try
		{
			this.cert = new X509Certificate(binCert);
			this.pkcs5 = new Pkcs5();
			//암호화된 개인키를 그대로 pfx로 만든다
			if (flag == 2)
			{
				// Mode 2 stores the still-encrypted key unchanged, so it is not decrypted and the
				// password is used only for the PFX itself.
				this.pkcs12 = new Pkcs12(2);
				this.pkcs12.addCertAndEncKeyPair(this.cert, binKey);
			}
			//개인키를 복호화해서 pfx로 만든다
			else
			{
				// In every other mode the key is decrypted first and the plaintext key is packed
				// into the PFX.
				this.privateKey = this.pkcs5.decrypt(binKey, priPassword);
				this.pkcs12 = new Pkcs12();
				this.pkcs12.addCertAndKeyPair(this.cert, this.privateKey);
			}

			pRet = this.pkcs12.exportPFX(strPasswd);
		}
		catch (Exception e)
		{
			pRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		finally
		{
			this.cert = null;
			this.pkcs5 = null;
			this.privateKey = null;
			// priPassword is zeroed whatever the outcome.
			for (int i = 0; i < priPassword.length;i++)
			{
				priPassword[i] = 0;
			}
		}
		MagicXSign_Exception.trace("MagicXSign", "PFX_Export", 3, 101);
		return pRet;
	}

	/**
	 * Pfx 형태의 파일을 파싱하여 인증서, 개인키를 리턴하는 함수다
	 * @param binPfxData Pfx 형태의 파일 데이터
	 * @param pin Pfx 형태 파일의 비밀번호
	 * @return 인증서,개인키 쌍
	 * @throws MagicXSign_Exception
	 */
	public ArrayList PFX_Import(byte [] binPfxData, byte [] pin) throws MagicXSign_Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "PFX_Import", 1, 101);
		ArrayList arrPfx = null;
		CertPFX pfx = new CertPFX();
		String strPin = new String(pin);
		Pkcs12 tmpP12 = null;
		try
		{
			// First tries to import with decrypted keys (flag 0); any exception switches to a
			// second pass with Pkcs12(2), which returns encrypted keys (flag 2).
			arrPfx = new ArrayList();

			tmpP12 = new Pkcs12();
			tmpP12.importPFX(binPfxData, strPin);
			int nPairCnt = tmpP12.getCertAndKeyPairCnt();
			for (int i = 0; i < nPairCnt; i++)
			{
				pfx = new CertPFX();
				this.cert = tmpP12.getCert(i);

				// An entry whose certificate is null is still added, with null fields and flag 0,
				// so the list length equals the pair count.
				if (this.cert != null)
				{
					pfx.cert = this.cert.getCert();
					pfx.key = tmpP12.getPrikey(i).getKey();
					pfx.flag = 0;
				}

				arrPfx.add(pfx);
			}
		}
		catch (Exception e)
		{
			try
			{
				// A new list drops any entries the failed first pass had already added.
				arrPfx = new ArrayList();

				tmpP12 = new Pkcs12(2);
				tmpP12.importPFX(binPfxData, strPin);
				int nPairCnt = tmpP12.getCertAndKeyPairCnt();
				for (int i = 0; i < nPairCnt; i++)
				{
					pfx = new CertPFX();
					this.cert = tmpP12.getCert(i);

					if (this.cert != null)
					{
						pfx.cert = this.cert.getCert();
						pfx.key = tmpP12.getEncPrikey(i);
						pfx.flag = 2;
					}

					arrPfx.add(pfx);
				}
			}
			catch (Exception e1)
			{
				// If the second pass also fails, the error goes to handleException, and the result
				// is the empty list created just above.
				MagicXSign_Exception.handleException("MagicXSign", e1);
			}
		}
		finally
		{
			for (int i = 0; i < pin.length;i++)
			{
				pin[i] = 0;
			}
		}
		MagicXSign_Exception.trace("MagicXSign", "PFX_Import", 3, 101);
		return arrPfx;
	}

	/**
	 * ucpid request info를 생성한다.
	 * 
	 * @param unsignedData 입력내용
	 * @param useV1 요청 옵션 1
	 * @param useV2 요청 옵션 2
	 * @param useV3 요청 옵션 3
	 * @param useV4 요청 옵션 4
	 * @param useV5 요청 옵션 5
	 * @param binOCSPResponse OCSP response
	 * @param host 사용할 domain, null이면 기본값 사용
	 * 
	 * @return UCPID Request 결과
	 */
	public byte [] CMS_MakeUCPIDRequestInfo(String unsignedData, boolean useV1, boolean useV2, boolean useV3, boolean useV4, boolean useV5, byte [] binOCSPResponse, String host) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, MagicXSign_Exception
	{
		// A null host falls back to the built-in default; the rest is delegated, and exceptions
		// reach the caller without trace or handleException.
		if(host == null)
			host = "www.vendor.example";
		UCPIDRequestInfoProcess.UcpidOptions options = new UCPIDRequestInfoProcess.UcpidOptions(useV1, useV2, useV3, useV4, useV5);
		
		return UCPIDRequestInfoProcess.getUCPIDRequestInfo(unsignedData, options, host, binOCSPResponse);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// PFX END
	////////////////////////////////////////////////////////////////////////////////////

	private static byte [] extractRsaPubKey(byte [] binPuk) throws Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetRSAPubKey", 1, 101);

		byte [] binRet = null;

		int [] lenByte = new int[1];
		int [] algIdLen = new int[1];
		try
		{
			// Unwraps the outer TLV, unwraps again while noting the length in algIdLen, skips that
			// many bytes, and takes the value of the next TLV as the key bytes; any failure gives
			// null.
			byte [] der = CertUtil.getTlvValue(binPuk, lenByte);
			MagicXSign_Exception.trace("MagicXSign", "SubKeyInfo : " + CertUtil.toHexString(binPuk, binPuk.length), 2, 101);

			der = CertUtil.getTlvValue(der, algIdLen);
			der = CertUtil.subBytes(der, algIdLen[0], der.length - algIdLen[0]);
			der = CertUtil.getTlvValue(der, lenByte);

			binRet = der;
			MagicXSign_Exception.trace("MagicXSign", "RSA Pub Key : " + CertUtil.toHexString(binRet, binRet.length), 2, 101);
		}
		catch (Exception e)
		{
			binRet = null;
			MagicXSign_Exception.handleException("MagicXSign", e);
		}
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetRSAPubKey", 3, 101);
		return binRet;
	}

	private static String getDataFromDN(String type, String DN) throws Exception
	{
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetDataFromDN", 1, 101);
		String strLog = " DN: " + DN + " Type: " + type;
		// The match is case-sensitive and takes the first occurrence. Example: type "o=" in
		// "cn=abc,o=xyz,c=kr" is found at 7, so the value starts at 9 and ends at the comma at 12,
		// giving "xyz".
		int startO = DN.indexOf(type);
		if (startO >= 0)
			startO += type.length();
		else if (startO < 0)
			return "null";
		strLog += " StartO[" + startO + "]";

		int endO = DN.indexOf(",", startO);
		strLog += " EndO[" + endO + "]";

		String strRet;
		// With no comma after the value, everything to the end of the DN is returned; a missing
		// type has already returned the text "null".
		if (endO > 0)
			strRet = DN.substring(startO, endO);
		else
			strRet = DN.substring(startO);
		MagicXSign_Exception.trace("MagicXSign", strLog + " O[" + strRet + "]", 2, 101);
		MagicXSign_Exception.trace("MagicXSign", "CERT_GetDataFromDN", 3, 101);
		return strRet;
	}
}
