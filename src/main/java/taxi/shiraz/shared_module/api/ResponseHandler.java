package taxi.shiraz.shared_module.api;

import taxi.shiraz.shared_module.Helper;
import taxi.shiraz.shared_module.http.RequestCanceller;

/**
 * a wrapper for {@link RequestCanceller.ResultListener} to generate response analyzers
 */
public abstract class ResponseHandler implements RequestCanceller.ResultListener {

    /**
     * callback may be null; handleResponse is always called regardless.
     */
    ResponseCallback callback;
    private Response response;

    public ResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        response = new Response(result);
        if(callback != null)
            callback.onResponse(response);
        handleResponse(response);
    }

    @Override
    public void onFailure(int status) {
        Helper.log("ON FAIL RUN. status:" + status);
        response = new Response(Response.StatusCode.CommunicationFailure);
        if(callback != null)
            callback.onResponse(response);
        handleResponse(response);
    }

    /**
     * called with the parsed response, or with a CommunicationFailure response on failure;
     * access data using `response.getString("foo")`
     */
    public abstract void handleResponse(Response response);
}
