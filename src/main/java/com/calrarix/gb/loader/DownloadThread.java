/*
 * Downloads one contiguous byte range of a remote file into a local file shared with other workers
 * of the FileDownloader passed in. The thread asks for its block with an HTTP Range header, writes
 * at the matching offset through a RandomAccessFile, and after every read reports progress through
 * update and append. It polls the downloader's getExited between reads so that a pause stops it.
 * After run ends, isFinished and getDownloadedLength tell the downloader whether the block stopped
 * normally or failed.
 */
package com.calrarix.gb.loader;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private static final String TAG = "DownloadThread";

    private File saveFile;

    private URL downUrl;

    /**
     * Size in bytes of each thread's share; thread n, counted from 1, owns bytes block*(n-1)
     * through block*n-1.
     */
    private int block;

    private int threadId = -1;

    /**
     * Bytes already written for this block, counted from its start, and -1 after an exception.
     */
    private int downloadedLength;

    private boolean finished = false;

    private FileDownloader downloader;

    DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, int block, int downloadedLength, int threadId) {
        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downloadedLength = downloadedLength;
    }

    @Override
    public void run() {
        // A resumed thread that already holds its whole block does no work and leaves finished
        // false.
        if (downloadedLength < block) {
            try {
                HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
                http.setConnectTimeout(5 * 1000);
                http.setRequestMethod("GET");
                // Each thread fetches its own block, resuming after what it already has
                int startPos = block * (threadId - 1) + downloadedLength;
                // Example: block 1000, threadId 2 and downloadedLength 300 give Range
                // bytes=1300-1999.
                int endPos = block * threadId - 1;
                http.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                InputStream inStream = http.getInputStream();
                byte[] buffer = new byte[4096];
                int length = 0;
                print("Thread " + this.threadId + " starts to download from position " + startPos);
                // Mode rwd writes content through to the device on each write, so progress
                // reported via update matches what is on disk.
                RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rwd");
                threadfile.seek(startPos);
                // getExited is checked before each read, so a pause takes effect before another
                // buffer is fetched.
                while (!downloader.getExited() && (length = inStream.read(buffer, 0, 4096)) != -1) {
                    threadfile.write(buffer, 0, length);
                    downloadedLength += length;
                    downloader.update(this.threadId, downloadedLength);
                    downloader.append(length);
                }
                threadfile.close();
                inStream.close();
                http.disconnect();
                if (downloader.getExited()) {
                    print("Thread " + this.threadId + " has been paused");
                } else {
                    print("Thread " + this.threadId + " download finish");
                }
                // Set both after a full download and after a pause; an exception leaves it false.
                this.finished = true;
            } catch (Exception e) {
                this.downloadedLength = -1;
                print("Thread " + this.threadId + ":" + e);
            }
        }
    }

    private static void print(String msg) {
        Log.i(TAG, msg);
    }

    public boolean isFinished() {
        return finished;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

}
