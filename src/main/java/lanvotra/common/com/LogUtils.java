/*
 * Log helpers: makeLogTag derives one tag per class, and LOGD and LOGE send messages under that
 * tag at debug and error level.
 */
package lanvotra.common.com;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. A null message is logged as "null" instead of throwing.
 */
public class LogUtils {

    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * The class's simple name, cut to the 23 characters Log accepts as a tag.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        // A 30-character class name keeps its first 23 characters; shorter names pass through
        // unchanged.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
