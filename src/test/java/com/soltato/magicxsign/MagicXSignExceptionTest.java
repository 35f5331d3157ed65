/*
 * Contrasts exception levels. At level 1, a call after Finish throws MagicXSign_Exception with
 * code 13002, and a malformed certificate throws too. At level 0 the same calls return 0 and null.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagicXSignExceptionTest
{
	@Test
	public void levelOneThrowsWithTheCodeAndLevelZeroReturnsNothing() throws Exception
	{
		MagicXSign sign = TestCerts.init(1);
		sign.MEDIA_Load(1, 3, 1, 1, null);
		sign.Finish();
		try
		{
			sign.MEDIA_GetCertCount();
			fail("expected 13002");
		}
		catch (MagicXSign_Exception e)
		{
			assertEquals(13002, e.getCode());
		}
		try
		{
			// Three bytes cannot parse as a certificate.
			sign.CERT_GetAttribute(new byte[] { 1, 2, 3 }, 6, true);
			fail("expected an exception");
		}
		catch (MagicXSign_Exception expected)
		{
		}

		sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 1, 1, null);
		sign.Finish();
		assertEquals(0, sign.MEDIA_GetCertCount());
		assertNull(sign.CERT_GetAttribute(new byte[] { 1, 2, 3 }, 6, true));
	}
}
