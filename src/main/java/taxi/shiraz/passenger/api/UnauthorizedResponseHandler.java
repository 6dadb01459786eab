/*
 * Acts as the shared callback every PassengerApi send reports to. On an Unauthorized status it
 * reports the event, wipes local session data and restarts the app; all other statuses are
 * ignored.
 */
package taxi.shiraz.passenger.api;

import android.content.Intent;

import com.orhanobut.hawk.Hawk;
import com.crashlytics.android.Crashlytics;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.api.ResponseCallback;
import taxi.shiraz.shared_module.exceptions.UnauthorizedUserException;

public class UnauthorizedResponseHandler implements ResponseCallback {

    /**
     * Created lazily by getInstance, and every API call reuses the same object.
     */
    static UnauthorizedResponseHandler instance = null;

    public static UnauthorizedResponseHandler getInstance() {
        if (instance == null) {
            instance = new UnauthorizedResponseHandler();
        }

        return instance;
    }

    @Override
    public void onResponse(Response response) {
        if (response.getStatus() == Response.StatusCode.Unauthorized) {

            // The current passenger's token and server id are read and logged before the logout
            // below, so the report records which session was rejected.
            Crashlytics.logException(new UnauthorizedUserException(
                    TblPassenger.current().getToken(),
                    TblPassenger.current().getServerId(),
                    "Passenger","")
            );

            TblPassenger.logOutAll();
            // Also removes everything kept in Hawk storage, not just the passenger rows.
            Hawk.deleteAll();
            if (G.instance != null) {
                if(G.currentActivity != null){
                    // Finishes the foreground activity together with the activities below it in
                    // the same task, so none survive the restart.
                    G.currentActivity.finishAffinity();
                }
                // restart the app from its launcher activity
                Intent mStartActivity = G.instance.getPackageManager().getLaunchIntentForPackage(G.instance.getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                G.instance.startActivity(mStartActivity);
            } else {
                // Without an application instance there is nothing to launch, so the process is
                // ended instead.
                System.exit(0);
            }
        }
    }
}
