package unnamed;

/**
 * The view on the display and the size of the screen.
 */
public final class Storage {

    static ChatScreen activeView;

    public static Displayable getActiveView() {
        return activeView;
    }

    public static int getWidth() {
        return ChatScreen.canvasWidth();
    }

    public static int getHeight() {
        return ChatScreen.canvasHeight();
    }

    public static void clear() {
        activeView = null;
    }
}
