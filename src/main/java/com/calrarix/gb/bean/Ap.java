package com.calrarix.gb.bean;

import com.calrarix.gb.application.App;
import com.calrarix.gb.util.Fn;

import java.util.List;

/**
 * An Android app offered in the app list, downloaded from apk and opened by its package name pkg.
 * installed, downloaded and downloading are worked out on the device, not sent by the server;
 * while downloading, progress of size bytes have arrived in timeSpan seconds.
 */
public class Ap {

    private String appid;
    private String name;
    private String icon;
    private String intro;
    private double rate;
    private List<Tag> tags;
    private String pkg;
    private String apk;

    private boolean installed;
    private boolean downloaded;
    private boolean downloading;
    private int size;
    private int progress;
    private int timeSpan;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getIntro() {
        return intro;
    }

    public double getRate() {
        return rate;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    /**
     * Where AppFragment's download task saves the apk: the apk URL's file name in a folder named
     * after appid under the download folder, for example ".../download/12/game.apk" for appid 12
     * and apk "https://host/a/game.apk?v=2". Null when apk is empty or has no file name, so the
     * download folder itself is never taken for the file.
     */
    public String getLocalPath() {
        if (Fn.isEmpty(apk)) {
            return null;
        }
        String path = Fn.getPath(apk);
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        if (Fn.isEmpty(fileName)) {
            return null;
        }
        return App.getInstance().getGBManager().getDownloadPath() + "/" + appid + "/" + fileName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTimeSpan() {
        return timeSpan;
    }

    public void setTimeSpan(int timeSpan) {
        this.timeSpan = timeSpan;
    }
}
