package com.soltato.magicxsign;

/**
 * Hex, DER and GPKI naming helpers for MagicXSign.
 */
final class CertUtil
{
	private static final char [] HEX = "0123456789ABCDEF".toCharArray();

	private CertUtil()
	{
	}

	/** Upper-case hex text of the first length bytes of data. */
	static String toHexString(byte [] data, int length)
	{
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++)
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		return sb.toString();
	}

	/**
	 * Reads the tag and length of the DER TLV at the start of data. Returns the bytes that follow
	 * them, to the end of data, and sets outLen[0] to the TLV's value length. A BIT STRING's value
	 * starts after its unused-bits byte.
	 */
	static byte [] getTlvValue(byte [] data, int [] outLen)
	{
		int pos = 1;
		int len = data[pos++] & 0xFF;
		if (len > 0x80)
		{
			int count = len & 0x7F;
			len = 0;
			for (int i = 0; i < count; i++)
				len = (len << 8) | (data[pos++] & 0xFF);
		}
		if (data[0] == 0x03)
		{
			pos++;
			len--;
		}
		outLen[0] = len;
		return subBytes(data, pos, data.length - pos);
	}

	static byte [] subBytes(byte [] data, int offset, int length)
	{
		byte [] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	/**
	 * Whether a GPKI CN names a CA rather than a user: the root CA ("GPKIRootCA1") or a
	 * government CA, named "CA" and its digits ("CA131000001").
	 */
	static boolean isRootCn(String cn)
	{
		return cn.toUpperCase().startsWith("GPKIROOTCA") || cn.matches("CA[0-9]+");
	}
}
