/*
 * Robolectric tests check that page timing messages reach the Android log under the tag "suwg", in
 * order, once the debug and dev switches are on. Before each test both static flags are set. Each
 * test then drives either OfflineWebViewClient or TimingTracker and reads the ShadowLog entries
 * back by index.
 */
package com.kepler.jd.sdk.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kepler.jd.offline.web.OfflineWebViewClient;
import com.kepler.jd.sdk.util.DebugFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

    @Before
    public void switchDebugAndDevOn() {
        // before DebugLog loads: this test class runs in a JVM of its own
        DebugFlags.debug = true;
        TimingConfig.devMode = true;
    }

    @Test
    public void pageTimingsAreLoggedWithTheDebugAndDevSwitchesOn() {
        OfflineWebViewClient client = new OfflineWebViewClient();

        client.onPageStarted(null, "https://shop.example/", null);
        client.onPageFinished(null, "https://shop.example/");

        // The start and finish calls are expected to write exactly one entry each, with the start
        // entry first.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("suwg");
        assertEquals(2, logs.size());
        assertEquals("start:--https://shop.example/", logs.get(0).msg);
        // The actual message is passed as the assertion text, so a failure shows what was logged
        // instead.
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("should E:"));
    }

    @Test
    public void markMayComeBeforeStart() {
        TimingTracker tracker = new TimingTracker();

        tracker.mark("load");
        tracker.stop("load");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("suwg");
        // Calling mark with no earlier start still logs. The stop call then adds a second entry
        // with the "302完成:--" prefix.
        assertEquals("shouldov:--0 load", logs.get(0).msg);
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("302完成:--"));
    }
}
