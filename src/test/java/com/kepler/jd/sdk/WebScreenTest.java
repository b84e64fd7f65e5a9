/*
 * Drives WebViewActivity and its JdView in Robolectric: the licence outcome, a missing page, Back
 * handling, the configured menu and the log out entry. The helpers find views by the order JdView
 * adds them, read menu titles from the adapter's row views, and detect reports by searching the
 * JdCrashController log. Tests that change the shared menuKeys rely on the After method to put the
 * default array back.
 */
package com.kepler.jd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.jdsdk.R;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.login.WebViewService;
import com.kepler.jd.sdk.auth.AuthPreferences;
import com.kepler.jd.sdk.auth.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private static final String PAGE = "https://shop.example/item?id=1";
    /**
     * Captured before any test changes it. Tests assign new arrays rather than editing this one,
     * so restoring the reference restores the default.
     */
    private final String[] defaultKeys = SdkConfig.getInstance().menuKeys;
    private Context app;

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        // the upgrade was checked just now: the start asks no server
        AuthPreferences.getInstance().putLong(app, "timeforStaticRes", System.currentTimeMillis());
        KeplerApiManager.init(app);
    }

    @After
    public void restoreMenuKeys() {
        SdkConfig.getInstance().menuKeys = defaultKeys;
    }

    private WebViewActivity open(String params) {
        Intent intent = new Intent(app, WebViewActivity.class);
        // A null params opens the activity with no page extra at all.
        if (params != null) {
            intent.putExtra(WebViewActivity.EXTRA_PARAMS, params);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(JdView view) {
        // JdView always adds the web view last, with or without the menu.
        return (WebView) view.getChildAt(view.getChildCount() - 1);
    }

    private static ListView menuList(JdView view) {
        // Child 1 is the menu, a ViewGroup whose first child is the entry list; this works only
        // when the menu was built.
        return (ListView) ((ViewGroup) view.getChildAt(1)).getChildAt(0);
    }

    private static List<String> menuTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter, so titles can be read even while the menu is
            // hidden.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.more_select_item_text)).getText().toString());
        }
        return titles;
    }

    private static boolean reported(String tag) {
        // ExceptionReporter logs under this tag, as AuthAndReportTest shows; the report's own tag
        // is found in the message text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JdCrashController")) {
            if (item.msg.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void licenceToastFinishesAndThePageLoadsBehindIt() {
        // The page has a space inside it and one at the end; the url the web view loaded has
        // neither.
        WebViewActivity activity = open("https://shop.example/ item?id=1 ");

        assertEquals("非法的应用", ShadowToast.getTextOfLatestToast());
        // The licence check fails, yet the page is still loaded, with JavaScript on, while the
        // activity finishes.
        assertTrue(activity.isFinishing());
        assertEquals(PAGE, shadowOf(webView(activity.jdView)).getLastLoadedUrl());
        assertTrue(webView(activity.jdView).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void missingParamsIsReportedAndSetsNoView() {
        WebViewActivity activity = open(null);

        // Without a page the activity reports under tag 2016043013498, builds no JdView and sets
        // no content.
        assertNull(activity.jdView);
        assertTrue(reported("2016043013498"));
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void backClosesTheMenuThenGoesBackThenLeavesItToTheActivity() {
        WebViewActivity activity = open(PAGE);
        JdView view = activity.jdView;
        View menu = view.getChildAt(1);
        WebView web = webView(view);

        // Child 0 is the menu button; one click shows the menu.
        view.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only hides the open menu and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.GONE, menu.getVisibility());

        // Two history entries make canGoBack true, so the next Back goes back once.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("https://shop.example/cart");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // neither: JdView leaves Back to the activity
        assertFalse(view.handleBack());
        // After that goBack the first entry is current. handleBack then returns false without
        // another goBack.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void menuFollowsTheConfiguredKeysAndATapLoadsTheEntry() {
        // Keys 3, 1 and 4 pick the search, orders and messages entries in that order, and the
        // expected titles below follow it.
        SdkConfig.getInstance().menuKeys = new String[]{"3", "1", "4"};
        JdView view = open(PAGE).jdView;
        ListView list = menuList(view);
        view.getChildAt(0).performClick();

        List<String> expected = new ArrayList<String>();
        expected.add("搜索");
        expected.add("订单中心");
        expected.add("消息");
        assertEquals(expected, menuTitles(list));

        // Position 1 is key "1", the orders entry, so its url is loaded and the menu closes.
        list.performItemClick(null, 1, 0);
        assertEquals(SdkConfig.getInstance().getOrderUrl(), shadowOf(webView(view)).getLastLoadedUrl());
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
    }

    @Test
    public void logoutEntryShowsWhileLoggedInAndLogsOut() {
        JdView view = open(PAGE).jdView;
        ListView list = menuList(view);
        WebView web = webView(view);
        // Not logged in yet, so key "5" adds no log out entry.
        assertFalse(menuTitles(list).contains("退出登录"));

        AuthPreferences.getInstance().putString(app, WebViewService.TOKEN_KEY, "token");
        // Storing a token alone does not change the list. The finished-page callback refreshes it,
        // which adds log out as the fifth entry.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertEquals("退出登录", menuTitles(list).get(4));

        // The entry's null url makes the tap log out, which clears the token and removes the entry
        // again.
        list.performItemClick(null, 4, 0);
        assertFalse(KeplerApiManager.getWebViewService().isKeplerLogined());
        assertFalse(menuTitles(list).contains("退出登录"));
    }

    @Test
    public void noMenuKeysIsReportedAndThePageShowsAlone() {
        // A null key array makes the menu fail to build; JdView reports it and keeps only the web
        // view.
        SdkConfig.getInstance().menuKeys = null;
        JdView view = open(PAGE).jdView;

        assertTrue(reported("jdview_menu"));
        assertEquals(1, view.getChildCount());
        assertEquals(PAGE, shadowOf(webView(view)).getLastLoadedUrl());
    }
}
