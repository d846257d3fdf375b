package unnamed;

/**
 * Objects kept between screens.
 */
public final class Cache {

    /** Where a rebuilt quick-text list reports. */
    public static Callback activeCallback;

    public static void clear() {
        activeCallback = null;
    }
}
