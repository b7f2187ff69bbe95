/*
 * Fetches remote files to a local temp path and records them in FileCache by URL. loadFile answers
 * from the cache at once when it can. Otherwise it downloads on a new thread and returns the
 * result through a Handler, which calls the callback with the cached path or shows a tip on
 * failure. download streams the bytes to disk and reports success as a boolean.
 */
package com.calrarix.gb.loader;

import android.os.Handler;
import android.os.Message;

import com.calrarix.gb.application.App;
import com.calrarix.gb.constant.Result;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.loader.cache.FileCache;
import com.calrarix.gb.util.Fn;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class Loader {

    private static String tag = "Loader";

    public static void loadFile(final String url, final Callback callback) {
        // Invalid URLs return without ever calling the callback.
        if(!Fn.isURL(url)) {
            return;
        }
        App.getInstance().getCtrl().requestStoragePermission();
        String path = FileCache.get(url);
        // A cache hit calls back synchronously on the caller's thread with the stored path.
        if(path!=null) {
            callback.call(path);
            return;
        }
        // A random 16-character name makes collisions between downloads into the same temp
        // directory unlikely.
        String target = App.getInstance().getGBManager().getTempPath()+"/"+Fn.getRandomString(16);
        // The no-argument Handler binds to the calling thread's Looper, so loadFile must run on a
        // thread with one, and the callback later runs there.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if(msg.what==Result.SUCCESS) {
                    callback.call(FileCache.get(url));
                } else {
                    App.getInstance().getCtrl().tip("loadFile FAIL");
                }
            }

        };
        new Thread(() -> {
            boolean downloaded = download(url, target);
            Message msg = handler.obtainMessage();
            if(downloaded) {
                // The cache entry is set on the worker thread before the message is sent, so the
                // handler's FileCache.get sees the new path.
                FileCache.set(url, target);
                msg.what = Result.SUCCESS;
            } else {
                msg.what = Result.FAIL;
            }
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * Any exception yields false, and a file partly written before the error stays at path.
     */
    public static boolean download(String url, String path) {
        boolean success = false;
        try {
            URL remoteUrl=new URL(url);
            DataInputStream in = new DataInputStream(remoteUrl.openStream());
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean isExist(String file) {
        // Names that Fn.isEmpty rejects count as absent without touching the file system.
        if(Fn.isEmpty(file)) {
            return false;
        }
        File f = new File(file);
        return f.exists();
    }
}
