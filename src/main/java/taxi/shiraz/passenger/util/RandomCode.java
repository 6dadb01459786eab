/*
 * Builds a string of `number` characters, each picked from 26 uppercase letters and 10 digits; 0
 * gives "".
 */
package taxi.shiraz.passenger.util;

public class RandomCode {
    public static String randomAlphanumeric(int number) {
        StringBuilder builder = new StringBuilder();
        String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (number-- != 0) {
            // Math.random() is in [0, 1), so the index is 0 to 35. For example, 0.5 gives 18,
            // which picks 'S'.
            int character = (int)(Math.random() * candidateChars.length());
            builder.append(candidateChars.charAt(character));
        }
        return builder.toString();
    }
}
