/*
 * Robolectric tests cover offline web modules. Each module is a versioned folder,
 * module/version/name plus a metadata.xml, under FileUtils.getModuleDir(). ModuleCacheManager
 * loads these folders into a static map and looks files up by URL, and OfflineWebViewClient serves
 * them. UpgradeManager fetches a module list from a local HttpServer and applies full or
 * incremental zip packages. Every test starts the SDK with the static-resource stamp set to now
 * and clears the map. The upgrade tests reset that stamp to 0 and poll until it is written again,
 * and the server is stopped after each test.
 */
package com.kepler.jd.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.module.FileEntry;
import com.kepler.jd.offline.web.OfflineWebViewClient;
import com.kepler.jd.sdk.auth.AuthPreferences;
import com.kepler.jd.sdk.http.HttpClient;
import com.kepler.jd.sdk.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfflineModulesTest {

    /**
     * The same prefix goes into the metadata url values and into the lookups, so listed URLs and
     * requested URLs share a host.
     */
    private static final String HOST = "https://m.example/";
    private Context app;
    private HttpServer server;
    /**
     * Maps a request path, without its leading slash, to the body to send back. Paths missing from
     * the map get a 404.
     */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /**
     * Counts requests to /upgrade, so a test can show that a second check within the interval
     * sends no request.
     */
    private final AtomicInteger upgradeAsks = new AtomicInteger();

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        // Stamps the static-resource time with now. The upgrade tests set it back to 0 before
        // checking, and the full-upgrade test shows that a fresh stamp leads to no request.
        AuthPreferences.getInstance().putLong(app, "timeforStaticRes", System.currentTimeMillis());
        KeplerApiManager.init(app);
        // The map is static, so it is cleared here to keep one test's modules out of the next
        // test.
        ModuleCacheManager.modules.clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The digest is read as a positive BigInteger (signum 1). Then %032x pads it to 32 lowercase
     * hex digits, so a digest starting with byte 0x0a still gives a leading zero instead of 31
     * digits.
     */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** metadata.xml of a module version; each file is {name, md5} and lies at module/version/name. */
    private static String metadata(String module, String version, String[]... files) {
        StringBuilder xml = new StringBuilder("<module name=\"" + module + "\" version=\"" + version + "\">");
        for (String[] f : files) {
            // The listed URL is HOST plus module/name plus "?v=" and the version. The version
            // folder appears only on disk, not in the URL.
            xml.append("<url value=\"" + HOST + module + "/" + f[0] + "?v=" + version + "\" module=\"" + module
                    + "\" mime=\"text/plain\" encoding=\"" + f[0] + "\" md5=\"" + f[1] + "\"/>");
        }
        return xml.append("</module>").toString();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first so that nested paths such as shop/1.0/metadata.xml can
        // be written.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate between entry name and text, so zip("a", "x", "b", "y") gives two
        // entries. An odd count fails at i + 1.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** Loads module shop 1.0 with one file, app.js; answers the module folder. */
    private static File loadShop(String appJs) throws Exception {
        File dir = FileUtils.getModuleDir();
        write(new File(dir, "shop/1.0/metadata.xml"), metadata("shop", "1.0", new String[]{"app.js", ""}));
        write(new File(dir, "shop/1.0/app.js"), appJs);
        // Reads the module folder again into the static map, which is what the lookups below use.
        ModuleCacheManager.loadAll();
        return dir;
    }

    private static FileEntry lookup(String url, StringBuffer path) {
        return ModuleCacheManager.getFileEntry(url, path);
    }

    @Test
    public void loadAllReadsTheNewestVersionAndDropsFilesWithAWrongMd5() throws Exception {
        File dir = FileUtils.getModuleDir();
        // The 1.9 version lists old.js. Finding it later would mean an older version had been
        // loaded as well as 2.0.
        write(new File(dir, "shop/1.9/metadata.xml"), metadata("shop", "1.9", new String[]{"old.js", ""}));
        write(new File(dir, "shop/1.9/old.js"), "old");
        // The bad.js entry carries the md5 of "other", while its file holds "bad", so the test
        // expects it to be dropped.
        write(new File(dir, "shop/2.0/metadata.xml"), metadata("shop", "2.0",
                new String[]{"app.js", md5("app".getBytes())}, new String[]{"bad.js", md5("other".getBytes())}));
        write(new File(dir, "shop/2.0/app.js"), "app");
        write(new File(dir, "shop/2.0/bad.js"), "bad");

        ModuleCacheManager.loadAll();

        // The assertion treats the module info's title as the loaded version.
        assertEquals("2.0", ModuleCacheManager.getModuleInfo("shop").getTitle());
        StringBuffer path = new StringBuffer();
        // On a hit, lookup fills the buffer with the file's path relative to the module folder,
        // e.g. shop/2.0/app.js.
        assertNotNull(lookup(HOST + "shop/app.js", path));
        assertEquals("shop/2.0/app.js", path.toString());
        assertNull(lookup(HOST + "shop/bad.js", new StringBuffer()));
        assertNull(lookup(HOST + "shop/old.js", new StringBuffer()));
    }

    @Test
    public void listedUrlsAreServedFromDiskAndOthersGoToTheNetwork() throws Exception {
        loadShop("console.log(1)");
        OfflineWebViewClient client = new OfflineWebViewClient();

        // The query "?v=7" differs from the listed "?v=1.0", yet the file is still served, so
        // matching is expected to ignore the query.
        WebResourceResponse response = client.shouldInterceptRequest(null, HOST + "shop/app.js?v=7");
        assertEquals("text/plain", response.getMimeType());
        assertEquals("console.log(1)", new String(new HttpClient(null).readAll(response.getData())));

        // An unlisted file in a known module gives no response, so the request goes to the
        // network.
        assertNull(client.shouldInterceptRequest(null, HOST + "shop/other.js"));
        // A URL outside every module gets a response object that has no data.
        assertNull(client.shouldInterceptRequest(null, HOST + "favicon.ico").getData());
    }

    private String startServer(final String moduleList) throws Exception {
        // Binding port 0 lets the system pick a free port. The base URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = served.get(path);
            if (path.equals("upgrade")) {
                upgradeAsks.incrementAndGet();
                // The "BASE/" placeholders in the module list become this server's base URL, so
                // package downloads come back to this same server.
                body = moduleList.replace("BASE/", base).getBytes("UTF-8");
            }
            // A length of -1 tells HttpServer that no body follows. Without a body, the response
            // is a 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Points UpgradeManager at the local server instead of its usual address.
        UpgradeManager.getInstance().httpsUpgradeUrl = base + "upgrade";
        return base;
    }

    private void checkUpgradeAndWait() throws Exception {
        // A zero stamp lets checkUpgrade go ahead. The loop then polls every 20 ms, for up to 10
        // s, until the stamp turns non-zero, which the test treats as the upgrade having finished.
        AuthPreferences.getInstance().putLong(app, "timeforStaticRes", 0);
        UpgradeManager.getInstance().checkUpgrade();
        long deadline = System.currentTimeMillis() + 10000;
        while (AuthPreferences.getInstance().getLong(app, "timeforStaticRes") == 0) {
            assertTrue("no upgrade within 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static String module(String name, String version, boolean use, String url, String md5,
                                 String incrementalUrl, String incrementalMd5) {
        // Both URLs always get the "BASE/" prefix. With empty names, module("news", "1.0", true,
        // "news.zip", m, "", "") yields url BASE/news.zip and incrementalUrl BASE/.
        return "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"isUseCache\":" + use
                + ",\"url\":\"BASE/" + url + "\",\"md5\":\"" + md5 + "\",\"incrementalUrl\":\"BASE/" + incrementalUrl
                + "\",\"incrementalMd5\":\"" + incrementalMd5 + "\"}";
    }

    @Test
    public void upgradeAppliesFullAndIncrementalUpdatesOncePerInterval() throws Exception {
        File dir = loadShop("app");

        byte[] news = zip("metadata.xml", metadata("news", "1.0", new String[]{"n.js", ""}), "n.js", "news");
        // The shop patch's metadata lists app.js and cart.js but ships only cart.js. The checks
        // below expect app.js to be carried over from shop 1.0.
        byte[] patch = zip("metadata.xml", metadata("shop", "1.1", new String[]{"app.js", ""}, new String[]{"cart.js", ""}),
                "cart.js", "cart");
        served.put("news.zip", news);
        served.put("shop-patch.zip", patch);
        startServer("{\"moduleList\":[" + module("news", "1.0", true, "news.zip", md5(news), "", "")
                + "," + module("shop", "1.1", true, "", "", "shop-patch.zip", md5(patch)) + "]}");

        checkUpgradeAndWait();

        StringBuffer path = new StringBuffer();
        assertNotNull(lookup(HOST + "news/n.js", path));
        assertEquals("news/1.0/n.js", path.toString());
        path.setLength(0);
        assertNotNull(lookup(HOST + "shop/app.js", path));
        assertEquals("shop/1.1/app.js", path.toString());
        assertTrue(new File(dir, "shop/1.1/app.js").isFile());
        assertNotNull(lookup(HOST + "shop/cart.js", new StringBuffer()));
        // After the upgrade, the old 1.0 folder and the downloaded zip are both expected to be
        // gone.
        assertFalse(new File(dir, "shop/1.0").exists());
        assertFalse(new File(dir, "news.zip").exists());

        // The stamp was just written by the upgrade, so this second check must not reach the
        // server, and the count stays at 1.
        UpgradeManager.getInstance().checkUpgrade();
        assertEquals(1, upgradeAsks.get());
    }

    @Test
    public void upgradeTurnsAModuleOffAndAppliesNoPackageWithAWrongMd5() throws Exception {
        File dir = loadShop("app");
        served.put("news.zip", zip("metadata.xml", metadata("news", "1.0", new String[]{"n.js", ""}), "n.js", "news"));
        // Shop is listed with isUseCache false. The news package's md5 is that of "other", which
        // does not match the zip served.
        startServer("{\"moduleList\":[" + module("shop", "1.0", false, "", "", "", "")
                + "," + module("news", "1.0", true, "news.zip", md5("other".getBytes()), "", "") + "]}");

        checkUpgradeAndWait();

        // Turning shop off removes its files from lookups. The news package is rejected with no
        // folder left behind, and its zip is removed as well.
        assertNull(lookup(HOST + "shop/app.js", new StringBuffer()));
        assertNull(ModuleCacheManager.getModuleInfo("news"));
        assertFalse(new File(dir, "news").exists());
        assertFalse(new File(dir, "news.zip").exists());
    }
}
