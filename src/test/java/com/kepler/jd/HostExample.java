/*
 * Runs the SDK as a host would, inside Robolectric, and prints what a user would see instead of
 * asserting: the toast, whether the activity is finishing, the loaded url and the menu entries. It
 * finds views in the order JdView adds them: the button, the menu, and the web view last, or the
 * web view alone when there is no menu.
 */
package com.kepler.jd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.JdView;
import com.kepler.jd.sdk.MoreSelectView;
import com.kepler.jd.sdk.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host app's part, with Robolectric as the host: starts the SDK, opens the web screen on the
 * page given by -Durl and prints what the screen shows. Not part of the normal test run:
 * mvn -B test -Dtest=HostExample -Durl=https://...
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs first, so the module store and login state have the application context before the
        // screen opens.
        KeplerApiManager.init(app);

        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_PARAMS, System.getProperty("url", "https://shop.example/item?id=1"));
        // setup() takes the activity through create, start and resume, so the screen is built
        // before anything is printed.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + activity.isFinishing());
        JdView view = activity.jdView;
        // jdView is null when the activity got no page, as the missing-params test shows; there is
        // then nothing to inspect.
        if (view == null) {
            System.out.println("no web screen");
            return;
        }
        WebView web = (WebView) view.getChildAt(view.getChildCount() - 1);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        // More than one child means the button and menu were added. Child 1 is the menu, whose
        // first child is the entry list.
        if (view.getChildCount() > 1) {
            ListView list = (ListView) ((ViewGroup) view.getChildAt(1)).getChildAt(0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                MoreSelectView.MenuItem item = (MoreSelectView.MenuItem) list.getAdapter().getItem(i);
                // An entry with a null url is the log out entry.
                System.out.println("menu: " + item.title + " " + (item.url == null ? "(log out)" : item.url));
            }
        }
    }
}
