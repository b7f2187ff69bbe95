/*
 * Maps a URL to a file under the cache directory given by GBManager, either to look that file up
 * (get) or to move a finished file into that spot (set). Both methods drop everything up to and
 * including the first "//", append the rest to the cache path, and give up when the canonical
 * result lies outside the cache root.
 */
package com.calrarix.gb.loader.cache;

import com.calrarix.gb.application.App;

import java.io.File;
import java.io.IOException;

public class FileCache {

    public static String get(String url){
        if(url == null){ return null; }
        String path = App.getInstance().getGBManager().getCachePath();
        int i = url.indexOf("//");
        if(i != -1){
            url = url.substring(i+2);
        }
        path = path +"/"+ url;
        // Canonical paths resolve ".." segments, so "x/../../other" resolves outside the root and
        // gives null.
        if(!isInside(App.getInstance().getGBManager().getCachePath(), path)){
            return null;
        }
        if(new File(path).exists()){
            return path;
        }else {
            return null;
        }
    }

    public static void set(String url,String source){
        if(url == null || source == null){ return; }
        String target = App.getInstance().getGBManager().getCachePath();
        int i = url.indexOf("//");
        if(i != -1){
            url = url.substring(i+2);
        }
        target = target +"/"+ url;
        if(!isInside(App.getInstance().getGBManager().getCachePath(), target)){
            return;
        }
        createFolders(target);
        File file = new File(source);
        if(file.exists()){
            // The file is moved rather than copied, so the source path no longer holds it after a
            // successful rename.
            file.renameTo(new File(target));
        }
    }

    private static boolean isInside(String base, String path){
        try {
            String root = new File(base).getCanonicalPath();
            String resolved = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "<cache>2" from matching "<cache>",
            // and it also rejects a path equal to the root itself.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static void createFolders(String path){
        if(path == null){ return; }
        // Drops the last segment so that only the parent folders are created.
        String folder = path.substring(0,path.lastIndexOf("/"));
        File file = new File(folder);
        if(!file.exists()){
            file.mkdirs();
        }
    }
}
