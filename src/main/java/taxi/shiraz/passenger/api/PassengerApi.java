/*
 * Wraps each passenger backend call as a static method that returns the server's Response directly
 * to the caller. Every method builds a URL from G.getBaseUrl(). Calls made before sign-in (version
 * check, register, login, verification) authenticate with ApiKeyProvider's API key. Calls made
 * after sign-in use the passenger's token and insert the passenger's server id as the first path
 * segment. Bodies are built with org.json, and a JSONException becomes an UnexpectedException
 * Response without any network call. Nearly every send passes UnauthorizedResponseHandler, which
 * logs out and restarts the app when the server answers Unauthorized.
 */
package taxi.shiraz.passenger.api;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.crypto.ApiKeyProvider;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.shared_module.api.Request;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.http.RequestCanceller;

public class PassengerApi {

    /**
     * Asks for the suggested app version under a path named after the app itself, using the API
     * key because there may be no passenger yet. SuggestedVersionParser.parse reads the
     * data.android.suggestedVersion object from a Response of this shape.
     */
    public static Response getSuggestedVersion() {
        final String apiKey = ApiKeyProvider.getApiKey();
        final String url = G.getBaseUrl() + "/" + G.getAppName(G.instance);
        Request request = new Request(apiKey, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response register(String mobile, String fullName, final String referralCode) {
        // Clears every stored passenger before anything is sent, so an earlier session does not
        // survive even when registration fails or the JSON build throws.
        TblPassenger.logOutAll();
        final String apiKey = ApiKeyProvider.getApiKey();
        final String url = G.getBaseUrl() + "/register";
        Request request;
        Response response;
        try {
            // A null referralCode removes the key in org.json's put rather than storing null, so
            // the field is simply left out of the body.
            JSONObject data = new JSONObject()
                    .put("mobile", mobile)
                    .put("fullname", fullName)
                    .put("referralCode", referralCode);


            request = new Request(apiKey, url, 2, data);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response verifyCode(String token, String serverId) {
        final String apiKey = ApiKeyProvider.getApiKey();
        // The verification token travels in the path after the server id, and the request is
        // authenticated with the API key rather than a passenger token.
        final String url = G.getBaseUrl() + "/" + serverId + "/verify/" + token;
        Request request = new Request(apiKey, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    /**
     * Unlike verifyCode, this authenticates with the caller's authToken and puts the mobile number
     * in the path.
     */
    public static Response requestMobileVerify(final String authToken, final String mobile, String serverId) {
        final String url = G.getBaseUrl() + "/" + serverId + "/mobileVerify/" + mobile;
        Request request = new Request(authToken, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response login(String mobile) {
        // Like register, wipes stored passengers first, so a failed login leaves the device signed
        // out.
        TblPassenger.logOutAll();
        final String url = G.getBaseUrl() + "/login";
        final String apiKey = ApiKeyProvider.getApiKey();
        Request request;
        Response response;
        try {
            JSONObject dataField = new JSONObject()
                    .put("mobile", mobile);
            request = new Request(apiKey, url, 3, dataField);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    /**
     * Reads the token and server id from the passenger on every call, so a null passenger throws
     * before any request is built.
     */
    public static Response createServiceRequest(final TblPassenger passenger,
                                                final double originLat,
                                                final double originLng,
                                                final double destinationLat,
                                                final double destinationLng,
                                                final String originAddress,
                                                final String destinationAddress,
                                                final String discountCode) {
        final String authToken = passenger.getToken();
        final String serverId = passenger.getServerId();
        final String url = G.getBaseUrl() + "/" + serverId + "/service";

        Response response;
        try {
            // Coordinates are joined as "lat,lng" with Java's double-to-string. For example, 29.61
            // and 52.53 become "29.61,52.53", and deviceType is always 1.
            JSONObject dataField = new JSONObject()
                    .put("deviceType", 1)
                    .put("originCoordinate", originLat + "," + originLng)
                    .put("destinationCoordinate", destinationLat + "," + destinationLng)
                    .put("originAddress", originAddress)
                    .put("destinationAddress", destinationAddress);
            // The discount key is sent only for a non-empty code; null and "" both omit it.
            if (discountCode != null && discountCode.length() > 0) {
                dataField.put("discountCode", discountCode);
            }
            Request request = new Request(authToken, url, 2, dataField);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response cancelService(final TblPassenger passenger, final String serviceId) {
        final String authToken = passenger.getToken();
        final String serverId = passenger.getServerId();
        // serviceId goes straight into the path, so the same passenger can cancel any service id
        // they hold.
        final String url = G.getBaseUrl() + "/" + serverId + "/service/" + serviceId + "/cancel";

        Request request = new Request(authToken, url, 2, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getDriverInfo(final TblPassenger passenger, final String driverUserId, final int version) {
        final String authToken = passenger.getToken();
        // version is added as the last path segment after the driver id.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/driverInfo/" + driverUserId + "/" + version;

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getDriverLocation(final TblPassenger passenger, final String driverUserId) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/driverLocation/" + driverUserId;

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getPrice(
            final TblPassenger passenger,
            LatLng origin,
            LatLng destination,
            String discountCode
    ) {
        final String authToken = passenger.getToken();
        // Origin, destination and discount all travel in the path. For origin (29.6, 52.5),
        // destination (29.7, 52.6) and no code, the path ends "/price/29.6,52.5-29.7,52.6/noCode".
        // Both null and "" map to the literal "noCode" so the segment is never empty.
        final String url = G.getBaseUrl() + "/" +
                passenger.getServerId() + "/" +
                "price" + "/" +
                origin.latitude + "," + origin.longitude + "-"
                + destination.latitude + "," + destination.longitude
                + "/" + ((discountCode == null || discountCode.length() == 0) ? "noCode" : discountCode);

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getNearbyDrivers(final TblPassenger passenger, final TblSavedLocations passengerOrigin) {
        final String authToken = passenger.getToken();
        final String serverId = passenger.getServerId();
        // The pickup point is taken from the saved-location record's lat and lng, joined as
        // "lat,lng" in the path.
        final String url = G.getBaseUrl() + "/" + serverId + "/nearbydrivers/"
                + passengerOrigin.getLat() + "," + passengerOrigin.getLng();

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response addFavoriteAddress(final TblPassenger passenger, final TblSavedLocations tblSavedLocation) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/favoriteAddress";
        Request request;
        Response response;
        try {
            // The favourite is sent as title, a "lat,lng" string and geo_address. A null title or
            // address drops that key from the body.
            JSONObject dataField = new JSONObject()
                    .put("title", tblSavedLocation.getTitle())
                    .put("coordinate", tblSavedLocation.getLat() + "," + tblSavedLocation.getLng())
                    .put("geo_address", tblSavedLocation.getAddress());
            request = new Request(authToken, url, 2, dataField);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response getFavoriteAddresses(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/favoriteAddresses";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getLastInfo(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/lastInfo";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response rateService(final TblPassenger passenger, final String serviceId, int star, String description) {
        final String authToken = passenger.getToken();
        // The rated service id goes in the path, while the star value and description go in the
        // body.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/rate/" + serviceId;
        Request request;
        Response response;
        try {
            // star is forwarded unchecked, so any range rule is left to the server.
            JSONObject dataField = new JSONObject()
                    .put("rate", star)
                    .put("description", description);
            request = new Request(authToken, url, 3, dataField);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response getRecentServices(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        // The path segment is spelled "recentlyServices" and must match the server route exactly.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/recentlyServices";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getMessages(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        // Reading and sending messages share this URL and differ only in method code and body.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/message";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response sendMessage(final TblPassenger passenger, String message) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/message";
        Request request;
        Response response;
        try {
            JSONObject dataField = new JSONObject()
                    .put("message", message);
            request = new Request(authToken, url, 2, dataField);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response getBalance(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/balance";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    /**
     * Only builds a URL for the payment path and sends nothing. It carries no token, and amount is
     * appended as a plain integer, for example 5000 gives ".../samanPay/5000".
     */
    public static String getSamanPayUrl(final TblPassenger passenger, int amount) {
        return G.getBaseUrl() + "/" + passenger.getServerId()
                + "/samanPay/" + amount;
    }

    /**
     * Builds the payment URL for a specific service instead of a free amount; again, no request is
     * made here.
     */
    public static String getSamanPayServiceUrl(final TblPassenger passenger, String serviceId) {
        return G.getBaseUrl() + "/" + passenger.getServerId()
                + "/samanPay/service/" + serviceId;
    }

    public static Response applyDiscount(final TblPassenger passenger, final String serviceId, final String discountCode) {
        final String authToken = passenger.getToken();
        // The discount code is part of the path and the request has no body, unlike
        // createServiceRequest and getPrice, which take the code separately.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/service/" + serviceId + "/discount/"
                + discountCode;

        Request request = new Request(authToken, url, 3, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response payCash(final TblPassenger passenger, final String serviceId) {
        final String authToken = passenger.getToken();
        // Cash and credit payment differ only in the last path segment, and both send method code
        // 3 with no body.
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/service/" + serviceId + "/cashPay";

        Request request = new Request(authToken, url, 3, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response payCredit(final TblPassenger passenger, final String serviceId) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/service/" + serviceId + "/creditPay";

        Request request = new Request(authToken, url, 3, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getReferralInfo(final TblPassenger passenger) {
        final String authToken = passenger.getToken();
        final String url = G.getBaseUrl() + "/" + passenger.getServerId() + "/referralInfo";

        Request request = new Request(authToken, url, 1, null);

        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    /**
     * Requests a verification call for the given server id using the API key, the same credential
     * as verifyCode.
     */
    public static Response requestVerifyByCall(String serverId) {
        final String apiKey = ApiKeyProvider.getApiKey();
        final String url = G.getBaseUrl() + "/" + serverId + "/verifyByCall";
        Request request = new Request(apiKey, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response uploadAvatar(final String authToken, String serverId, File fileToUpload, Object tag) {
        final String url = G.getBaseUrl() + "/" + serverId + "/avatar";
        // The tag is attached so that cancelRequests(tag) can abort this upload, and the
        // Unauthorized handling still applies.
        return new Request(authToken, url, fileToUpload).setTag(tag).uploadFile(
                UnauthorizedResponseHandler.getInstance());
    }

    public static Response downloadFile(String authToken, String url, File destination, Object tag) {
        // url is used as given, not built from the base URL. No ResponseCallback is passed here,
        // unlike the other calls.
        return new Request(authToken, url, destination).setTag(tag).downloadFile();
    }

    public static void cancelRequests(Object tag) {
        // Cancels every in-flight Request carrying this tag, such as the uploads and downloads
        // above.
        RequestCanceller.cancel(tag);
    }

    public static Response getProfile(final String authToken, String serverId) {
        final String url = G.getBaseUrl() + "/" + serverId + "/profile";
        Request request = new Request(authToken, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    /**
     * Takes the token and server id directly instead of a TblPassenger. birthDate and sex are sent
     * as-is without validation.
     */
    public static Response updateProfile(final String authToken, String serverId, String mobile, String fullName, String email, long birthDate, int sex) {
        final String url = G.getBaseUrl() + "/" + serverId + "/profile";
        Request request;
        Response response;
        try {
            JSONObject data = new JSONObject()
                    .put("mobile", mobile)
                    .put("fullName", fullName)
                    .put("email", email)
                    .put("birthDate", birthDate)
                    .put("sex", sex);

            request = new Request(authToken, url, 3, data);
            response = request.send(UnauthorizedResponseHandler.getInstance());
        } catch (JSONException e) {
            response = new Response(Response.StatusCode.UnexpectedException);
        }
        return response;
    }

    public static Response getTransactions(final String authToken, String serverId) {
        final String url = G.getBaseUrl() + "/" + serverId + "/transactions";
        Request request = new Request(authToken, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }

    public static Response getFreeTrips(final String authToken, String serverId) {
        // Like getTransactions, this is an authenticated read under the passenger's server id with
        // no body.
        final String url = G.getBaseUrl() + "/" + serverId + "/freeTrips";
        Request request = new Request(authToken, url, 1, null);
        return request.send(UnauthorizedResponseHandler.getInstance());
    }
}
