/*
 * Tracks ride requests as Sugar ORM rows that are matched to server events by their server id.
 * Each static handler looks up the row, sends an UnExpectedBehaviourException to Crashlytics if it
 * is missing, then moves the Status only from the states it accepts, saves it and opens
 * ActivityDriverDisplay with a flag extra for that event. Repeated events are logged and ignored,
 * because by then the status has already left the accepted states. The handlers are static
 * synchronized, so they run one at a time on the class lock, and two events for the same ride
 * cannot read the same old status.
 */
package taxi.shiraz.passenger.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.orm.SugarRecord;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;

import preferences.TripInfo;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.shared_module.exceptions.UnExpectedBehaviourException;

public class TblServices extends SugarRecord {

    private String serverId, driverLatLng;
    /**
     * Origin and destination are held as TblSavedLocations records rather than raw coordinates.
     */
    private TblSavedLocations origin, destination;
    private boolean isActive = false;
    private int rate;
    private Status status;
    private TblPassenger customer;
    private Date startTime, pickupTime, endTime;
    private int price, priceWithDiscount;

    public TblServices() {
    }

    public TblServices(TblPassenger customer) {
        this.customer = customer;
        status = Status.Initial;
    }

    /**
     * When several rows share a server id, only the first row Sugar returns is used; with no match
     * the result is null, which every handler checks.
     */
    public static TblServices findByServerId(String serverId) {
        List<TblServices> matchedEntities = find(TblServices.class, "server_id=?", serverId);
        return (matchedEntities.size() > 0) ? matchedEntities.get(0) : null;
    }

    /**
     * The path is the app's private files directory plus a fixed name, so service id 42 maps to
     * <filesDir>/driverAvatar42.
     */
    public static String getDriverAvatarPath(Activity context, String serviceId) {
        return context.getFilesDir() + "/driverAvatar" + serviceId;
    }

    public static synchronized void handleOnDriverAssigned(Context context, String serviceId, TripInfo tripInfo) {
        TblServices services = findByServerId(serviceId);
        if (services == null) {
            UnExpectedBehaviourException exception = new UnExpectedBehaviourException();
            exception.setExtraInfo("handleOnDriverAssigned: this user didn't has a service with ID=" + serviceId);
            Crashlytics.logException(exception);
            return;
        }
        // Only a request the server has accepted and that has no driver yet can move to
        // DriverAssigned; the trip info is passed on to the driver screen.
        if (services.status == Status.CreatedAtServer) {
            G.logDebug("DRIVER ASSIGNED");
            services.setStatus(Status.DriverAssigned);
            services.save();
            // This intent carries no REORDER_TO_FRONT flag, unlike the other handlers, so the
            // screen is started in the normal way.
            context.startActivity(new Intent(context, ActivityDriverDisplay.class)
                    .putExtra("ir.randoapp.passenger.driverassigned", true)
                    .putExtra("sid", serviceId)
                    .putExtra("tripInfo", tripInfo));
        } else {
            G.logDebug("status of service is NOT CreatedAtServer, it is: " + services.getStatus());
        }
    }

    public static synchronized void handleOnFinishedService(Context context, String serviceId) {
        TblServices services = findByServerId(serviceId);
        if (services == null) {
            UnExpectedBehaviourException exception = new UnExpectedBehaviourException();
            exception.setExtraInfo("handleOnFinishedService: this user didn't has a service with ID=" + serviceId);
            Crashlytics.logException(exception);
            return;
        }
        // Any status except Finished moves to Finished, so a finish event also applies after a
        // cancel or a no-driver event.
        if (services.status != Status.Finished) {
            // Sugar's last returns the row with the highest id, so the driver screen opens only
            // when the finished ride is the newest request stored.
            TblServices lastService = last(TblServices.class);
            G.logDebug("SERVICE FINISHED");
            services.setStatus(Status.Finished);
            services.save();
            // The status is saved even when the screen is not opened, so an older ride that
            // finishes late is still recorded.
            if (lastService != null && lastService.getServerId().equals(services.getServerId())) {
                context.startActivity(new Intent(context, ActivityDriverDisplay.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("sid", serviceId)
                        .putExtra("ir.randoapp.passenger.servicefinished", true));
            }
        } else {
            G.logDebug("status of service already is FINISHED");
        }
    }

    public static synchronized void handleOnNoDriverAvailable(Context context, String serviceId) {
        TblServices services = findByServerId(serviceId);
        if (services == null) {
            UnExpectedBehaviourException exception = new UnExpectedBehaviourException();
            exception.setExtraInfo("handleOnNoDriverAvailable: this user didn't has a service with ID=" + serviceId);
            Crashlytics.logException(exception);
            return;
        }
        // No-driver is accepted only before a driver is assigned; after DriverAssigned such an
        // event is logged and dropped.
        if (services.status == Status.CreatedAtServer) {
            services.setStatus(Status.NoDriverAvailable);
            services.save();
            // REORDER_TO_FRONT brings a running ActivityDriverDisplay forward instead of stacking
            // a second copy on top of it.
            context.startActivity(new Intent(context, ActivityDriverDisplay.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("sid", serviceId)
                    .putExtra("ir.randoapp.passenger.nodriveravailable", true));
        } else {
            G.logDebug("status of service is NOT CreatedAtServer, it is: " + services.getStatus());
        }
    }

    public static synchronized void handleOnCancelledByDriver(Context context, String serviceId) {
        TblServices services = findByServerId(serviceId);
        if (services == null) {
            UnExpectedBehaviourException exception = new UnExpectedBehaviourException();
            exception.setExtraInfo("handleOnCancelledByDriver: this user didn't has a service with ID=" + serviceId);
            Crashlytics.logException(exception);
            return;
        }
        // A driver may cancel both before and after assignment, so two source states are accepted
        // here.
        if (services.status == Status.CreatedAtServer || services.status == Status.DriverAssigned) {
            services.setStatus(Status.CancelledByDriver);
            services.save();
            context.startActivity(new Intent(context, ActivityDriverDisplay.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("sid", serviceId)
                    .putExtra("ir.randoapp.passenger.servicecancelledbydriver", true));
        } else {
            G.logDebug("status of service is NOT CreatedAtServer|DriverAssigned, it is: " + services.getStatus());
        }
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public TblSavedLocations getOrigin() {
        return origin;
    }

    public void setOrigin(TblSavedLocations origin) {
        this.origin = origin;
    }

    public TblSavedLocations getDestination() {
        return destination;
    }

    public void setDestination(TblSavedLocations destination) {
        this.destination = destination;
    }

    public void setActivation(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getDriverLatLng() {
        return driverLatLng;
    }

    public void setDriverLatLng(String driverLatLng) {
        this.driverLatLng = driverLatLng;
    }

    public TblPassenger getPassenger() {
        return customer;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPriceWithDiscount() {
        return priceWithDiscount;
    }

    public void setPriceWithDiscount(int priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
    }

    /**
     * The handlers move a ride from CreatedAtServer to DriverAssigned, NoDriverAvailable,
     * CancelledByDriver or Finished; the other values are set by callers of setStatus.
     */
    public enum Status {
        Initial,
        CreatedAtServer,
        DriverAssigned,
        NoDriverAvailable,
        HasDriverInfo,
        Finished,
        Cancelled,
        CancelledByDriver
    }
}
