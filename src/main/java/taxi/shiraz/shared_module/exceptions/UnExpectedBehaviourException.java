package taxi.shiraz.shared_module.exceptions;

/**
 * this class supports setting extra information for an unexpected behaviour.
 */
public class UnExpectedBehaviourException extends Throwable {
    private String extraInfo;

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public String getMessage() {
        // A null detail message is appended as the text "null".
        return (extraInfo == null ? "" : "EXTRA INFO: " + extraInfo) + "\n" + super.getMessage();
    }
}
