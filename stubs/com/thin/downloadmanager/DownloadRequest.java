/*
 * Stand-in for ThinDownloadManager's DownloadRequest (com.thin.downloadmanager, not served): what to
 * download, where to, and who to tell.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    Uri destination;
    Priority priority = Priority.NORMAL;
    DownloadStatusListener listener;

    /**
     * ThinDownloadManager throws here on a null or non-HTTP(S) Uri; this stub takes any.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
