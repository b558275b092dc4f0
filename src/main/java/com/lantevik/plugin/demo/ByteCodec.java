/*
 * Base64-encodes bytes with NO_WRAP, so the output is one line with no line breaks.
 */
package com.lantevik.plugin.demo;

import android.util.Base64;

public class ByteCodec {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
