/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager, not served): downloads each request's
 * Uri through OkHttp to its destination file on a thread of its own and tells the listener on the
 * main thread. Error codes: 1 when the server answers with a failure (the message names the HTTP
 * code), 2 on a network or file error, 3 when cancelled.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThinDownloadManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();

    /**
     * Each request starts its own thread at once and its priority is never read, unlike
     * ThinDownloadManager, which queues requests by priority for a pool of dispatcher threads.
     */
    public int add(final DownloadRequest request) {
        final int id = NEXT_ID.getAndIncrement();
        final Call call = CLIENT.newCall(new Request.Builder().url(request.uri.toString()).build());
        calls.put(id, call);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, call, request);
            }
        }, "download-" + id);
        worker.start();
        return id;
    }

    public int cancel(int id) {
        Call call = calls.remove(id);
        if (call == null) return 0;
        call.cancel();
        return 1;
    }

    private void download(final int id, Call call, DownloadRequest request) {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                failed(id, request, 1, "HTTP " + response.code());
                return;
            }
            File file = new File(request.destination.getPath());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            long total = response.body().contentLength();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progress(id, request, done, progress);
                    }
                }
            }
            calls.remove(id);
            if (request.listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onDownloadComplete(id);
                    }
                });
            }
        } catch (IOException e) {
            failed(id, request, call.isCanceled() ? 3 : 2, String.valueOf(e.getMessage()));
        }
    }

    private void progress(final int id, final DownloadRequest request, final long done, final int progress) {
        if (request.listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onProgress(id, done, progress);
            }
        });
    }

    /**
     * ThinDownloadManager reports its DownloadManager.ERROR_ constants as error codes, not this
     * stub's 1, 2 and 3.
     */
    private void failed(final int id, final DownloadRequest request, final int code, final String message) {
        calls.remove(id);
        if (request.listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadFailed(id, code, message);
            }
        });
    }
}
