/*
 * Hosts a JdView built from the intent's params string, additive string and finish flag after an
 * app legality check. Any exception in setup or back handling is passed to ExceptionReporter with
 * a fixed code, so the activity never crashes here.
 */
package com.kepler.jd.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.kepler.jd.login.AppChecker;
import com.kepler.jd.sdk.auth.ExceptionReporter;

public class WebViewActivity extends Activity {

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String EXTRA_PARAMS = "params";
    public JdView jdView;
    public static final String EXTRA_Auxiliary = "additive";
    public static final String EXTRA_isGetTokenAcFinish = "param_isGetTokenAcFinish";

    public static final int TARGET_AUTH = 1;
    public static final int TARGET_SHOPPING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (!AppChecker.getInstance().isLegal()) {
                Toast.makeText(this, "非法的应用", Toast.LENGTH_LONG).show();
                // finish only schedules closing, so onCreate still goes on to build the view.
                finish();
            }

            Intent intent = getIntent();
            String params = intent.getStringExtra(EXTRA_PARAMS);
            String additive = intent.getStringExtra(EXTRA_Auxiliary);
            // Spaces are stripped before JdView sees params. If the extra is missing, params is
            // null, the exception is reported, and no content view is set.
            params = params.replace(" ", "");
            boolean isGetTokenAcFinish = intent.getBooleanExtra(EXTRA_isGetTokenAcFinish, false);
            jdView = new JdView(params, additive, isGetTokenAcFinish, this);
            setContentView(jdView);

        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016043013498");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is consumed only when jdView.handleBack() returns true. If onCreate never
            // created jdView, the exception is reported and default key handling runs.
            if (keyCode == KeyEvent.KEYCODE_BACK && jdView.handleBack()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionReporter.reportException(e, "201603213498");

        }
        return super.onKeyDown(keyCode, event);
    }


}
