/*
 * Describes one HTTP call to the server and carries it out while blocking the caller. send and
 * uploadFile configure a RequestCanceller with this request's fields and a ResponseHandler, then
 * wait on a latch. The handler stores the parsed Response in a one-slot array and releases the
 * latch, and the method returns that stored value. Any exception on the way becomes a Response
 * with status UnexpectedException. downloadFile skips RequestCanceller, fetches the url with
 * OkHttp and writes the body to file.
 */
package taxi.shiraz.shared_module.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import taxi.shiraz.shared_module.Helper;
import taxi.shiraz.shared_module.http.RequestCanceller;

public class Request implements Serializable {

    public String url, authToken;
    /**
     * Set only by the JSON constructor, so it stays 0 for file requests; uploadFile logs it but
     * does not pass it on.
     */
    public int requestType;
    public JSONObject body;
    /**
     * Only the file constructor sets this, to multipart, and only uploadFile forwards it.
     */
    String contentType;
    File file;

    /**
     * for request including a json body
     * @param authToken indicates the request authentication
     * @param url
     * @param requestType le HTTP request type
     * @param body json body to be sent
     */
    public Request(String authToken, String url, int requestType,
                   JSONObject body) {
        this.authToken = authToken;
        this.url = url;
        this.requestType = requestType;
        this.body = body;
    }

    /**
     * for dump file upload requests
     * @param authToken indicates the request authentication
     * @param url the url where the file uploads to
     */
    public Request(String authToken, String url, File file) {
        this.authToken = authToken;
        this.url = url;
        this.contentType = "multipart/form-data";
        this.file = file;
    }

    /**
     * Null unless setTag is called, and it is forwarded to RequestCanceller by send and
     * uploadFile.
     */
    Object tag;

    public Request setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * upload a file to this.url
     * @param listener
     */
    public Response uploadFile(final ResponseCallback listener){
        // Checked before any network work, so a request built with the JSON constructor (file
        // null) fails here at once.
        if (this.file == null || !this.file.exists())
            throw new RuntimeException("file is not specified or doesn't exists");

        // A one-element array lets the anonymous handler hand its result back to this method.
        final Response[] result = new Response[1];
        final CountDownLatch latch = new CountDownLatch(1);
        RequestCanceller rc = new RequestCanceller();
        // ResponseHandler calls the listener first, then handleResponse, so the latch opens only
        // after the listener returns.
        ResponseHandler handler = new ResponseHandler(listener) {
            @Override
            public void handleResponse(Response response) {
                result[0] = response;
                latch.countDown();
            }
        };

        try {
            rc.setUrl(this.url).setListener(handler).setAsync(false).setUpload(true).setContentType(contentType).setFile(file).setTag(tag).setAuthorization(authToken);
            // The file constructor leaves body null, so a body is sent only if the public field
            // was set afterwards.
            if(this.body != null)
                rc.setBody(this.body);
            rc.execute();
            // The calling thread stays blocked until the handler runs; an InterruptedException
            // here falls into the catch below.
            latch.await();

            Helper.log("<======== Request sent. type:" + requestType + " url:" + this.url + " ========/>");
        } catch (Exception e) {
            Helper.log("exception during request. msg:" + e.getMessage());
            e.printStackTrace();
            // Replaces anything the handler may already have stored.
            result[0] = new Response(Response.StatusCode.UnexpectedException);
        }

        return result[0];
    }

    /**
     * download a file from this.url to this.file
     * <p>
     * it is usually needed to assign a file to the request using the corresponding constructor
     */
    public Response downloadFile() {
        try {
            // A new client is built per call, with no shared connection pool between downloads.
            OkHttpClient client = new OkHttpClient();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.url(url);
            // The token is sent as given, with no scheme prefix added, and only when non-null.
            if(authToken != null) builder.addHeader("Authorization", authToken);

            okhttp3.Response r = client.newCall(builder.build()).execute();

            // A failed status maps through statusFromCode; for example 404 gives NotFound and 500
            // gives NotDefinedStatusCode. Closing first frees the connection.
            if(!r.isSuccessful()) {
                r.close();
                return new Response(Response.statusFromCode(r.code()));
            }

            // Needs file to be set; with file null the NullPointerException is caught below and
            // reported as CommunicationFailure.
            File dir = new File(file.getParent());
            dir.mkdirs();

            try (FileOutputStream writer = new FileOutputStream(file.getPath())) {
                // The whole body is read into memory before writing.
                writer.write(r.body().bytes());
            }

            // org.json accepts single quotes and = here, so this parses to ok true with status OK.
            return new Response("{'ok':true, 'code'=200}");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including write errors, yields CommunicationFailure rather than
            // UnexpectedException.
            return new Response(Response.StatusCode.CommunicationFailure);
        }
    }

    /**
     * send this instance of {@link Request} and fire its response to the listener
     * @param toCall
     */
    public Response send(final ResponseCallback toCall) {
        final Response[] result = new Response[1];
        final CountDownLatch latch = new CountDownLatch(1);
        RequestCanceller rc = new RequestCanceller();
        ResponseHandler handler = new ResponseHandler(toCall) {
            @Override
            public void handleResponse(Response response) {
                result[0] = response;
                latch.countDown();
            }
        };

        try {
            // Unlike uploadFile, this passes requestType and sets no upload flag, content type or
            // file.
            rc.setUrl(this.url).setListener(handler).setAsync(false).setRequestType(requestType).setTag(tag).setAuthorization(authToken);
            if(this.body != null)
                rc.setBody(this.body);
            rc.execute();
            latch.await();

            Helper.log("<======== Request sent. type:" + requestType + " url:" + this.url + " ========/>");
        } catch (Exception e) {
            Helper.log("exception during request. msg:" + e.getMessage());
            e.printStackTrace();
            result[0] = new Response(Response.StatusCode.UnexpectedException);
        }

        return result[0];
    }

}
