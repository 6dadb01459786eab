/*
 * Turns exceptions handed to a BackgroundTask error handler into Crashlytics reports; callers
 * share one lazily created instance and register it on their tasks, as RatingDialog does.
 */
package taxi.shiraz.passenger;

import com.crashlytics.android.Crashlytics;

import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.exceptions.ApplicationStateException;

public class CrashReporter implements BackgroundTask.ExceptionHandler {

    private static CrashReporter instance;
    private String errorContext;

    @Override
    public void onError(Exception e) {
        // Only the stack trace of e is copied, so its type and message are not carried into the
        // logged ApplicationStateException.
        ApplicationStateException appException =  new ApplicationStateException();
        appException.setExtraInfo(("Asynctask exception occurred. " + (errorContext != null ? errorContext: "")));
        appException.setStackTrace(e.getStackTrace());
        Crashlytics.logException(appException);
    }

    public static final CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }
}
