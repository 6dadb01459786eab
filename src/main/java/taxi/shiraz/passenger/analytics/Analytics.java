/*
 * Reports app events to Crashlytics Answers through static methods, one per user action, so
 * callers need no instance or setup object. Each method builds one event and hands it to the
 * Answers singleton. Where a method takes a flag, it attaches a Success attribute as the text Yes
 * or No. Sign-up and login use the library's dedicated event types with method Mobile. Every other
 * action is a named custom event, and some of these add an ErrorReason attribute taken from the
 * caller's code.
 */
package taxi.shiraz.passenger.analytics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

public class Analytics {
	public static void trackInit(boolean success) {
		// Both sides of this comparison are the same literal, so the condition is always true and
		// the event is always sent; every method below uses the same guard.
		if ("product".equals("product")) {

			CustomEvent customEvent = new CustomEvent("Init")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);

		}
	}

	public static void logSignUp(boolean success, boolean isRepeat) {
		if ("product".equals("product")) {
			// The Repeated attribute records whether this sign-up is a retry; success goes through
			// putSuccess as a boolean rather than as Yes or No text.
			SignUpEvent signUpEvent = new SignUpEvent()
					.putMethod("Mobile")
					.putCustomAttribute("Repeated", isRepeat ? "Yes" : "No")
					.putSuccess(success);
			Answers.getInstance().logSignUp(signUpEvent);
		}
	}

	public static void logLogin(boolean success) {
		if ("product".equals("product")) {
			LoginEvent loginEvent = new LoginEvent()
					.putMethod("Mobile")
					.putSuccess(success);
			Answers.getInstance().logLogin(loginEvent);
		}
	}

	public static void logVerify(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("Verify")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logUpdateProfile(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("UpdateProfile")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);

		}
	}

	public static void logRequestService(boolean success, String errorCode) {
		if ("product".equals("product")) {
			// The errorCode string is stored as ErrorReason unchanged, on success as well as on
			// failure, so callers choose what to pass when nothing failed.
			CustomEvent customEvent = new CustomEvent("RequestService")
					.putCustomAttribute("Success", success ? "Yes" : "No")
					.putCustomAttribute("ErrorReason", errorCode);
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logCancelBeforeAssigning(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent(
					"CancelService_BeforeDriverAssigning").putCustomAttribute(
					"Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logCancelAssigned(boolean success, String errorCode) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent(
					"CancelService_DriverAssigned")
					.putCustomAttribute("Success", success ? "Yes" : "No")
					.putCustomAttribute("ErrorReason", errorCode);
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logDriverInfo(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("DriverInfo")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logDriverLocation(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("DriverLocation")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	/**
	 * Takes no flag: the event only records that a payment URL was requested, and it carries no
	 * attributes.
	 */
	public static void logGetPaymentUrl() {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("GetPaymentUrl");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logCashPay(boolean success) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("CashPay")
					.putCustomAttribute("Success", success ? "Yes" : "No");
			Answers.getInstance().logCustom(customEvent);
		}
	}

	public static void logCreditPay(boolean success, String errorCode) {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("CreditPay")
					.putCustomAttribute("Success", success ? "Yes" : "No")
					.putCustomAttribute("ErrorReason", errorCode);
			Answers.getInstance().logCustom(customEvent);
		}
	}

	/**
	 * Like logGetPaymentUrl, sends a bare named event with no attributes.
	 */
	public static void logLogOut() {
		if ("product".equals("product")) {
			CustomEvent customEvent = new CustomEvent("LogOut");
			Answers.getInstance().logCustom(customEvent);
		}
	}

}
