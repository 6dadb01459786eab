/*
 * Built with chainable setters, then run once with execute. execute builds the OkHttp request from
 * the fields, registers the call under the tag, and either queues it or runs it on the calling
 * thread. Both paths end in the same listener calls, and every ending path removes the call from
 * the registry first. The client and the registry are static, so all instances share one
 * connection pool and one tag map.
 */
package taxi.shiraz.shared_module.http;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One HTTP call through OkHttp: request type 1 GET, 2 POST and 3 PUT with a JSON body, or a
 * multipart upload of a file. Every answer that has a body goes to onSuccess, whatever its HTTP
 * status; onFailure gets the HTTP status of an answer without a body, or 0 when no answer arrives.
 * Calls are kept under their tag until they end, so cancel(tag) can end them.
 */
public class RequestCanceller {

    public interface ResultListener {
        void onSuccess(String body);

        void onFailure(int status);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Maps each tag to its calls still running; it is guarded by its own lock, and an entry is
     * dropped when its list empties.
     */
    private static final Map<Object, List<Call>> CALLS = new HashMap<>();

    private String url;
    private ResultListener listener;
    private boolean async = true;
    private boolean upload;
    private String contentType;
    private File file;
    private Object tag;
    private String authorization;
    private JSONObject body;
    /**
     * Any value other than 2 or 3, including the default 1, sends a GET when upload is false.
     */
    private int requestType = 1;

    public RequestCanceller setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestCanceller setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestCanceller setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public RequestCanceller setUpload(boolean upload) {
        this.upload = upload;
        return this;
    }

    public RequestCanceller setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public RequestCanceller setFile(File file) {
        this.file = file;
        return this;
    }

    public RequestCanceller setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCanceller setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    public RequestCanceller setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public RequestCanceller setRequestType(int requestType) {
        this.requestType = requestType;
        return this;
    }

    /** Ends every call still running under this tag; their listeners get onFailure(0). */
    public static void cancel(Object tag) {
        List<Call> calls;
        synchronized (CALLS) {
            // The list is removed under the lock and the calls are cancelled outside it, so the
            // callbacks' own untrack never waits on this thread and then finds no entry.
            calls = CALLS.remove(tag);
        }
        if (calls != null) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    public void execute() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        // A missing body goes out as the empty JSON object "{}" for POST and PUT.
        String json = body == null ? "{}" : body.toString();
        // Upload overrides the request type and always POSTs. file must be set, since its name is
        // read here, and the JSON goes as a second part named data only when a body was set.
        if (upload) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MediaType.parse(contentType))
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            if (body != null) {
                multipart.addFormDataPart("data", json);
            }
            builder.post(multipart.build());
        } else if (requestType == 2) {
            builder.post(RequestBody.create(JSON, json));
        } else if (requestType == 3) {
            builder.put(RequestBody.create(JSON, json));
        }
        final Call call = CLIENT.newCall(builder.build());
        // Tracked before the call starts, so a cancel made right after execute already finds it.
        track(call);
        if (async) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    untrack(call);
                    listener.onFailure(0);
                }

                @Override
                public void onResponse(Call c, Response response) {
                    // Runs on an OkHttp worker thread, so the listener is called off the main
                    // thread.
                    deliver(call, response);
                }
            });
        } else {
            try {
                // Synchronous mode blocks the calling thread until an answer or a failure, and the
                // listener runs on that thread.
                deliver(call, call.execute());
            } catch (IOException e) {
                untrack(call);
                listener.onFailure(0);
            }
        }
    }

    private void deliver(Call call, Response response) {
        untrack(call);
        String text = null;
        try {
            // The body is read in full and the response is closed in every case; a read error is
            // treated as no body.
            text = response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            text = null;
        } finally {
            response.close();
        }
        // An empty body counts as none: a 204, or a 500 with empty text, goes to onFailure with
        // its status, while a 404 with a JSON error body goes to onSuccess.
        if (text != null && !text.isEmpty()) {
            listener.onSuccess(text);
        } else {
            listener.onFailure(response.code());
        }
    }

    private void track(Call call) {
        // Untagged calls are never registered, so cancel cannot reach them.
        if (tag == null) return;
        synchronized (CALLS) {
            List<Call> calls = CALLS.get(tag);
            if (calls == null) {
                calls = new ArrayList<>();
                CALLS.put(tag, calls);
            }
            calls.add(call);
        }
    }

    private void untrack(Call call) {
        if (tag == null) return;
        synchronized (CALLS) {
            List<Call> calls = CALLS.get(tag);
            if (calls != null) {
                calls.remove(call);
                // Dropping the empty list keeps the map from holding tags that have no calls.
                if (calls.isEmpty()) CALLS.remove(tag);
            }
        }
    }
}
