/*
 * Holds the IranPlate attribute array as a static field, copied from R.styleable when the class is
 * first loaded.
 */
package taxi.shiraz.passenger;

import ir.randoapp.passenger.R;

/**
 * The app's styleable arrays, from the generated R.
 */
public class ResourceIds {
    public static class Styleables {
        /** Read by index: 0 text size, 1 text colour, 2 main text, 3 side text. */
        public static final int[] IranPlate = R.styleable.IranPlate;
    }
}
