package com.garsanex.android.xgen.base64;

/** Base64 decoding (RFC 4648 alphabet, padded or not) of keys kept as text. */
public class Base64
{
    public static byte[] decode(String source) throws Base64DecoderException
    {
        try {
            return java.util.Base64.getDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
