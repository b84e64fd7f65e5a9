/*
 * Keeps an in-memory index of cached module files, built from the metadata.xml of each module's
 * newest version directory under the module directory. loadAll walks moduleDir/<module>/<version>
 * and picks the highest version per module. It parses that version's metadata into ModuleEntry
 * objects and merges them by resource name into the shared static modules list. It then drops
 * files whose stored copy is missing or fails its md5. getModuleInfo and getFileEntry read that
 * list under the same lock mergeModule writes it with, and getFileEntry also hands back the
 * relative path module/version/encoding where a file is stored.
 */
package com.kepler.jd.update;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Xml;

import com.kepler.jd.module.FileEntry;
import com.kepler.jd.module.ModuleEntry;
import com.kepler.jd.module.ResourceEntry;
import com.kepler.jd.sdk.auth.ExceptionReporter;
import com.kepler.jd.sdk.util.FileUtils;
import com.kepler.jd.sdk.util.NumberUtils;
import com.kepler.jd.sdk.timing.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ModuleCacheManager {
    /**
     * 比较两个版本号哪个比较大
     * 
     * 1.2.0 <=> 1.3.0 ，返回 1
     * 
     * v1 > v2 ，返回 -1
     * v1 < v2 ，返回 1
     * 
     */
    private static class VersionComparator implements Comparator<String> {

        /**
         * Compares only the first two dot-separated parts, numerically and in reverse, so sorting
         * puts the higher version first: "1.10" against "1.2" compares 1 with 1, then 10 with 2,
         * and returns -1, placing "1.10" ahead. Parts past the second are ignored, so "1.2.0" and
         * "1.2.5" compare as 0, as does "1" against "1.5".
         */
        public int compareVersions(String v1, String v2) {
            String[] v1_split = v1.split("\\.");
            String[] v2_split = v2.split("\\.");

            if (v1_split.length > 0 && v2_split.length > 0) {
                if (NumberUtils.parseInt(v1_split[0]) < NumberUtils.parseInt(v2_split[0])) {
                    return 1;
                } else if (NumberUtils.parseInt(v1_split[0]) > NumberUtils.parseInt(v2_split[0])) {
                    return -1;
                }

                if (v1_split.length > 1 && v2_split.length > 1) {
                    if (NumberUtils.parseInt(v1_split[1]) < NumberUtils.parseInt(v2_split[1])) {
                        return 1;
                    } else if (NumberUtils.parseInt(v1_split[1]) > NumberUtils.parseInt(v2_split[1])) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
            return 0;
        }

        /**
         * Delegates so the TreeMap in findFirstVersionDir orders version names from highest to
         * lowest.
         */
        @Override
        public int compare(String lhs, String rhs) {
            return compareVersions(lhs, rhs);
        }

    }

    /**
     * Guards modules in mergeModule, getModuleInfo and getFileEntry.
     */
    private static final Object lock = new Object();

    /**
     * Holds one ModuleEntry per resource name; loadAll adds to it or merges into it without
     * clearing it, so entries from earlier loads stay.
     */
    static ArrayList<ModuleEntry> modules = new ArrayList<ModuleEntry>();

    /**
     * Matches by resource name: an existing entry takes the new ResourceEntry and gains the new
     * files, with same-key files replaced and the rest left in place; only a name not yet present
     * is appended.
     */
    private static void mergeModule(ModuleEntry moduleEntry) {

        synchronized (lock) {

            int size = modules.size();

            for (int i = 0; i < size; i++) {
                if (modules.get(i).getResource().getName().equals(moduleEntry.getResource().getName())) {
                    ModuleEntry temp = modules.get(i);
                    temp.setResource(moduleEntry.getResource());
                    temp.getFiles().putAll(moduleEntry.getFiles());
                    modules.set(i, temp);
                    return;
                }
            }

            modules.add(moduleEntry);
        }
    }

    /**
     * Returns the resource of the first module whose name matches, or null when none does.
     */
    public static ResourceEntry getModuleInfo(String name) {
        synchronized (lock) {
            Iterator<ModuleEntry> iterator = modules.iterator();
            while (iterator.hasNext()) {
                ModuleEntry item = iterator.next();
                if (item.getResource().getName().equals(name)) {
                    return item.getResource();
                }
            }
            return null;
        }
    }

    /**
     * Finds the first enabled module, in list order, whose file map has this key (the url without
     * its query string). It appends module/version/encoding to the caller's buffer, the same path
     * relative to the module directory that checkFileMd5 verifies. The buffer is left untouched
     * when null is returned.
     */
    public static FileEntry getFileEntry(String filename, StringBuffer filepath) {

        synchronized (lock) {
            Iterator<ModuleEntry> it = modules.iterator();

            while (it.hasNext()) {
                ModuleEntry item = it.next();
                if (item.getResource().isEnabled() && item.getFiles().containsKey(filename)) {
                    FileEntry file = item.getFiles().get(filename);
                    filepath.append(file.getModule()).append("/").append(file.getVersion()).append("/").append(file.getEncoding());

                    return file;
                }
            }
            return null;
        }
    }

    /**
     * 读取metadata.xml，创建File列表
     * 
     */
    public synchronized static void loadAll() {
        // Order matters: all metadata files are merged before checkFileMd5 runs, so the md5 check
        // sees the final file maps; any exception that escapes ends the load and is only reported.
        try {

            List<File> result = new ArrayList<File>();
            collectMetadataFiles(result, null);

            for (File file : result) {
                parseMetadata(file);
            }
            checkFileMd5();
        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016_4_22_17_45");
        }

    }

    /**
     * 检查是否有md5不一致的文件
     */
    private static void checkFileMd5() {
        DebugLog.logWarn("suwg", "检查zip文件完整性 checkFileItemMd5");
        // Disabled modules are skipped, so their file entries stay unchecked.
        for (ModuleEntry module : modules) {
            if (!module.getResource().isEnabled()) {
                continue;
            }
            Map<String, FileEntry> files = module.getFiles();
            if (files == null) {
                continue;
            }
            Iterator<String> inter = files.keySet().iterator();
            // Keys to drop are gathered first and removed after the loop, because removing from
            // the map while its key iterator is in use would break the iteration.
            List<String> delete = new ArrayList<String>();
            while (inter != null && inter.hasNext()) {
                String key = inter.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                FileEntry file = files.get(key);
                if (file == null) {
                    continue;
                }
                String md5 = file.getMd5();
                // An entry with no md5 is kept without looking at the stored file.
                if (TextUtils.isEmpty(md5)) {
                    continue;
                }
                // Rebuilds the same module/version/encoding path getFileEntry hands out, resolved
                // against the module directory.
                StringBuffer path = new StringBuffer();
                path.append(file.getModule()).append("/").append(file.getVersion()).append("/").append(file.getEncoding());
                File storeFile = new File(FileUtils.getModuleDir(), path.toString());
                // A missing, non-regular or empty stored file is dropped, as is one whose computed
                // md5 is empty or differs; the comparison ignores letter case.
                if (storeFile.exists() && storeFile.isFile() && storeFile.length() > 0) {
                    String fileMd5 = FileUtils.getMd5(storeFile);
                    if (TextUtils.isEmpty(fileMd5) || !fileMd5.equalsIgnoreCase(md5)) {
                        delete.add(key);
                    }
                } else {
                    delete.add(key);
                }
            }
            if (delete.size() > 0) {
                DebugLog.logWarn("suwg", "zip解压删除 MD5不一致" + module.getResource().getName() + " all:" + module.getFiles().size() + " - " + delete.size());
                module.removeFiles(delete);
                DebugLog.logWarn("suwg", "zip解压删除之后" + module.getFiles().size());
            }
        }

    }

    /**
     * Expects module elements with name and version attributes, each holding url elements whose
     * attributes fill one FileEntry; the version goes into the ResourceEntry title and is copied
     * into each file. A module reaches mergeModule only at its end tag, so one cut short by a
     * parse error is lost, while modules already closed in the same file stay merged.
     */
    private static void parseMetadata(File metadataFile) {
        FileInputStream is = null;
        try {

            is = new FileInputStream(metadataFile);

            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is, "utf-8");

            int type;
            ResourceEntry resource = null;
            Map<String, FileEntry> files = null;

            // getEventType reads the current event and parser.next() at the end of the loop
            // advances, so each event is handled once.
            while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("module")) {
                            resource = new ResourceEntry();
                            resource.setName(parser.getAttributeValue(null, "name"));
                            resource.setTitle(parser.getAttributeValue(null, "version"));
                            files = new Hashtable<String, FileEntry>();
                        }

                        // A url element must follow an opening module tag; otherwise resource is
                        // null, and the resulting exception ends parsing of this file and is
                        // reported.
                        if (parser.getName().equals("url")) {
                            String url = parser.getAttributeValue(null, "value");
                            String filename = "";

                            // 去掉url参数
                            int index = url.indexOf("?");

                            if (index == -1) {
                                filename = url;
                            } else {
                                filename = url.substring(0, index);
                            }

                            FileEntry file = new FileEntry();
                            file.setUrl(filename);
                            file.setResourceName(resource.getName());
                            file.setVersion(resource.getTitle());
                            file.setModule(parser.getAttributeValue(null, "module"));
                            file.setMimeType(parser.getAttributeValue(null, "mime"));
                            file.setEncoding(parser.getAttributeValue(null, "encoding"));
                            file.setUri(parser.getAttributeValue(null, "uri"));
                            file.setUpdateTime(NumberUtils.parseLong(parser.getAttributeValue(null, "updtime")));
                            file.setMd5(parser.getAttributeValue(null, "md5"));
                            // A repeated url within one module replaces the earlier entry.
                            files.put(file.getUrl(), file);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("module")) {
                            ModuleEntry module = new ModuleEntry();
                            module.setResource(resource);
                            module.setFiles(files);
                            mergeModule(module);
                            // Cleared so the next module starts with its own resource and file
                            // map.
                            resource = null;
                            files = null;
                        }
                        break;
                }
                parser.next();
            }
        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016_4_22_17_34");
        } finally {
            // A failure while closing is ignored because parsing has already finished.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 收集metadata.xml
     * 
     */
    private static void collectMetadataFiles(List<File> result, File dir) {

        // A null dir means start at the module directory; each immediate subdirectory there is
        // treated as one module, and plain files are skipped.
        if (dir == null) {
            dir = FileUtils.getModuleDir();
        }

        if (dir == null) {
            return;
        }

        try {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    findFirstVersionDir(result, file);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.reportException(e, "2016_4_22_17_23");
        }
    }

    /**
     * 找到第一个目录
     */
    @SuppressLint("NewApi")
    private static void findFirstVersionDir(List<File> result, File dir) {
        // Returns without adding anything when the module directory is empty or cannot be listed.
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // 对版本号排序，然后从大到小排序
        TreeMap<String, File> sortedFiles = new TreeMap<String, File>(new VersionComparator());
        // Keyed by name under VersionComparator, so names equal in their first two parts share one
        // key and the one listed last wins.
        for (File file : files) {
            sortedFiles.put(file.getName(), file);
        }
        if (sortedFiles.size() > 0) {
            // firstEntry is the highest version because the comparator sorts descending; if that
            // entry is a plain file, the module contributes no metadata even when a lower version
            // directory exists.
            File file = sortedFiles.firstEntry().getValue();
            if (file.isDirectory()) {
                collectMetadataXml(result, file);
            }
        }
    }

    /**
     * Adds only a regular file named exactly metadata.xml directly inside the version directory;
     * subdirectories are not searched.
     */
    private static void collectMetadataXml(List<File> result, File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && file.getName().equals("metadata.xml")) {
                result.add(file);
            }
        }
    }

}
