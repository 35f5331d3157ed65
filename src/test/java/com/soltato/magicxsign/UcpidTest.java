/*
 * Parses the DER SEQUENCE that CMS_MakeUCPIDRequestInfo returns back into BouncyCastle objects and
 * checks each element: once with a given address and no OCSP bytes, then with OCSP bytes and a
 * null address.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class UcpidTest
{
	@Test
	public void makesUcpidRequestInfo() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		// The five booleans are true, false, true, false, true. With no OCSP bytes the sequence
		// holds four elements: text, flag bits, address and nonce.
		ASN1Sequence a = ASN1Sequence.getInstance(sign.CMS_MakeUCPIDRequestInfo("\uB3D9\uC758\uD569\uB2C8\uB2E4", true, false, true, false, true, null, "ucpid.example.com"));
		assertEquals(4, a.size());
		assertEquals("\uB3D9\uC758\uD569\uB2C8\uB2E4", ASN1UTF8String.getInstance(a.getObjectAt(0)).getString());
		// 0xA8 is 1010 1000, so the first, third and fifth true flags land on bits counted from
		// the byte's high end.
		assertEquals(0xA8, ASN1BitString.getInstance(a.getObjectAt(1)).getBytes()[0] & 0xFF); // bits 0, 2 and 4
		assertEquals("ucpid.example.com", ASN1PrintableString.getInstance(a.getObjectAt(2)).getString());
		byte [] nonce = ASN1OctetString.getInstance(a.getObjectAt(3)).getOctets();
		// Only the nonce's length is checked, since its contents are not fixed.
		assertEquals(16, nonce.length);

		byte [] ocsp = { 0x30, 0x03, 0x0A, 0x01, 0x00 };
		// A null address makes the third element a default value instead of the argument.
		ASN1Sequence b = ASN1Sequence.getInstance(sign.CMS_MakeUCPIDRequestInfo("ok", true, true, true, true, true, ocsp, null));
		assertEquals("www.vendor.example", ASN1PrintableString.getInstance(b.getObjectAt(2)).getString());
		// Passing OCSP bytes adds a fifth element, an explicit [0] tag that wraps the bytes
		// unchanged in an OCTET STRING.
		ASN1TaggedObject t = ASN1TaggedObject.getInstance(b.getObjectAt(4));
		assertEquals(0, t.getTagNo());
		assertArrayEquals(ocsp, ASN1OctetString.getInstance(t, true).getOctets());
	}
}
