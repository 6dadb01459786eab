package taxi.shiraz.shared_module.exceptions;

import com.crashlytics.android.Crashlytics;

/**
 * this class supports setting extra information for an unexpected behaviour.
 */
public class UnExpectedBehaviourException extends Throwable {
    private String extraInfo;

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** Reports this exception, with the message as its extra information. */
    public void report(String message) {
        setExtraInfo(message);
        Crashlytics.logException(this);
    }

    @Override
    public String getMessage() {
        // A null detail message is appended as the text "null".
        return (extraInfo == null ? "" : "EXTRA INFO: " + extraInfo) + "\n" + super.getMessage();
    }
}
