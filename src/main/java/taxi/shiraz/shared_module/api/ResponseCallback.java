/*
 * Receives each parsed Response from ResponseHandler before handleResponse runs.
 */
package taxi.shiraz.shared_module.api;

public interface ResponseCallback{
    void onResponse(Response response);
}
