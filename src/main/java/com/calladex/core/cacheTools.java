/*
 * Static helpers over the same cache folder that cacheFileHandler fills, mapping a key to "<cache
 * dir>/3cb/<name>.cache". A key starting with "http" is turned into a file name by
 * getCachedFileName, and any other key is used unchanged as the name, so http URLs resolve to the
 * same files the handler downloads. Writers replace the file. Readers return "", null or a null
 * bitmap when the file is missing or unreadable. Every method catches its own exceptions except
 * getFileInputStream, which throws.
 */
package com.calladex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLDecoder;

public class cacheTools {
    /**
     * Unlike fileFromURL, this uses the name exactly as given, with no sanitizing.
     */
    public static String getCacheAbsFileName(Context mContext, String fileName) {
        return makeCacheFolder(mContext) + "/" + fileName + ".cache";
    }

    // Strips the scheme, decodes the URL and replaces characters unsafe in file names
    public static String getCachedFileName(String fileName) {
        if (fileName.startsWith("http"))
            fileName = fileName.substring(fileName.indexOf("://") + 3);

        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {
        }

        fileName=fileName.replaceAll("[\\$%\\^&\\*\\,\\.\\:\\;/]", "_");

        return fileName;
    }

    private static String makeCacheFolder(Context mContext) {
        File cacheFolder = mContext.getCacheDir();

        // Same "3cb" subfolder that cacheFileHandler uses.
        File tempFolder = new File(cacheFolder.getPath() + "/3cb");
        if (!tempFolder.exists())
            tempFolder.mkdir();

        return tempFolder.getPath();
    }

    public static File fileFromURL(Context mContext, String url) {
        String tmpstr = (url.startsWith("http")?getCachedFileName(url):url);
        String cacheFolder = makeCacheFolder(mContext);

        return new File(cacheFolder + "/" + tmpstr + ".cache");
    }

    public static boolean fileExist(Context mContext, String url) {
        return fileFromURL(mContext, url).exists();
    }

    /*
     * Return true -> outdated
     * Return false -> ok
     */
    public static boolean checkCacheTimeExpiry(Context mContext, String url, long period_in_seconds) {
        File cacheFile = fileFromURL(mContext, url);

        if (cacheFile.exists()) {
            long lastModified = cacheFile.lastModified();
            long timeDiffer = System.currentTimeMillis() - lastModified;
            // Integer division truncates, so 59,999 ms of age counts as 59 s.
            timeDiffer = timeDiffer / 1000;
            return timeDiffer > period_in_seconds;
        }

        // A missing file counts as outdated.
        return true;
    }

    public static long getCacheTimestamp(Context mContext, String url) {
        File cacheFile = fileFromURL(mContext, url);

        if (cacheFile.exists()) {
            return cacheFile.lastModified();
        }

        return 0;
    }

    /**
     * The key goes through fileFromURL, so an http URL is sanitized. Errors are swallowed, which
     * can leave the old file deleted and no new one written.
     */
    public static void writeFile(Context mContext, String data, String fileName) {
        try {
            File saveFile = fileFromURL(mContext, fileName);
            if (saveFile.exists())
                saveFile.delete();

            FileWriter writer = new FileWriter(saveFile);
            writer.write(data);
            writer.flush();
            writer.close();
        } catch (Exception e) {

        }
    }

    public static String readFile(Context mContext, String fileName) {
        try {
            File cacheFile = fileFromURL(mContext, fileName);

            FileReader reader = new FileReader(cacheFile);
            StringBuilder sb = new StringBuilder();

            BufferedReader br = new BufferedReader(reader);

            String read;

            while ((read = br.readLine()) != null) {
                // Each line gets "\n" added back, so "\r\n" line ends become "\n" and any
                // non-empty result ends with a newline.
                sb.append(read + '\n');
            }

            reader.close();

            return sb.toString();
        } catch (Exception e) {

        }

        // A missing or unreadable file gives "", the same result as an empty file.
        return "";
    }

    public static void writeFileByte(Context mContext, byte[] data, String fileName) {
        try {
            File saveFile = fileFromURL(mContext, fileName);
            if (saveFile.exists())
                saveFile.delete();

            FileOutputStream fos = new FileOutputStream(saveFile);
            fos.write(data);
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * The stream is read to its end but not closed here; the caller still owns it.
     */
    public static void writeFromStream(Context mContext, InputStream is, String fileName) {
        File saveFile = null;
        FileOutputStream fos = null;
        try {
            saveFile = fileFromURL(mContext, fileName);
            if (saveFile.exists())
                saveFile.delete();

            fos = new FileOutputStream(saveFile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.close();
        } catch (Exception e) {
            // A read that fails midway leaves no open file and no truncated copy behind.
            try {
                if (fos != null) fos.close();
            } catch (Exception ce) {
            }
            if (saveFile != null)
                saveFile.delete();
        }
    }

    /**
     * The caller must close the returned stream; a missing file throws FileNotFoundException.
     */
    public static FileInputStream getFileInputStream(Context mContext, String fileName) throws Exception {
        File file = fileFromURL(mContext, fileName);
        FileInputStream fis = new FileInputStream(file);
        return fis;
    }

    public static byte[] readFileByte(Context mContext, String fileName) {
        try {
            File cacheFile = fileFromURL(mContext, fileName);
            FileInputStream fis = new FileInputStream(cacheFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            fis.close();

            return bos.toByteArray();
        } catch (Exception e) {

        }

        // Returns null on failure, unlike readFile, which returns "".
        return null;
    }

    public static mJSONObject getJSONObject(Context mContext, String url) {
        try {
            // The name is sanitized here. fileFromURL then uses it as is, unless it still starts
            // with "http".
            String tmpstr = (url.startsWith("http") ? getCachedFileName(url) : url);

            if (cacheTools.fileExist(mContext, tmpstr)) {
                // An empty or malformed file makes the constructor throw into the catch, so the
                // result is null.
                return new mJSONObject(cacheTools.readFile(mContext, tmpstr));
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static Bitmap getImage(Context mContext, String url) {
        try {
            String tmpstr = (url.startsWith("http")?getCachedFileName(url):url);

            if (cacheTools.fileExist(mContext, tmpstr)) {
                FileInputStream fis = getFileInputStream(mContext, tmpstr);
                // decodeStream returns null for data that is not an image, and that null is passed
                // through.
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                return bitmap;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void removeCache(Context mContext, String url) {
        try {
            File cacheFile = fileFromURL(mContext, url);

            if (cacheFile.exists())
                cacheFile.delete();
        } catch (Exception e) {

        }
    }

    public static void removeAllCache(Context mContext) {
        try {
            String cacheDir = makeCacheFolder(mContext);
            File file = new File(cacheDir);
            File[] contents = file.listFiles();
            // Only direct entries of the folder are deleted, including any ".part" files left by
            // the handler.
            for (File cur : contents) {
                cur.delete();
            }
        } catch (Exception e) {

        }
    }
}
