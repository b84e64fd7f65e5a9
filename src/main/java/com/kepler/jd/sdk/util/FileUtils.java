/*
 * Static file helpers for the module store under the app's files folder. getModuleDir depends on
 * the context that KeplerApiManager.init stores, so unzip and PathUtils reach the real folder only
 * after init. write is the one copy loop that download, copy and unzip all use. It leaves its
 * input open so that unzip can keep reading later entries from the same zip stream.
 */
package com.kepler.jd.sdk.util;

import android.content.Context;

import com.kepler.jd.login.KeplerApiManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/**
	 * The folder that holds the modules, under the application's files folder; null before the SDK
	 * has a context.
	 */
	public static File getModuleDir() {
		// The context is read on every call, so the folder follows whatever context init stored.
		Context context = KeplerApiManager.getWebViewService().getApplicationContext();
		if (context == null) {
			return null;
		}
		File dir = new File(context.getFilesDir(), "kepler_modules");
		// The mkdirs result is not checked; the folder is returned either way.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The file's md5 in lower-case hex, or null when it cannot be read.
	 */
	public static String getMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Reads in 8 KB chunks, so a large file is never held in memory whole.
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff maps the signed byte to 0..255, and %02x pads to two digits. Byte 5
				// gives "05"; byte -1 becomes 255 and prints "ff". The 16 digest bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDir(String path) {
		deleteTree(new File(path));
	}

	/**
	 * Children are deleted before the folder itself because File.delete fails on a non-empty
	 * directory. listFiles is null for a plain file, which is then deleted directly.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		deleteFile(file);
	}

	/**
	 * Copies the folder's tree into another folder.
	 */
	public static void copy(String from, String to) throws IOException {
		copyTree(new File(from), new File(to));
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			// Creates the target folder even when the source folder is empty, so empty folders are
			// copied too.
			to.mkdirs();
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children) {
					copyTree(child, new File(to, child.getName()));
				}
			}
		} else {
			// A plain file. write creates the target's parent folders, so a file can be copied
			// into a path that does not exist yet.
			InputStream in = new FileInputStream(from);
			try {
				write(in, to);
			} finally {
				close(in);
			}
		}
	}

	/**
	 * Unzips the file into the folder relativeDir under the module folder.
	 */
	public static void unzip(String zipFile, String relativeDir) throws IOException {
		// When getModuleDir is null, new File(null, relativeDir) is the same as new
		// File(relativeDir), a path relative to the working directory.
		File dir = new File(getModuleDir(), relativeDir);
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are taken as paths below dir, so an entry a/b.js lands in
				// dir/a/b.js.
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// write reads only to the end of the current entry and does not close zip, so
					// the loop can move on to the next entry.
					write(zip, target);
				}
			}
		} finally {
			close(zip);
		}
	}

	/**
	 * Writes the stream into the file, making its folder; the stream is left open.
	 */
	static void write(InputStream in, File file) throws IOException {
		// Creates the parent folders first, so callers can write into module/version paths that do
		// not exist yet.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the output is closed; the caller owns the input.
			close(out);
		}
	}

	/**
	 * Close errors are swallowed, so cleanup in a finally block never replaces the real result or
	 * exception.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
