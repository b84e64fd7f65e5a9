/*
 * Checks what KeplerApiManager.init does at start: modules already on disk become lookups, and
 * login follows the stored token. Before each test the current time is stored under the key that
 * marks the upgrade as just checked, so init's upgrade check asks no server.
 */
package com.kepler.jd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kepler.jd.sdk.auth.AuthPreferences;
import com.kepler.jd.update.ModuleCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context app;

    @Before
    public void upgradeCheckedJustNow() {
        app = RuntimeEnvironment.getApplication();
        AuthPreferences.getInstance().putLong(app, "timeforStaticRes", System.currentTimeMillis());
    }

    @Test
    public void startLoadsTheModulesOnDisk() throws Exception {
        // Uses the same folder name as FileUtils.getModuleDir, laid out as module/version.
        File version = new File(app.getFilesDir(), "kepler_modules/shop/1.0");
        version.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(version, "metadata.xml"));
        // The url element's encoding attribute names the file inside the version folder.
        out.write(("<module name=\"shop\" version=\"1.0\"><url value=\"https://m.example/shop/app.js\""
                + " module=\"shop\" mime=\"text/javascript\" encoding=\"app.js\"/></module>").getBytes("UTF-8"));
        out.close();

        KeplerApiManager.init(app);

        StringBuffer path = new StringBuffer();
        // getFileEntry fills path with the file's place relative to the module folder. Module
        // shop, version 1.0 and encoding app.js give shop/1.0/app.js.
        assertEquals("text/javascript", ModuleCacheManager.getFileEntry("https://m.example/shop/app.js", path).getMimeType());
        assertEquals("shop/1.0/app.js", path.toString());
    }

    @Test
    public void loginFollowsTheStoredTokenUntilLogout() {
        KeplerApiManager.init(app);
        WebViewService service = KeplerApiManager.getWebViewService();
        // No token has been stored yet, so the user is not logged in.
        assertFalse(service.isKeplerLogined());

        AuthPreferences.getInstance().putString(app, WebViewService.TOKEN_KEY, "token");
        assertTrue(service.isKeplerLogined());

        service.logout();
        assertFalse(service.isKeplerLogined());
    }
}
