/*
 * Checks user-entered form values; each method returns null when the value is acceptable and a
 * Persian error message otherwise, and the name and confirmation-code checks go through
 * validateLength.
 */
package taxi.shiraz.passenger;

import android.util.Patterns;

import java.util.regex.Pattern;

public class Validators {

    public static String validateName(String name) {
        return validateLength("نام", name, 3,30);
    }

    public static String validateEmail(String email) {
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return "ایمیل شما معتبر نمی باشد";
        }

        return null;
    }

    public static String validatePhone(String phone) {
        if (phone.isEmpty()) {
            return "شماره تلفن شما معتبر نمی باشد";
        }
        else if (phone.length() != 11) {
            return "شماره تلفن شما باید ۱۱ رقمی باشد";
        }

        return null;
    }

    public static String validateConfirmationCode(String code) {
        return validateLength("کد تاییدیه", code, 5, 5);
    }

    public static String validateDate(String date) {

        // Only the shape is tested: one to four digits, then two groups of one or two digits,
        // separated by slashes, e.g. 1402/7/15.
        Pattern pattern = Pattern.compile("[0-9]{1,4}\\/[0-9]{1,2}\\/[0-9]{1,2}");
        if(!pattern.matcher(date).matches()) {
            return "فرمت تاریخ نادرست است";
        }

        return null;
    }

    public static String validateGender(String gender) {
        if (!gender.equals("مرد") && !gender.equals("زن")) {
            return "جنسیت نادرست است";
        }

        return null;
    }

    @SuppressWarnings("SameParameterValue")
    public static String validateLength(String label, String input, int min, int max) {
        // When min equals max, an exact-length message is used instead: a 4-character confirmation
        // code fails here, since 5 is required.
        if (min == max && input.length() != min) {
            return "طول " + label + " باید برابر " + min + " باشد";
        }

        if (input.isEmpty() || input.length() < min || input.length() > max) {
            return "طول " + label + " باید بین " + min + " و " + max + " باشد";
        }

        return null;
    }
}
