package taxi.shiraz.shared_module.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.shared_module.Helper;

/**
 * Expected reply shape is a top-level "ok" boolean and "code" int, with the payload under "data".
 */
public class Response {

    String rawBody;
    JSONObject json, dataObject;
    boolean ok;
    /**
     * status stays Initial when the body cannot be parsed or lacks "ok" or "code".
     */
    StatusCode status = StatusCode.Initial;

    public enum StatusCode {
        Initial, OK, Created, Accepted, NoContent, BadRequest, Unauthorized, Forbidden, NotFound, NotAcceptable, Conflict, ExpectedFailure, NotDefinedStatusCode, UnexpectedException, CommunicationFailure, Cancelled
    }

    /**
     * Only the listed HTTP codes map to named values; any other code, even another 2xx such as
     * 206, becomes NotDefinedStatusCode.
     */
    public static StatusCode statusFromCode(int code){
        StatusCode status;
        switch (code){
            case 200:
                status = StatusCode.OK;
                break;
            case 201:
                status = StatusCode.Created;
                break;
            case 202:
                status = StatusCode.Accepted;
                break;
            case 204:
                status = StatusCode.NoContent;
                break;
            case 400:
                status = StatusCode.BadRequest;
                break;
            case 401:
                status = StatusCode.Unauthorized;
                break;
            case 403:
                status = StatusCode.Forbidden;
                break;
            case 404:
                status = StatusCode.NotFound;
                break;
            case 406:
                status = StatusCode.NotAcceptable;
                break;
            case 409:
                status = StatusCode.Conflict;
                break;
            case 417:
                status = StatusCode.ExpectedFailure;
                break;
            default:
                status = StatusCode.NotDefinedStatusCode;
                break;
        }
        return status;
    }
    /**
     * Status-only responses have no json, so every getter returns its default value.
     */
    public Response(StatusCode statusCode) {
        this.ok = false;
        this.status = statusCode;
    }

    public Response(String rawBody) {
        this.rawBody = rawBody;
        try {
            json = new JSONObject(rawBody);
            // json is assigned before these reads, so getJson() still returns the object when "ok"
            // or "code" is missing; a missing "ok" also skips the status read.
            this.ok = json.getBoolean("ok");
            this.status = statusFromCode(json.getInt("code"));

        } catch (JSONException ignored) {
            Helper.log("ERROR: json parse exception");
        }
    }

    public boolean isOk() {
        return ok;
    }

    public JSONObject getJson() {
        return json;
    }

    public StatusCode getStatus() {
        return status;
    }

    private JSONObject getData() {
        // "data" is parsed once and cached; when it is missing, the lookup is retried and logged
        // on every getter call.
        if (dataObject == null && json != null) {
            try {
                dataObject = json.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
                Helper.log("ERROR: json parse error");
            }
        }
        return dataObject;
    }

    /**
     * Helper method to get a field from the response quickly and safely
     *
     * @param key
     * @return value of the key in data object or null if not exists
     */
    public String getString(String key) {
        String result = null;
        JSONObject data = getData();
        if (data != null)
            try {
                // org.json coerces non-string values, so a number such as 5 comes back as "5".
                result = data.getString(key);
            } catch (JSONException e) {
                Helper.log("ERROR: json parse error. data doesn't has this field:" + key);
            }
        return result;
    }

    /**
     * Helper method to get a field from the response quickly and safely
     *
     * @param key
     * @return value of the key in data object or false if not exists
     */
    public boolean getBoolean(String key) {
        // Only this getter logs when "data" is absent; the others fail silently with their
        // defaults.
        boolean result = false;
        JSONObject data = getData();
        if (data != null)
            try {
                result = data.getBoolean(key);
            } catch (JSONException e) {
                Helper.log("ERROR: json parse error. data doesn't has this field:" + key);
            }
        else
            Helper.log("ERROR: json parse error. data is null.");
        return result;
    }

    /**
     * Helper method to get a field from the response quickly and safely
     *
     * @param key
     * @return value of the key in data object or -1 if not exists
     */
    public int getInt(String key) {
        // A stored value of -1 cannot be told apart from a missing key or an absent "data".
        int result = -1;
        JSONObject data = getData();
        if (data != null)
            try {
                // A numeric string such as "12" is accepted and converted.
                result = data.getInt(key);
            } catch (JSONException e) {
                Helper.log("ERROR: json parse error. data doesn't has this Integer field:" + key);
            }
        return result;
    }

    /**
     * Helper method to get a field from the response quickly and safely
     *
     * @param key
     * @return value of the key in data object or -1 if not exists
     */
    public long getLong(String key) {
        long result = -1;
        JSONObject data = getData();
        if (data != null)
            try {
                result = data.getLong(key);
            } catch (JSONException e) {
                Helper.log("ERROR: json parse error. data doesn't has this field:" + key);
            }
        return result;
    }

    /**
     * Helper method to get a field from the response quickly and safely
     *
     * @param key
     * @return value of the key in data object or null if not exists
     */
    public JSONArray getJsonArray(String key) {
        JSONArray result = null;
        JSONObject data = getData();
        if (data != null) {
            try {
                result = data.getJSONArray(key);
            } catch (JSONException e) {
                Helper.log("ERROR: json parse error. data doesn't has this field:" + key);
            }
        }
        return result;
    }
}
