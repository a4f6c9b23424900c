// Stand-in for the Coolpad account SDK's TextUtils: hands on to Android's own.
package com.coolcloud.uac.android.common.util;

public class TextUtils {
    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }
}
