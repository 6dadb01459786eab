/*
 * Answers the Geocoder's name search from the fixed PLACES table, so searches give the same
 * results in every run. Each Address gets three fixed region lines followed by the place's own
 * lines, the last of which becomes the feature name. The coordinates are parsed from the table's
 * first two entries.
 */
package taxi.shiraz.passenger;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Host part (registered for every run in robolectric.properties): the device's geocoder, which a
 * device asks of its location service. It finds places by name in a short list of Shiraz places:
 * those whose address lines contain every typed word, at most maxResults, none for an unknown name.
 * Its lines run from the country to the place, as the service writes them in Persian.
 */
@Implements(Geocoder.class)
public class ShirazGeocoder {

    /** latitude, longitude, then the place's own lines */
    static final String[][] PLACES = {
            {"29.6300", "52.5200", "خیابان ملاصدرا"},
            {"29.6254", "52.5583", "خیابان گلستان", "آرامگاه حافظ"},
            {"29.6220", "52.5858", "بلوار بوستان", "آرامگاه سعدی"},
            {"29.6360", "52.5250", "خیابان ارم", "باغ ارم"},
            {"29.6177", "52.5440", "خیابان زند", "ارگ کریمخان"},
            {"29.6303", "52.5628", "بلوار حافظ", "دروازه قرآن"},
            {"29.6090", "52.5430", "خیابان احمدی", "حرم شاهچراغ"},
            {"29.5392", "52.5898", "بلوار فرودگاه", "فرودگاه شیراز"},
    };

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws InterruptedException {
        List<Address> found = new ArrayList<>();
        // A blank name splits into a single empty word, which the check below keeps from matching.
        String[] words = name.trim().split("\\s+");
        for (String[] place : PLACES) {
            // A new list for each place, starting with the region lines, so the region words match
            // as well.
            List<String> lines = new ArrayList<>(Arrays.asList("ایران", "استان فارس", "شیراز"));
            lines.addAll(Arrays.asList(place).subList(2, place.length));
            // Starts as false for a blank name, since every text contains the empty string.
            boolean all = !name.trim().isEmpty();
            // Words are matched as substrings of all the lines joined by spaces, so a word also
            // matches part of a longer word.
            for (String word : words) all &= String.join(" ", lines).contains(word);
            // continue rather than break: once maxResults places have been found, the rest are
            // skipped, and a maxResults of 0 returns an empty list.
            if (!all || found.size() == maxResults) continue;
            Address address = new Address(new Locale("fa"));
            for (int i = 0; i < lines.size(); i++) address.setAddressLine(i, lines.get(i));
            // The place's last line becomes the feature name, as with a single-line place.
            address.setFeatureName(place[place.length - 1]);
            address.setLocality("شیراز");
            address.setLatitude(Double.parseDouble(place[0]));
            address.setLongitude(Double.parseDouble(place[1]));
            found.add(address);
        }
        return found;
    }
}
