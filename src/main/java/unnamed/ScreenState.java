package unnamed;

/**
 * Screen state of the current network.
 */
public final class ScreenState {

    public static void reset() {
        ChatScreen.loginSkipped = false;
    }
}
