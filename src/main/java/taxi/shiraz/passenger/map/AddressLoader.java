/*
 * Runs background lookups for the passenger map and hands their results to callbacks. loadRoute
 * fetches an origin name and a list of coordinates. loadPrice fetches price details. An instance
 * of the class itself fetches a destination name and a price string. Each task sleeps 100 ms, then
 * checks whether it is still the task held in its static field (routeTask, priceTask or
 * activeTask). A newer call replaces that field, so an older task skips the API call and its
 * result is dropped or reported as an error in onPostExecute2.
 */
package taxi.shiraz.passenger.map;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.Helper;
import taxi.shiraz.shared_module.api.Response;

public class AddressLoader extends BackgroundTask<Void, Void, String[]> {

    /**
     * Instance whose result is still wanted; doInBackground2 and onPostExecute2 compare `this`
     * against it to detect a superseded task.
     */
    private static AddressLoader activeTask;
    /**
     * Most recently started route task; loadRoute overwrites it on every call, which is what makes
     * earlier route tasks give up.
     */
    static BackgroundTask<Void, Void, Object[]> routeTask;
    /**
     * Most recently started price task; loadPrice overwrites it on every call, so an older task
     * returns a Cancelled response instead of calling the server.
     */
    static BackgroundTask<Void, Void, Response> priceTask;

    private TblSavedLocations origin;
    private TblSavedLocations destination;
    private AddressLoader.PriceCallback resultCallback;

    /**
     * The callback gets (address, coordinates, false) on a completed lookup, or (null, null, true)
     * when the task was superseded.
     */
    public static void loadRoute(final TblPassenger passenger, final TblSavedLocations origin, final RouteCallback callback) {
        routeTask = new BackgroundTask<Void, Void, Object[]>() {
            @Override
            protected void onPostExecute2(Object[] result) {
                super.onPostExecute2(result);
                // An API failure still returns two elements, both null, so the callback then sees
                // nulls with error false. The error flag is set only for the empty array of a
                // superseded task, or when routeTask was replaced before this post step ran.
                if (this == routeTask && result.length == 2) {
                    String address = (String) result[0];
                    LatLng[] coordinates = (LatLng[]) result[1];
                    callback.onRouteLoaded(address, coordinates, false);
                }else {
                    callback.onRouteLoaded(null, null, true);
                }
            }

            @Override
            protected Object[] doInBackground2(Void... voids) {
                // The delay gives quick repeated calls time to replace routeTask, so only the last
                // of them reaches the server.
                try {
                    //sleep to prevent unnecessary api calls
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (this == routeTask) {
                    Response response = PassengerApi.getNearbyDrivers(passenger, origin);
                    if (response.isOk()) {
                        String address = response.getString("origin_name");
                        JSONArray coordinatesArr = response.getJsonArray("coordinates");

                        LatLng[] coordinates = null;
                        // Each entry is a "lat,lng" string, e.g. "29.61,52.53" becomes
                        // LatLng(29.61, 52.53); a JSONException on any entry drops the whole array
                        // to null.
                        if (coordinatesArr != null) {
                            coordinates = new LatLng[coordinatesArr.length()];
                            try {
                                for (int i = 0; i < coordinatesArr.length(); i++) {
                                    String ll = coordinatesArr.getString(i);
                                    String[] split = ll.split(",");
                                    coordinates[i] = new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Helper.log("server response contains invalid LatLng");
                                coordinates = null;
                            }
                        }
                        return new Object[]{address, coordinates};
                    } else {
                        return new Object[]{null, null};
                    }
                } else {
                    // An empty array marks this task as superseded; onPostExecute2 turns it into
                    // an error callback.
                    return new Object[]{};
                }
            }
        };
        routeTask.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }

    public interface RouteCallback {
        void onRouteLoaded(String originAddress, LatLng[] coordinates, boolean error);
    }

    /**
     * Unlike loadRoute, the callback runs only when the response is OK, so a failed, superseded or
     * cancelled lookup produces no callback at all.
     */
    public static void loadPrice(final LatLng origin, final LatLng destination, final String discountCode, final PriceDetailsCallback callback) {
        priceTask = new BackgroundTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground2(Void... voids) {
                try {
                    //sleep to prevent unnecessary api calls
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Response response;

                // The current passenger is read at request time, after the 100 ms sleep, not when
                // loadPrice was called.
                if (this == priceTask) {
                    response = PassengerApi.getPrice(TblPassenger.current(), origin, destination, discountCode);
                } else {
                    G.logDebug("AddressLoader asynctask cancelled. LatLng: " + origin);
                    response = new Response(Response.StatusCode.Cancelled);
                }


                return response;
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                if(response.isOk()){
                    Integer price = response.getInt("price");
                    Integer priceWithDiscount = response.getInt("priceWithDiscount");
                    Integer discountValidateFlag = response.getInt("discountValidateFlag");

                    // The fields are passed in this order: price becomes basePrice,
                    // priceWithDiscount becomes price, and discountValidateFlag becomes
                    // nonValidReason. A negative price sets freeNoPrice, e.g. -1 gives true.
                    callback.onPriceDetails(price, priceWithDiscount, discountValidateFlag, price < 0);
                }
            }
        };
        priceTask.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }


    /**
     * Used by the instance form: onPostExecute2 passes the destination name and the price parsed
     * as an int.
     */
    public interface PriceCallback {
        void onPriceLoaded(String address, int price);
    }


    public interface PriceDetailsCallback {
        void onPriceDetails(int basePrice, int price, int nonValidReason, boolean freeNoPrice);
    }


    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
    }

    /**
     * Returns null when superseded. Otherwise it returns [destination name, price string], both
     * left as "" when the call is not OK. A null destination throws before any request is made.
     */
    @Override
    protected String[] doInBackground2(Void... voids) {

        try {
            //sleep to prevent unnecessary api calls
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        String[] result = null;
        String priceStr = "";
        String destinationAddress = "";

        if (this == activeTask) {
            if (destination == null) {
                throw new RuntimeException("unimplemented");
            } else {
                // The saved locations are turned into LatLng pairs, and an empty discount code is
                // sent.
                Response response = PassengerApi.getPrice(TblPassenger.current(), new LatLng(origin.getLat(), origin.getLng()), new LatLng(destination.getLat(), destination.getLng()), "");
                if (response.isOk()) {
                    priceStr = response.getString("price");
                    destinationAddress = response.getString("destination_name");
                }
                result = new String[]{destinationAddress, priceStr};
            }
        } else {
            G.logDebug("AddressLoader asynctask cancelled. LatLng: " + origin);
        }

        return result;
    }


    @Override
    protected void onPostExecute2(String[] result) {
        super.onPostExecute2(result);
        if (this == activeTask && result != null) {
            if (result.length == 2) {
                // The price arrives as a string and is parsed here, e.g. "25000" becomes 25000.
                int price = Integer.parseInt(result[1]);
                resultCallback.onPriceLoaded(result[0], price);
            } else if (result.length == 1) {
                resultCallback.onPriceLoaded(result[0], -1);
            }
        }
    }
}
