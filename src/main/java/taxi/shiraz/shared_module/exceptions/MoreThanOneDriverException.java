package taxi.shiraz.shared_module.exceptions;

/**
 * should be beared when a trip has more than one driver
 */
public class MoreThanOneDriverException extends UnExpectedBehaviourException {
    /**
     * Reported in the message; 0 unless assigned.
     */
    int driverCount;

    @Override
    public String getMessage() {
        return "MoreThanOneDriverException: number of drivers: " + driverCount + "\n" + super.getMessage();
    }
}
