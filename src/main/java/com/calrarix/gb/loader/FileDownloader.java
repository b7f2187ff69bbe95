package com.calrarix.gb.loader;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared state of one file downloaded in blocks by several DownloadThreads. Each thread
 * reports how much of its own block it has, and adds what it reads to the total; threads stop
 * reading once getExited is true. The methods are synchronized because every thread calls them.
 */
public class FileDownloader {

    private boolean exited;

    /** Bytes downloaded so far, over all threads */
    private int downloadedSize = 0;

    /** Bytes downloaded of each thread's block, by thread id */
    private Map<Integer, Integer> data = new HashMap<>();

    /**
     * True once the download has been stopped, which makes the threads pause.
     */
    public synchronized boolean getExited() {
        return exited;
    }

    /**
     * Records that the thread threadId now has downloadedLength bytes of its block, so a paused
     * download could resume each block where it stopped.
     */
    protected synchronized void update(int threadId, int downloadedLength) {
        data.put(threadId, downloadedLength);
    }

    /**
     * Adds size freshly read bytes to the total.
     */
    protected synchronized void append(int size) {
        downloadedSize += size;
    }
}
