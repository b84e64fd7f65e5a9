/*
 * Sends caught exceptions or plain messages to the crash controller under a tag, but only while
 * debug flags are enabled and SdkConfig does not ignore that tag.
 */
package com.kepler.jd.sdk.auth;

import com.jingdong.crash.sdk.JdCrashController;
import com.kepler.jd.sdk.util.DebugFlags;

/**
 * 异常上报工具
 */
public class ExceptionReporter {

    static boolean isIgnored(String tag) {
        return SdkConfig.getInstance().isIgnoredTag(tag);
    }

    public static void reportException(Throwable throwable, String tag) {
        if (DebugFlags.enabled) {
            if (!isIgnored(tag)) {
                JdCrashController.postCatchedExceptionByTag(throwable, tag);
            }
        }
    }

    public static void reportMessage(String msg, String tag) {
        if (DebugFlags.enabled) {
            if (!isIgnored(tag)) {
                // A message is wrapped in a new Exception so it can go through the same
                // exception-posting call.
                JdCrashController.postCatchedExceptionByTag(new Exception(msg), tag);
            }
        }
    }
}
