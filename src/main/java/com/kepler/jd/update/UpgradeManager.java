/*
 * Polls an upgrade service for the module list, at most once per configured interval, and brings
 * the local module cache in line with it. checkUpgrade gates on a stored timestamp, requestConfig
 * sends device details built once by buildRequestParams, and parseModuleList turns the JSON reply
 * into ResourceEntry objects for applyModules. applyModules compares each remote version with the
 * one ModuleCacheManager knows. It then downloads and unzips an incremental or a full package into
 * name/version under the module directory, removes the old version directory, and reloads the
 * cache if anything was unpacked. isInsideModuleDir confines every derived path to the module
 * directory.
 */
package com.kepler.jd.update;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.module.ResourceEntry;
import com.kepler.jd.sdk.auth.AuthPreferences;
import com.kepler.jd.sdk.auth.ExceptionReporter;
import com.kepler.jd.sdk.auth.SdkConfig;
import com.kepler.jd.sdk.http.ApiRequest;
import com.kepler.jd.sdk.http.HttpRequest;
import com.kepler.jd.sdk.http.HttpResponse;
import com.kepler.jd.sdk.http.ResponseListener;
import com.kepler.jd.sdk.util.DebugFlags;
import com.kepler.jd.sdk.util.DeviceInfo;
import com.kepler.jd.sdk.util.FileDownloader;
import com.kepler.jd.sdk.util.FileUtils;
import com.kepler.jd.sdk.util.NumberUtils;
import com.kepler.jd.sdk.util.UrlUtils;
import com.kepler.jd.sdk.timing.DebugLog;
import com.kepler.jd.sdk.timing.TimingConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

    /**
     * JSON request body built on first use and reused for every later request from this instance.
     */
    String paramsCache;

    String httpUpgradeUrl = "http://upgrade.example/app/upgrade.action";
    String httpsUpgradeUrl = "https://upgrade.example/app/upgrade.action";

    /**
     * Set by checkUpgrade and later used by parseModuleList to save the timestamp, so checkUpgrade
     * has to run first.
     */
    Context context;

    /**
     * The holder class defers creating the single instance until getInstance is first called, and
     * class initialization creates it once.
     */
    private static class SingletonHolder {
        private static final UpgradeManager INSTANCE = new UpgradeManager();
    }

    public static final UpgradeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UpgradeManager() {}

    /**
     * 检查是否需要更新文件
     */
    public void checkUpgrade() {
        try {
            context = KeplerApiManager.getWebViewService().getApplicationContext();

            if (context == null) {
                return;
            }

            long nowTime = System.currentTimeMillis();

            // The interval is in seconds and the stored time in milliseconds: with 3600 and a last
            // update 30 minutes ago, 1,800,000 < 3,600,000, so nothing is requested.
            long lastUpTime = AuthPreferences.getInstance().getLong(context, "timeforStaticRes");

            // 上次更新时间+更新周期>现在时间 不更新
            if ((nowTime - lastUpTime) < (SdkConfig.getInstance().getStaticResInterval() * 1000L)) {
                return;
            }

            // The timestamp is written only after a reply parses, so a failed request is retried
            // on the next call.
            requestConfig();
        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016_4_22_17_10");
        }

    }

    /**
     * 配置文件信息
     */
    private void requestConfig() throws UnsupportedEncodingException {
        // The whole JSON body travels as one query parameter named p; DebugFlags picks the plain
        // http url over https.
        String params = buildRequestParams();
        Hashtable<String, String> upgradeParams = new Hashtable<String, String>();
        upgradeParams.put("p", params);

        String httpUrl = DebugFlags.useHttp() ? httpUpgradeUrl : httpsUpgradeUrl;
        String updUrl = UrlUtils.buildUrl(httpUrl, upgradeParams);

        ApiRequest apiRequest = new ApiRequest(updUrl);

        HttpRequest httpRequest = new HttpRequest(apiRequest, "getconfig", new ResponseListener() {
            @Override
            public void onSuccess(HttpResponse response) {
                if ((response != null) && (!TextUtils.isEmpty(response.getBody()))) {
                    parseModuleList(response.getBody());
                }
            }

            @Override
            public void onFailure(int error, String message) {

                // Every failure is reported once; codes other than -1100 are also logged and
                // reported a second time.
                ExceptionReporter.reportMessage("获取配置信息失败" + message, "2016611345");

                if (error != -1100) {

                    DebugLog.logError("zip检查更新失败", error + ":" + message);
                    ExceptionReporter.reportMessage("module服务器信息获取失败" + error, "2016_4_22_17_18");
                }
            }
        });

        httpRequest.execute();
    }

    /**
     * 组装请求
     */
    private String buildRequestParams() {
        // If a put throws, the fields added before it stay, later ones are missing, and that
        // partial JSON is still cached for all later requests; Error is caught as well so it does
        // not escape from here.
        if (paramsCache == null) {
            JSONObject object = new JSONObject();
            try {
                object.put("deviceId", DeviceInfo.getDeviceId(KeplerApiManager.getWebViewService().getApplicationContext()));
                object.put("os", 2);
                object.put("appves",DeviceInfo.getAppVersion(KeplerApiManager.getWebViewService().getApplicationContext()));
                object.put("lastuptime", 0);
                object.put("model", DeviceInfo.getModel());
                object.put("osves", Build.VERSION.RELEASE);
                object.put("wid", "");
                object.put("brand", DeviceInfo.getBrand());
                object.put("version", UrlUtils.encode("1.3.4"));
                object.put("linenum", ((TelephonyManager) KeplerApiManager.getWebViewService().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());


            } catch (Exception e) {
                ExceptionReporter.reportException(e, "2016_4_22_17_12");            
            } catch (Error e1) {
                ExceptionReporter.reportException(e1, "2016_4_22_17_342323");      
            }

            paramsCache = object.toString();
        }
        return paramsCache;
    }

    private void parseModuleList(String json) {
        try {
            JSONObject root = new JSONObject(json);

            List<ResourceEntry> list = new ArrayList<ResourceEntry>();

            // A reply without a moduleList array throws JSONException here, so nothing is applied
            // and the timestamp is not saved.
            JSONArray array = root.getJSONArray("moduleList");

            for (int i = 0, length = array.length(); i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                // ResourceEntry fields are reused: encoding holds the full package md5, mimeType
                // the incremental package url, charset its md5, tag the update time and title the
                // version; incrementalUpdate and fullUpdate read them back this way.
                ResourceEntry resource = new ResourceEntry();
                resource.setName(object.optString("name"));// 名称
                resource.setUrl(object.optString("url"));// 最新包路径
                resource.setEncoding(object.optString("md5"));// 最新包md5
                resource.setMimeType(object.optString("incrementalUrl"));// 增量包路径
                resource.setCharset(object.optString("incrementalMd5"));// 增量包md5
                resource.setTag(object.optString("updateTime"));
                resource.setEnabled(object.optBoolean("isUseCache"));
                resource.setTitle(object.optString("version"));
                list.add(resource);
            }

            applyModules(list, null);

            long nowTime = System.currentTimeMillis();

            // Saved even when some downloads failed, since applyModules reports its own errors;
            // the next check then waits a full interval.
            AuthPreferences.getInstance().putLong(context, "timeforStaticRes", nowTime);

        } catch (JSONException e) {
            DebugLog.logWarn("解析更新json数据出现问题", e.getMessage());
            ExceptionReporter.reportException(e, "2016_4_22_17_16");
        }

    }

    /**
     * 根据服务器返回的模块信息更新本地模块
     * 
     * @param modules 服务器返回的模块列表
     * @param pagePackage 未使用
     */
    private void applyModules(List<ResourceEntry> modules, String pagePackage) {
        try {

            // 是否已更新文件
            updated = false;

            // updated is reset per call, so loadAll runs only when this batch unpacked at least
            // one package.
            for (int i = 0; i < modules.size(); i++) {
                ResourceEntry resource = modules.get(i);

                // 获取当前版本
                ResourceEntry current = ModuleCacheManager.getModuleInfo(resource.getName());

                // 若远程模块是启用状态
                if (resource.isEnabled()) {

                    // 若被更新模块已存在于本地,则需要比较版本号
                    if (current != null) {

                        // 当前版本 v1，新版本 v2
                        String v1 = current.getTitle();
                        String v2 = resource.getTitle();
                        
                        // Identical version strings skip the module before any numeric comparison.
                        if(current.getTitle().equals(resource.getTitle())){
                            DebugLog.logError("和本地版本一样", "不需要更新 " + resource.getName());
                            continue;
                        }

                        // 需要更新,v1 < v2
                        switch (compareVersion(v1, v2)) {
                            // With v1 current and v2 remote: 1.2.0 to 1.3.0 gives -1 and an
                            // incremental update; 1.2.0 to 2.0.0 gives 1 and a full update; a
                            // lower remote version or a change only in the third part gives 0 and
                            // nothing happens.
                            case -1:
                                // 进行增量更新
                                incrementalUpdate(resource);
                                break;
                            case 1:
                                // 进行全量更新
                                fullUpdate(resource);
                                break;
                        }
                    } else {// 若被更新模块不存在本地,则进行全量更新
                        // A module not known locally can only be installed from the full package.
                        fullUpdate(resource);
                    }
                } else { // 远程模块暂停使用
                    // Only marks the local entry disabled; no files are deleted.
                    if (current != null) {
                        current.setEnabled(false);
                    }
                }
            }

            // loadAll rebuilds the cache from the newest version directories, which now include
            // what was unpacked.
            if (updated) {
                ModuleCacheManager.loadAll();
            }

        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016_4_22_17_8");
        }
    }

    /**
     * 比较第1个版本号与第2个版本号
     * 
     * 版本号格式
     * "1.2.0" <=> "1.3.0 "
     * 
     * @return 1 主版本号变大，需全量更新；-1 次版本号变大，需增量更新；0 不更新
     */
    private int compareVersion(String v1, String v2) {
        // Reads only the first two parts: a higher remote major part returns 1, a higher remote
        // minor part with the same major returns -1, and everything else returns 0. Example: "2.1"
        // against "2.4" compares 2 with 2, then 1 with 4, and returns -1.
        String[] v1_split = v1.split("\\.");
        String[] v2_split = v2.split("\\.");

        if (v1_split.length > 0 && v2_split.length > 0) {
            if (NumberUtils.parseInt(v1_split[0]) < NumberUtils.parseInt(v2_split[0])) {
                return 1;
            } else if (NumberUtils.parseInt(v1_split[0]) > NumberUtils.parseInt(v2_split[0])) {
                return 0;
            }

            if (v1_split.length > 1 && v2_split.length > 1) {
                if (NumberUtils.parseInt(v1_split[1]) < NumberUtils.parseInt(v2_split[1])) {
                    return -1;
                } else{
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Set by either update method after a successful unzip and read by applyModules.
     */
    private boolean updated;

    /**
     * 增量更新
     */
    private void incrementalUpdate(ResourceEntry resource) {
        DebugLog.logWarn("需要增量更新", "module name为 " + resource.getName());
        try {

            // The target version directory is checked before downloading, so a name or version
            // containing .. cannot place files outside the module directory.
            if (!isInsideModuleDir(resource.getName() + "/" + resource.getTitle())) {
                return;
            }

            // The incremental package url is kept in mimeType and its md5 in charset.
            File file = getModuleFile(resource.getMimeType());
            if (file == null) {
                return;
            }

            // 下载文件
            boolean downloaded = FileDownloader.download(resource.getMimeType(), file, resource.getCharset(), null);

            if (downloaded) {

                // oldPath 旧版本包的路径
                String currentVersion = ModuleCacheManager.getModuleInfo(resource.getName()).getTitle();
                if (!isInsideModuleDir(resource.getName() + "/" + currentVersion)) {
                    FileUtils.deleteFile(file);
                    return;
                }
                String oldPath = FileUtils.getModuleDir().getAbsolutePath() + "/" + resource.getName() + "/" + currentVersion;

                // newPath 新版本包的路径
                String v = resource.getName() + "/" + resource.getTitle();
                String newPath = FileUtils.getModuleDir().getAbsolutePath() + "/" + v + "/";

                // Order matters: the old version is copied into the new directory first and the
                // patch is unzipped over it, so the new version starts as the old files plus the
                // changed ones.
                DebugLog.logError("增量更新下载完成开始旧包拷贝", oldPath + " 到 " + newPath + "目录");
                // 把旧版本包拷贝到新包
                FileUtils.copy(oldPath, newPath);

                DebugLog.logError("增量更新下载完成开始解压缩", file.getAbsolutePath() + " 到 " + v + " 目录 ");
                // 把下载的新文件包解压到新版本包
                FileUtils.unzip(file.getAbsolutePath(), v);

                // Marked before cleanup, so a failure while deleting still triggers the reload.
                updated = true;
                // 删除文件包
                FileUtils.deleteFile(file);

                // 增量更新下进行的文拷贝，必须把老版本的删除掉
                DebugLog.logError("增量更新要删除的老版本包的路径", oldPath);
                // 删除
                FileUtils.deleteDir(oldPath);
                FileUtils.deleteDir(oldPath);

            }
        } catch (Exception e) {
            DebugLog.logError("增量更新出现问题 " + resource.getName(), e.getMessage());
            ExceptionReporter.reportException(e, "2016_4_22_17_1");
        }
    }

    /**
     * 全量更新
     */
    private void fullUpdate(ResourceEntry resource) {
        DebugLog.logWarn("需要全量更新", "module name为 " + resource.getName());
        // 需要更新
        try {
            if (!isInsideModuleDir(resource.getName() + "/" + resource.getTitle())) {
                return;
            }

            // 新包压缩文件
            File file = getModuleFile(resource.getUrl());

            if (file == null) {
                return;
            }

            // The full package url and its md5 come from url and encoding.
            boolean downloaded = FileDownloader.download(resource.getUrl(), file, resource.getEncoding(), null);

            if (downloaded) {

                // 压缩包解压缩的路径
                String v = resource.getName() + "/" + resource.getTitle();

                FileUtils.unzip(file.getAbsolutePath(), v);

                updated = true;

                // The downloaded zip is kept only when TimingConfig.keepFiles is set.
                if (!TimingConfig.keepFiles) {
                    FileUtils.deleteFile(file);
                }

                // 加载完成后，把当前版本对应的目录删掉
                ResourceEntry current = ModuleCacheManager.getModuleInfo(resource.getName());

                // The cache still holds the previous version here, so this finds the directory to
                // remove; a newly installed module has no entry and nothing is deleted.
                if (current != null && isInsideModuleDir(resource.getName() + "/" + current.getTitle())) {
                    String currentV = current.getTitle();
                    String oldv = FileUtils.getModuleDir().getAbsolutePath() + "/" + resource.getName() + "/" + currentV;

                    DebugLog.logError("全量更新要删除的老版本包的路径", oldv);
                    // 删除
                    FileUtils.deleteDir(oldv);
                    FileUtils.deleteDir(oldv);
                }
            }
        } catch (Exception e) {
            DebugLog.logError("全量更新出现问题 " + resource.getName(), e.getMessage());
            ExceptionReporter.reportException(e, "2016_4_22_17_12");
        }
    }

    /**
     * 获取路径
     */
    private File getModuleFile(String path) {
        // Takes the last path segment as the local file name, so "a/b/m_1.3.zip" becomes
        // "m_1.3.zip"; a url without '/' is used whole, and any query string is kept.
        String filename = path.substring(path.lastIndexOf('/') + 1);
        if (!isInsideModuleDir(filename)) {
            return null;
        }
        return new File(FileUtils.getModuleDir(), filename);
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the target must start with the base plus
     * a separator. With base /data/m, "a/../../x" becomes /data/x and fails, and a sibling
     * /data/m2 fails even though it starts with /data/m. The base itself is rejected too, and any
     * IOException counts as outside.
     */
    private static boolean isInsideModuleDir(String relativePath) {
        File base = FileUtils.getModuleDir();
        if (base == null || relativePath == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(base, relativePath).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
