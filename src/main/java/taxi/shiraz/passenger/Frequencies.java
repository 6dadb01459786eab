/*
 * Fills the table once when the class loads; each step multiplies by the twelfth root of 2, so
 * index 12 is 440 Hz and index 7 is about 329.6 Hz.
 */
package taxi.shiraz.passenger;

/**
 * The tones ActivityTest plays, low to high: the equal-tempered semitones from A3 (220 Hz) to
 * A5 (880 Hz).
 */
public class Frequencies {
    public static final double[] values = new double[25];

    static {
        for (int i = 0; i < values.length; i++) {
            values[i] = 220.0 * Math.pow(2, i / 12.0);
        }
    }
}
