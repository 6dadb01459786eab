package taxi.shiraz.passenger;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Host part (registered for every run in robolectric.properties): the device's image decoder reads
 * an opened file, as ImageView.setImageURI asks for a file:// address. Robolectric 4.18.1's decoder
 * has no form of this call for SDK 31 and later and answers null.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {

    /**
     * Wraps fd in a FileInputStream and decodes through the stream variant; the length and
     * preferAnimation arguments are not used.
     */
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
    }
}
