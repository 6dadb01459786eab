/*
 * Pairs an AvatarType, whose only value is AvatarImage, with an Android Uri. The constructor sets
 * both, and nothing in the class changes them afterwards.
 */
package taxi.shiraz.passenger.avatar;

import android.net.Uri;

public class AvatarPicture {

    public enum AvatarType {
        AvatarImage
    }

    private AvatarType type;
    private Uri uri;

    public AvatarPicture(AvatarType type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public AvatarType getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }
}
