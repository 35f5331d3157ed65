package com.soltato.magicxsign.example;

import android.content.Context;

import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cmp.CaServer;
import com.soltato.magicxsign.MagicXSign;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The app's part, run in Robolectric (the Android host here): issue a certificate over CMP from the
 * CA stand-in, store it, sign a text and verify it. Run with {@code mvn -B -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class SignExample
{
	@org.junit.Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		CaServer server = new CaServer(0);
		server.start();
		try
		{
			MagicXSign sign = new MagicXSign();
			sign.Init(context, 1);
			System.out.println("GetVersion: " + sign.GetVersion());
			sign.MEDIA_Load(1, 3, 1, 1, null);

			// The reference number and authorization code that the CA handed the user out of band.
			sign.CMP_IssueCert(new CA("127.0.0.1", server.getPort()), "issue", 1, "password1!", "00112233", "TESTAUTHCODE2024");
			byte [] cert = sign.CMP_GetSignCert();
			System.out.println("MEDIA_WriteCertAndPriKey: " + sign.MEDIA_WriteCertAndPriKey(cert, sign.CMP_GetSignPri(), 1));
			System.out.println("MEDIA_GetCertCount: " + sign.MEDIA_GetCertCount());
			System.out.println("Subject DN: " + sign.CERT_GetAttribute(cert, 6, true));

			byte [] signed = sign.CMS_SignData(0, 0, "password1!", "Hello, MagicXSign".getBytes(StandardCharsets.UTF_8));
			System.out.println("CMS_SignData: " + signed.length + " bytes");
			byte [] text = sign.CMS_VerifyData(0, signed);
			System.out.println("CMS_VerifyData: " + new String(text, StandardCharsets.UTF_8));
			sign.Finish();
		}
		finally
		{
			server.stop();
		}
	}
}
