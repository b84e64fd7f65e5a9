/*
 * Builds a vertical stack with the web view at the bottom, taking the height left over. Menu taps
 * either load the entry's url or, for the entry without one, log out through the shared
 * WebViewService. Both a log out and every finished page refresh the log out entry, so the menu
 * follows the login state. When the menu cannot be built, only the web view is added.
 */
package com.kepler.jd.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kepler.jd.Listener.FaceCommonCallBack;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.offline.web.OfflineWebViewClient;
import com.kepler.jd.sdk.auth.ExceptionReporter;

/**
 * The web screen: a "更多" button that shows and hides the menu, the menu, and the web view that
 * loads the page through the offline client.
 */
public class JdView extends LinearLayout {

    private WebView webView;
    private MoreSelectView moreSelectView;

    public JdView(String params, String additive, boolean isGetTokenAcFinish, Context context) {
        super(context);
        setOrientation(VERTICAL);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OfflineWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // moreSelectView is null when its construction threw; the page still loads, only
                // without the refresh.
                if (moreSelectView != null) {
                    moreSelectView.updateLogoutItem(url, true);
                }
            }
        });

        // Any exception from the MoreSelectView constructor is reported under jdview_menu and
        // leaves the field null. The null checks here, in onPageFinished and in handleBack all
        // rely on that.
        try {
            moreSelectView = new MoreSelectView(context);
        } catch (Exception e) {
            // no menu keys: the page shows without the menu and its button
            ExceptionReporter.reportException(e, "jdview_menu");
        }
        if (moreSelectView != null) {
            Button more = new Button(context);
            more.setText("更多");
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GONE rather than INVISIBLE gives the menu's space back to the web view.
                    moreSelectView.setVisibility(moreSelectView.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
            });
            moreSelectView.setVisibility(GONE);
            moreSelectView.setCallBack(new FaceCommonCallBack<MoreSelectView.MenuItem>() {
                @Override
                public void callBack(MoreSelectView.MenuItem item) {
                    // The entry without a url is the log out entry. Clearing the token and then
                    // refreshing against the current url takes that entry out of the list.
                    if (item.url != null) {
                        webView.loadUrl(item.url);
                    } else {
                        KeplerApiManager.getWebViewService().logout();
                        moreSelectView.updateLogoutItem(webView.getUrl(), true);
                    }
                    // Every tap closes the menu, whether it loaded a page or logged out.
                    moreSelectView.setVisibility(GONE);
                }
            });
            addView(more);
            addView(moreSelectView);
        }
        // Height 0 with weight 1 lets the web view fill whatever the button and menu leave. It is
        // added last, so it is always the last child.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Loading starts only after every view is added, so onPageFinished finds the menu in
        // place.
        webView.loadUrl(params);
    }

    /**
     * Back: closes the open menu, else goes back in the page history; false when neither applies.
     */
    public boolean handleBack() {
        if (moreSelectView != null && moreSelectView.getVisibility() == VISIBLE) {
            moreSelectView.setVisibility(GONE);
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
