/*
 * Parses a geo URI of the form geo:lat,lng into two coordinates and carries favorite, valid and
 * used flags alongside it, and it can be sent through a Parcel. The constructor sets valid only
 * when the pattern matches and both numbers parse; otherwise the coordinates keep their default of
 * 0.
 */
package preferences;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationShortcutInfo implements Parcelable {
    String uri;
    double latitude;
    double longitude;
    boolean favorite;
    /**
     * False by default; only a successful parse in the constructor sets it true, so a non-matching
     * URI leaves it false without any exception.
     */
    boolean valid;
    boolean used;

    public LocationShortcutInfo(String geoUri) {
        uri = geoUri;
        // Only digits and dots are accepted, so "geo:1.5,2.25?z=10" gives latitude 1.5 and
        // longitude 2.25, while "geo:-1.5,2" does not match. find() searches anywhere in the
        // string, so text before "geo:" is allowed.
        Pattern pattern = Pattern.compile("geo:([0-9.]+),([0-9.]+).*");
        Matcher matcher = pattern.matcher(geoUri);
        if (matcher.find()) {
            try {
                String latitudeStr = matcher.group(1);
                String longitudeStr = matcher.group(2);
                latitude = Double.parseDouble(latitudeStr);
                longitude = Double.parseDouble(longitudeStr);
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
        }
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean isFavorite) {
        favorite = isFavorite;
    }
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    public boolean getValid() {
        return valid;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.valid?(byte)1:(byte)0);
    }

    /**
     * Reads in the order writeToParcel writes: uri, latitude, longitude, then favorite and valid
     * as one byte each, where nonzero means true.
     */
    protected LocationShortcutInfo(Parcel in) {
        this.uri = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.favorite = in.readByte() != 0;
        this.valid = in.readByte()!=0;
    }

    public static final Parcelable.Creator<LocationShortcutInfo> CREATOR = new Parcelable.Creator<LocationShortcutInfo>() {
        @Override
        public LocationShortcutInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public LocationShortcutInfo[] newArray(int i) {
            return createArray(i);
        }

        public LocationShortcutInfo readFromParcel(Parcel in) {
            return new LocationShortcutInfo(in);
        }

        public LocationShortcutInfo[] createArray(int size) {
            return new LocationShortcutInfo[size];
        }
    };
}
