/*
 * Deprecated stub: convert ignores every argument, writes nothing, and always returns 0.
 */
package com.fh.lib;

import java.io.IOException;

@Deprecated
public class YUV2JPEG
{
    /**
     * 不做任何转换，始终返回 0
     */
    public static int convert(byte[] src, String dst, int width, int height, int flag) throws IOException
    {
        return 0;
    }
}
