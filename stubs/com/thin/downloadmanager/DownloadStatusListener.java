/*
 * Stand-in for ThinDownloadManager's status listener (com.thin.downloadmanager, not served).
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    /**
     * ThinDownloadManager's onProgress also takes totalBytes, ahead of downloadedBytes.
     */
    void onProgress(int id, long downloadedBytes, int progress);
}
