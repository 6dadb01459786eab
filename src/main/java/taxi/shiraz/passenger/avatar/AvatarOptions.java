/*
 * Holds a single public enabled flag and has no logic of its own.
 */
package taxi.shiraz.passenger.avatar;

public class AvatarOptions {

    public boolean enabled;

}
