/* Stand-in for the toolkit's Base64 codec: BouncyCastle's standard Base64, no line breaks. */
package com.soltato.dstoolkit.util;

public class Base64 {
    public String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public byte[] decode(String text) {
        return org.bouncycastle.util.encoders.Base64.decode(text);
    }
}
