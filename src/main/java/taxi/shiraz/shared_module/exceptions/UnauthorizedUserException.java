package taxi.shiraz.shared_module.exceptions;

import java.util.Locale;

/**
 * should be bared when a user without correct access tries to execute a task that requires that access
 */
public class UnauthorizedUserException extends UnExpectedBehaviourException {

    String token;
    String userId;
    String userType;
    String description;

    public UnauthorizedUserException(String token, String userId, String userType, String description) {
        // Nulls become empty strings, so the extra info never shows "null" for these values.
        this.token = token == null ? "" : token;
        this.userId = userId == null ? "" : userId;
        this.userType = userType == null ? "" : userType;
        this.description = description == null ? "" : description;

        // These values become the extra info and so appear in getMessage.
        setExtraInfo(String.format(Locale.ENGLISH, "token:%s userId:%s userType:%s description:%s", this.token, this.userId, this.userType, this.description));
    }
}
