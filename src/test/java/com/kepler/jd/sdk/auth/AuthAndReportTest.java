/*
 * Covers AuthPreferences storage and ExceptionReporter's gating. Reports are read back from the
 * JdCrashController log, which is cleared before each test so counts start at zero. The global
 * switches a test changes, DebugFlags.enabled and SdkConfig.ignoredTags, are reset afterwards so
 * other tests see the defaults.
 */
package com.kepler.jd.sdk.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.kepler.jd.sdk.util.DebugFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthAndReportTest {

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @After
    public void restoreSwitches() {
        DebugFlags.enabled = true;
        SdkConfig.getInstance().ignoredTags = new String[0];
    }

    private static List<ShadowLog.LogItem> reports() {
        return ShadowLog.getLogsForTag("JdCrashController");
    }

    @Test
    public void preferencesKeepStringsAndLongsAndReadMissingKeysAsEmpty() {
        Context app = RuntimeEnvironment.getApplication();
        AuthPreferences prefs = AuthPreferences.getInstance();
        prefs.putString(app, "token", "abc");
        // A value above the int range checks that longs are kept whole.
        prefs.putLong(app, "time", 1234567890123L);

        assertEquals("abc", prefs.getString(app, "token"));
        assertEquals(1234567890123L, prefs.getLong(app, "time"));
        // Missing keys read as the empty string and 0, not as null or an exception.
        assertEquals("", prefs.getString(app, "missing"));
        assertEquals(0, prefs.getLong(app, "missing"));
    }

    @Test
    public void reportsReachTheCrashSdk() {
        IllegalStateException failure = new IllegalStateException("broken");
        ExceptionReporter.reportException(failure, "tag_a");
        ExceptionReporter.reportMessage("lost", "tag_b");

        assertEquals(2, reports().size());
        // reportException logs the very throwable it was given.
        assertEquals(failure, reports().get(0).throwable);
        // reportMessage has no throwable of its own, so it logs one built around the message text.
        assertEquals("lost", reports().get(1).throwable.getMessage());
    }

    @Test
    public void ignoredTagsAndTheOffSwitchHoldReportsBack() {
        SdkConfig.getInstance().ignoredTags = new String[]{"tag_a"};
        ExceptionReporter.reportException(new Exception(), "tag_a");
        ExceptionReporter.reportMessage("lost", "tag_a");
        // Both kinds of report are dropped for an ignored tag.
        assertEquals(0, reports().size());

        DebugFlags.enabled = false;
        ExceptionReporter.reportException(new Exception(), "tag_b");
        // With the switch off, even a tag that is not ignored is dropped.
        assertEquals(0, reports().size());
    }
}
