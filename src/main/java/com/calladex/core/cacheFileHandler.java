/*
 * Downloads URLs into files in an app-private cache folder and answers questions about those
 * files. Callers queue a request with prepareFile, and appendDoCache starts a worker thread while
 * fewer than 12 tags are running. Each doCache worker fetches by GET, or by POST when params are
 * given, writes to a ".part" file, renames it into place, and reports through cacheItemCached to
 * the callback. queueList holds every item not yet finished or dropped, and runningTag holds the
 * tags with a live worker. cacheItemRemove drops an item from both lists and starts the next
 * waiting one.
 */
package com.calladex.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class cacheFileHandler {
    public interface callback {
        void cacheSuccess(String url, String tag);
    }

    /**
     * cacheTools hard-codes the same subfolder, so both classes read and write the same files.
     */
    private final String cacheFolderName = "3cb";

    private Context mContext = null;

    /**
     * Every item not yet saved or dropped, whether running or waiting; isIdle looks only at this
     * list.
     */
    private List<cacheItem> queueList = Collections.synchronizedList(new ArrayList<cacheItem>());
    /**
     * Tags with a live worker, capped at 12 by appendDoCache. A retry keeps its tag here, so it
     * reuses the same slot.
     */
    private List<String> runningTag = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Called on the worker thread after a file is saved; null means no notification, and any
     * exception it throws is swallowed.
     */
    private callback callbackHandler =  null;

    public cacheFileHandler(Context context) {
        mContext = context;
    }

    public void setCallback(callback cb) {
        callbackHandler = cb;
    }

    private class cacheItem {
        public String url;
        public String tag;
        public List<String> params;
        /**
         * Counts attempts that got no reply; with the check "retry <= 3" an item gets the first try
         * plus 3 retries, so 4 attempts, before it is dropped. One that breaks off midway is
         * dropped at once.
         */
        public int retry = 0;
    }

    /**
     * Gives the same path as fileFromURL, as a string; the name is always sanitized first.
     */
    public String getCacheAbsFileName(String fileName) {
        return makeCacheFolder() + "/" + genCachedFileName(fileName) + ".cache";
    }

    // Strips the scheme, decodes the URL and replaces characters unsafe in file names
    private String genCachedFileName(String fileName) {
        if (fileName.startsWith("http"))
            fileName = fileName.substring(fileName.indexOf("://") + 3);

        try {
            // Decoding runs before replacement, so "%2F" becomes "/" and then "_". If decoding
            // fails, the raw text is kept and its "%" signs become "_".
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {
        }

        fileName=fileName.replaceAll("[\\$%\\^&\\*\\,\\.\\:\\;/]", "_");

        return fileName;
    }

    /**
     * Each path lookup creates the folder if it is missing; the result of mkdir is not checked.
     */
    private String makeCacheFolder() {
        File cacheFolder = mContext.getCacheDir();

        File tempFolder = new File(cacheFolder.getPath() + "/" + cacheFolderName);
        if (!tempFolder.exists())
            tempFolder.mkdir();

        return tempFolder.getPath();
    }

    private File fileFromURL(String url) {
        String cacheFolder = makeCacheFolder();

        return new File(cacheFolder + "/" + genCachedFileName(url) + ".cache");
    }

    public boolean isInCache(String url) {
        return fileFromURL(url).exists();
    }

    /*
     * Return true -> outdated
     * Return false -> ok
     */
    public boolean checkCacheTimeExpiry(String url, long period_in_seconds) {
        File cacheFile = fileFromURL(url);

        if (cacheFile.exists()) {
            long lastModified = cacheFile.lastModified();
            long timeDiffer = System.currentTimeMillis() - lastModified;
            timeDiffer = timeDiffer / 1000;
            // Seconds are truncated by integer division. A file written 90,900 ms ago counts as 90
            // s, which is not greater than a period of 90, so the result is false (still fresh).
            return timeDiffer > period_in_seconds;
        }

        // A missing file counts as outdated, so callers treat it as needing a download.
        return true;
    }

    public long getCacheTimeStamp(String url) {
        File cacheFile = fileFromURL(url);

        if (cacheFile.exists()) {
            return cacheFile.lastModified();
        }

        // 0 stands for a missing file.
        return 0;
    }

    public void removeCache(String url) {
        try {
            File cacheFile = fileFromURL(url);

            if (cacheFile.exists())
                cacheFile.delete();
        } catch (Exception e) {

        }
    }

    public void removeAllCache() {
        try {
            String cacheDir = makeCacheFolder();
            File file = new File(cacheDir);
            File[] contents = file.listFiles();
            // If listFiles returns null, the loop throws inside the try, so nothing is deleted and
            // the caller sees no error.
            for (File cur : contents) {
                cur.delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The callback runs before the slot is freed, so isIdle stays false until the callback has
     * returned.
     */
    private void cacheItemCached(cacheItem cur) {
        if (callbackHandler!=null) {
            try {
                callbackHandler.cacheSuccess(cur.url, cur.tag);
            } catch (Exception e) {
            }
        }
        cacheItemRemove(cur);
    }

    /**
     * Synchronized on the handler, so removing an item and starting the next one happen as one
     * step with respect to appendDoCache. Items are matched by tag: with duplicate tags, the first
     * queued entry with that tag is removed.
     */
    private synchronized void cacheItemRemove(cacheItem cur) {
        for (int i=0; i<queueList.size(); i++) {
            cacheItem elem = queueList.get(i);
            if (cur.tag.equals(elem.tag)) {
                queueList.remove(i);
                break;
            }
        }
        // An item that never got a slot has no running tag, so no next item is started here.
        int runningTagIdx = runningTag.indexOf(cur.tag);
        if (runningTagIdx != -1) {
            runningTag.remove(runningTagIdx);

            // start the next waiting item if a slot is free
            if (runningTag.size()<12) {
                // When each running tag matches a queued item, more queued than running means some
                // item is waiting. Example: 15 queued and 12 running; one finishes, leaving 14 and
                // 11, so the first queued item without a running tag starts.
                if (queueList.size()>runningTag.size()) {
                    for (int i=0; i<queueList.size(); i++){
                        cacheItem runItem = queueList.get(i);
                        if (runningTag.indexOf(runItem.tag) == -1) {
                            appendDoCache(runItem);
                            break;
                        }
                    }
                }
            }

        }

    }

    /**
     * With 12 workers already running, the item stays only in queueList and is started later by
     * cacheItemRemove.
     */
    private synchronized void appendDoCache(cacheItem cur) {
        if (runningTag.size()<12) {
            runningTag.add(cur.tag);
            new Thread(new doCache(cur)).start();
        }
    }

    /**
     * True once every queued item has been saved or dropped.
     */
    public boolean isIdle() {
        return queueList.size()<=0;
    }

    public void prepareFile(String url) {
        cacheItem temp = new cacheItem();
        temp.url = url;
        // The tag is a hash of the URL plus the current millisecond, so two calls with the same
        // URL in the same millisecond get the same tag.
        temp.tag = CommonUtil.md5(url + "" + System.currentTimeMillis());

        queueList.add(temp);
        appendDoCache(temp);
    }

    public void prepareFile(String url, String tag) {
        cacheItem temp = new cacheItem();
        temp.url = url;
        // The caller's tag comes back in cacheSuccess, and removal and slot tracking find items by
        // it.
        temp.tag = tag;

        queueList.add(temp);
        appendDoCache(temp);
    }

    public void prepareFile(String url, List<String> params) {
        cacheItem temp = new cacheItem();
        temp.url = url;
        temp.tag = CommonUtil.md5(url + "" + System.currentTimeMillis());
        // A non-null params list makes the worker POST instead of GET.
        temp.params = params;

        queueList.add(temp);
        appendDoCache(temp);
    }

    public void prepareFile(String url, String tag, List<String> params) {
        cacheItem temp = new cacheItem();
        temp.url = url;
        temp.tag = tag;
        temp.params = params;

        queueList.add(temp);
        appendDoCache(temp);
    }

    private class doCache implements Runnable {
        private cacheItem currItem;

        public doCache(cacheItem curr) {
            currItem= curr;
        }

        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // A null stream counts as no reply and is retried; a thrown exception ends the
                // item at once.
                if (currItem.params!=null) {
                    is=CommonUtil.doPostInputStream(mContext, currItem.url, currItem.params);
                } else {
                    is=CommonUtil.doGetInputStream(mContext, currItem.url);
                }

                if (is!=null) {
                    File saveFile = fileFromURL(currItem.url);
                    // The download goes to a side file; the old file is replaced only once the new
                    // one is complete, so a broken download leaves the old copy in place.
                    File partFile = new File(saveFile.getPath() + ".part");

                    fos = new FileOutputStream(partFile);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // Both streams are closed before the rename, so the file is fully written when
                    // it moves into place.
                    fos.close();
                    is.close();
                    if (saveFile.exists())
                        saveFile.delete();
                    partFile.renameTo(saveFile);

                    cacheItemCached(currItem);
                } else {
                    currItem.retry++;
                    if (currItem.retry<=3) {
                        // try again
                        new Thread(new doCache(currItem)).start();
                    } else {
                        // After the last failed attempt, the item is dropped without a callback.
                        cacheItemRemove(currItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception ce) {
                }
                // A failed download frees its slot, so the queue goes on and can become idle.
                cacheItemRemove(currItem);
            }
        }
    }

}
