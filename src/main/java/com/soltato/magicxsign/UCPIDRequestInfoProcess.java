/*
 * Encodes a DER UCPIDRequestInfo from an agreement text, five consent flags, a host name and an
 * optional OCSP response. Every call adds a new random 16-byte nonce, so two calls with the same
 * input give different bytes.
 */
package com.soltato.magicxsign;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * Builds KISA's UCPIDRequestInfo:
 * SEQUENCE { userAgreement UTF8String, userAgreeInfo BIT STRING (realName, gender, nationalInfo,
 * birthDate, ci as bits 0 to 4), ispUrlInfo PrintableString, ucpidNonce OCTET STRING (16 bytes),
 * ocspResponse [0] EXPLICIT OCTET STRING OPTIONAL }.
 */
final class UCPIDRequestInfoProcess
{
	private UCPIDRequestInfoProcess()
	{
	}

	/**
	 * Flags kept in bit order: realName, gender, nationalInfo, birthDate, ci.
	 */
	static final class UcpidOptions
	{
		private final boolean [] options;

		UcpidOptions(boolean realName, boolean gender, boolean nationalInfo, boolean birthDate, boolean ci)
		{
			this.options = new boolean[] { realName, gender, nationalInfo, birthDate, ci };
		}
	}

	static byte [] getUCPIDRequestInfo(String userAgreement, UcpidOptions options, String host, byte [] ocspResponse) throws NoSuchAlgorithmException, NoSuchProviderException, IOException
	{
		// Flag i sets bit 0x80 >> i, most significant bit first; realName and ci alone give 0x80 |
		// 0x08 = 0x88.
		int bits = 0;
		for (int i = 0; i < options.options.length; i++)
		{
			if (options.options[i])
				bits |= 0x80 >> i;
		}
		byte [] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERUTF8String(userAgreement));
		// Three unused bits, since only the top five bits of the byte carry flags.
		v.add(new DERBitString(new byte[] { (byte) bits }, 3));
		v.add(new DERPrintableString(host));
		v.add(new DEROctetString(nonce));
		// Added as [0] EXPLICIT only when a response is given.
		if (ocspResponse != null)
			v.add(new DERTaggedObject(true, 0, new DEROctetString(ocspResponse)));
		return new DERSequence(v).getEncoded();
	}
}
