/*
 * Shows a pull-to-refresh list of apps fetched from the service, with an ad slideshow as the list
 * header, and downloads, installs or opens each app. Loading runs as a chain: the app list is
 * fetched and bound to a new adapter, and then the ad is fetched and its slides become the header.
 * Each download runs a DownloadTask on its own thread, whose listener posts messages to the
 * handler; handleMessage passes them to refreshDownload, which updates the matching Ap and redraws
 * the list. The adapter gets this fragment as its action handler for the methods marked with
 * @ActionHandler, and mixData re-derives each Ap's downloaded and installed flags.
 */
package com.calrarix.gb.fragment;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.AppAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.AdItem;
import com.calrarix.gb.bean.Ap;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.loader.Loader;
import com.calrarix.gb.ui.SlideList;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppFragment extends BaseFragment
        implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener,
        SlideList.OnSlideClickListener {

    private PullToRefreshListView mListApp;
    private AppAdapter mAdapter;
    private ListView mListView;
    private List<Ap> mApps;
    private SlideList slideList;

    private int page = 1;
    private boolean nomore = false;

    /**
     * Running downloads keyed by app id, so pauseDownload can find the task that download started
     * for the same app.
     */
    private Map<String, DownloadTask> tasks = new HashMap<>();

    /**
     * Receives the messages from DownloadTask's listener and routes them to refreshDownload.
     */
    Handler handler = new UIHandler(this);


    private static class UIHandler extends Handler {
        /**
         * The weak reference lets the fragment be collected while messages are still queued;
         * handleMessage then drops them.
         */
        private final WeakReference<AppFragment> fragmentRef;

        UIHandler(AppFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            AppFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            Bundle b = msg.getData();
            // msg.what carries the DownloadTask state, and the bundle carries the app id plus the
            // progress values.
            fragment.refreshDownload(b.getString("appid"), msg.what, b);

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app, container, false);

        mListApp = rootView.findViewById(R.id.listApp);

        mListApp.setOnItemClickListener(this);
        mListApp.setOnRefreshListener(this);
        mListApp.setOnLastItemVisibleListener(this);
        mListApp.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(), false, true));

        mListView = mListApp.getRefreshableView();
        mListView.setHeaderDividersEnabled(false);

        loadData();

        return rootView;
    }



    /**
     * The ad request starts only after the app list has arrived and been bound.
     */
    private void loadData() {

        loadAppList((args) -> {

            loadAd(null);

        });

    }


    private void loadAppList(Callback callback) {

        loadAppPage((args) -> {

            // The new page replaces the whole list and a new adapter is bound, so a refresh
            // discards earlier pages.
            mApps = (List<Ap>) args[0];

            mixAllData(true);
            bindListView();

            // Ends the pull-to-refresh spinner whether the load came from a pull or from
            // onCreateView.
            mListApp.onRefreshComplete();

            if (callback != null) {
                callback.call();
            }

        });


    }


    private void loadNextPage() {

        page++;

        loadAppPage((args) -> {

            // No adapter means the first page was never bound, so there is no list to append to.
            if (mAdapter == null) {
                return;
            }

            List<Ap> list = (List<Ap>) args[0];

            if (list.size() > 0) {
                mApps.addAll(list);
                mixAllData(true);
                mAdapter.notifyDataSetChanged();
            } else {
                nomore = true;
            }

        });


    }


    private void loadAppPage(Callback callback) {

        gbs.getAppList()
                .enqueue(new GBCallback<List<Ap>>() {
                    @Override
                    public void response(List<Ap> apps) {
                        // Once the screen is gone there is nothing to show the list in.
                        if (getActivity() == null) {
                            return;
                        }

                        callback.call(apps);
                    }
                });

    }


    private void mixAllData(boolean checkInstalled) {

        // Runs over every loaded app; it is called after each load, on resume and after each
        // download message.
        for (Ap a : mApps) {
            mixData(a, checkInstalled);
        }

    }


    private void mixData(Ap a, boolean checkInstalled) {

        // Downloaded means the file at the app's local path exists, so a file removed elsewhere
        // clears the flag on the next pass.
        a.setDownloaded(Loader.isExist(a.getLocalPath()));

        // The install check can show the delete prompt in checkRemoveInstalledApk, so callers that
        // run often pass false.
        if (checkInstalled) {
            a.setInstalled(ctrl.isApkInstall(a.getPkg()));

            if (a.isInstalled()) {

                checkRemoveInstalledApk(a);

            }

        }

    }


    private void checkRemoveInstalledApk(Ap a) {

        // Only an installed app whose apk is still on disk is offered for deletion.
        if (!a.isDownloaded()) {
            return;
        }

        SharedPreferences sp = ctrl.getSP();

        // Choosing to keep stores 1 under this key (for example apk_remove_check_42 for app id
        // 42), and the question is not asked again for that app.
        if (sp.getInt("apk_remove_check_" + a.getAppid(), 0) == 1) {

            return;
        }


        String msg = "【" + a.getName() + "】已安装，是否删除下载的 apk 文件？";

        ctrl.confirm("提示", msg, "删除", (args) -> {

            File file;
            try {

                file = new File(a.getLocalPath());
                file.delete();

                ctrl.tip("已删除");

            } catch (Exception e) {
                e.printStackTrace();
            }


        }, "保留", (args) -> {

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("apk_remove_check_" + a.getAppid(), 1);
            editor.commit();

        });
    }


    protected void bindListView() {

        // Builds a new adapter over mApps each time, with this fragment as the target for item
        // actions.
        mAdapter = new AppAdapter(getActivity(), R.layout.list_item_app, mApps);
        mAdapter.setActionHandler(this);
        mListApp.setAdapter(mAdapter);

    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

        // A pull resets paging and reloads both the list and the ad.
        page = 1;
        nomore = false;
        loadData();

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (!ctrl.loginCheck()) {
            return;
        }


        // The item is read through the parent's adapter so that the position, which counts the
        // list's header views, maps to the right app.
        Ap a = (Ap) parent.getAdapter().getItem(position);

        ctrl.tip(a.getName());
    }


    @Override
    public void onLastItemVisible() {
    }


    @Override
    public void onResume() {
        super.onResume();

        // The installed and downloaded states can change while the fragment is in the background,
        // so they are re-derived and the list is redrawn; this is skipped before the first load.
        if (mApps != null && mApps.size() != 0 && mAdapter != null) {

            mixAllData(true);
            mAdapter.notifyDataSetChanged();
        }

    }


    @ActionHandler("open")
    public void onOpen(Ap a) {

        openApp(a);
    }


    @ActionHandler("install")
    public void onInstall(Ap a) {

        if (!ctrl.loginCheck()) {
            return;
        }

        ctrl.installApk(a.getLocalPath());

    }


    @ActionHandler("download")
    public void onDownload(Ap a) {

        download(a);

    }

    @ActionHandler("pause")
    public void onPauseDownload(Ap a) {
        pauseDownload(a);
    }


    @Override
    public void onSlideClick(Slide slide) {

        try {

            // A slide carries the fields a list item needs, so an Ap is built from it and its
            // state is derived as for a list item.
            Ap a = new Ap();
            a.setAppid(slide.getGameid());
            a.setName(slide.getName());
            a.setPkg(slide.getPkg());
            a.setApk(slide.getApk());

            mixData(a, true);

            // Installed opens the app, a downloaded apk is installed, and otherwise a download
            // starts. This Ap is not in mApps, so messages for its download update only a list
            // entry with the same app id.
            if (a.isInstalled()) {
                onOpen(a);
            } else if (a.isDownloaded()) {
                onInstall(a);
            } else {
                download(a);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    private void openApp(Ap a) {

        if (!ctrl.loginCheck()) {
            return;
        }

        try {
            ctrl.openApp(a.getPkg());
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            ctrl.tip("失败：" + e.getMessage());

        }

    }


    private void download(Ap a) {

        // A second tap while a download runs only shows a tip and starts no new task.
        if (a.isDownloading()) {
            ctrl.tip("正在下载中");
            return;
        }

        DownloadTask task = new DownloadTask(a);
        // The task is stored before the thread starts, so a pause can reach it at once.
        tasks.put(a.getAppid(), task);
        new Thread(task).start();

        a.setDownloading(true);
        // Cleared again when the task reports complete, cancel or failure.
        setKeepScreenOn(true);

        ctrl.tip("开始下载【" + a.getName() + "】，下载过程中，请保持应用开启状态。");
    }


    private void pauseDownload(Ap a) {

        ctrl.confirm("确定要停止下载吗？再次继续将需要重新下载。", (args) -> {

            DownloadTask task = tasks.get(a.getAppid());
            if (task != null) {
                // The task stops at its next read; it then deletes the partial file and reports
                // CANCEL.
                task.exit();
            }

        });

    }


    private void setKeepScreenOn(boolean keepScreenOn) {
        // A download can end after the screen has gone, and then there is no window to change.
        if (getActivity() == null) {
            return;
        }
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    public void refreshDownload(String appid, int state, Bundle b) {

        // Finds the app by id; once found the loop breaks, so only the first match is updated.
        for (Ap a : mApps) {

            if (a.getAppid().equals(appid)) {

                // Both flags are reset first so that each state sets only what it needs; CANCEL
                // and FAIL leave the app neither downloading nor downloaded.
                a.setDownloading(false);
                a.setDownloaded(false);

                switch (state) {

                    case DownloadTask.PROGRESS:

                        a.setDownloading(true);
                        a.setSize(b.getInt("size"));
                        a.setProgress(b.getInt("progress"));
                        a.setTimeSpan(b.getInt("time"));
                        break;

                    case DownloadTask.COMPLETE:

                        a.setDownloaded(true);
                        setKeepScreenOn(false);
                        ctrl.tip("下载完成");
                        onInstall(a);

                        break;

                    case DownloadTask.CANCEL:

                        setKeepScreenOn(false);
                        ctrl.tip("已取消下载");

                        break;

                    case DownloadTask.FAIL:

                        setKeepScreenOn(false);
                        ctrl.tip("下载失败");

                        break;
                }
                break;
            }

        }

        // Re-derives downloaded from the files for every app without the install check, which
        // would otherwise be able to prompt about deleting apks on every progress message.
        mixAllData(false);
        mAdapter.notifyDataSetChanged();

    }


    private final class DownloadTask implements Runnable {

        /**
         * Values sent as msg.what; refreshDownload switches on them.
         */
        public static final int PROGRESS = 1;
        public static final int COMPLETE = 2;
        public static final int CANCEL = -1;
        public static final int FAIL = -2;

        /**
         * exit sets this on the UI thread and run reads it on the download thread; volatile makes
         * the change visible there.
         */
        private volatile boolean stop;

        private Ap ap;

        private File localFile;
        private File tempFile;
        private int fileSize;

        /**
         * Time of the last progress report in milliseconds; starting at 0 makes the first chunk
         * report at once.
         */
        private long refreshTime;
        private int timeStart;
        private int timeSpan;

        DownloadProgressListener listener;

        public DownloadTask(Ap a) {

            this.ap = a;

            ctrl.requestStoragePermission();

            String url = a.getApk();

            // 文件名
            String path = Fn.getPath(url);
            // Keeps the text after the last slash of what Fn.getPath returns. For example,
            // /files/game.apk gives game.apk, which is saved as <download path>/<app id>/game.apk
            // and named temp_game.apk while in progress.
            String fileName = path.substring(path.lastIndexOf("/") + 1);

            // 保存路径
            String savePath = gbm.getDownloadPath() + "/" + a.getAppid();
            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }


            // 最终
            this.localFile = new File(savePath + "/" + fileName);
            // 临时
            this.tempFile = new File(savePath + "/temp_" + fileName);

            // 删除临时文件
            if (tempFile.exists()) {
                // A temp file left from an earlier run is removed, because a new download writes
                // it from the start.
                tempFile.delete();
            }


            listener = new DownloadProgressListener() {

                private Message getMessage(int what) {

                    Message m = new Message();
                    m.what = what;
                    // Every message carries the app id so refreshDownload can find the item.
                    m.getData().putString("appid", ap.getAppid());

                    return m;
                }


                @Override
                public void onProgress(int progress, int timeSpan) {

                    Message m = getMessage(DownloadTask.PROGRESS);
                    Bundle b = m.getData();
                    b.putInt("size", fileSize);
                    b.putInt("progress", progress);
                    b.putInt("time", timeSpan);

                    handler.sendMessage(m);

                }


                @Override
                public void onComplete() {
                    handler.sendMessage(getMessage(DownloadTask.COMPLETE));
                }


                @Override
                public void onCancel() {
                    handler.sendMessage(getMessage(DownloadTask.CANCEL));
                }


                @Override
                public void onFail() {
                    handler.sendMessage(getMessage(DownloadTask.FAIL));
                }

            };

        }


        public void exit() {
            this.stop = true;
        }


        @Override
        public void run() {

            try {

                URL url = new URL(ap.getApk());

                // 打开连接
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                // getContentLength returns -1 when the server sends no length, and that value is
                // passed on as the size.
                fileSize = con.getContentLength();

                // 获取内容
                InputStream is = con.getInputStream();

                // 将下载的内容保存到临时文件，因为不能保证完整下载，所以需要使用临时文件
                tempFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(tempFile);

                // 开始
                this.timeStart = Fn.now();

                int progress = 0;
                byte[] buffer = new byte[4096];
                int n;

                while ((n = is.read(buffer)) != -1) {

                    // Checked after each read, so a stop takes effect within one 4096-byte chunk
                    // or one blocking read.
                    if (stop) {
                        break;
                    }

                    fos.write(buffer, 0, n);
                    progress += n;

                    // Limits reports to one per second at most: with refreshTime at 0 the first
                    // chunk reports, and later chunks wait until 1000 ms have passed.
                    if (System.currentTimeMillis() - refreshTime >= 1000) {
                        refreshTime = System.currentTimeMillis();

                        timeSpan = Fn.now() - timeStart;
                        listener.onProgress(progress, timeSpan);
                    }

                }

                is.close();
                con.disconnect();
                fos.close();

                // A stopped download leaves only the temp file, which is deleted; a full one is
                // renamed to the final name that mixData checks.
                if (stop) {

                    tempFile.delete();
                    listener.onCancel();

                } else {

                    // 改名
                    tempFile.renameTo(localFile);

                    listener.onComplete();

                }

            } catch (Exception e) {

                e.printStackTrace();

                // Any exception, from a bad URL to a write error, is reported as FAIL.
                listener.onFail();
            }


        }


    }


    public interface DownloadProgressListener {

        void onProgress(int progress, int timeSpan);

        void onComplete();

        void onCancel();

        void onFail();

    }


    private void loadAd(Callback callback) {

        gbs.getAd("gb_app")
                .enqueue(new GBCallback<List<AdItem>>() {
                    @Override
                    public void response(List<AdItem> ad) {
                        if (getActivity() == null) {
                            return;
                        }
                        // The first ad item's slides are used; with no items or no slides the
                        // header stays as it was.
                        if (ad.size() != 0) {
                            List<Slide> slides = ad.get(0).getAdJson();
                            if (slides.size() != 0) {
                                renderSlides(slides);
                            }
                        }

                        if (callback != null) {
                            callback.call();
                        }

                    }
                });

    }


    private void renderSlides(List<Slide> slides) {

        // Removes the previous slideshow so that a refresh does not stack header views.
        if (slideList != null) {
            mListView.removeHeaderView(slideList);
        }

        slideList = new SlideList(getActivity());

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        slideList.setLayoutParams(lp);


        slideList.setOnSlideClickListener(this);

        mListView.addHeaderView(slideList);

        slideList.setData(slides);
    }


}
