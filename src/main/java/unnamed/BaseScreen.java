package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A screen of the application: it shows its view and returns to its callback.
 */
public abstract class BaseScreen implements Callback, ScreenListener {

    public final AppHost host;
    /** The screen to return to. */
    public Callback callback;
    /** The view this screen shows. */
    public Displayable current;
    public Command defaultCommand;
    public int selectedIndex;
    public Command itemCommand;

    public BaseScreen(AppHost host, Callback callback) {
        this.host = host;
        this.callback = callback;
    }

    /** Builds or updates the view before it is shown. */
    public void onShow() {
    }

    public void show() {
        onShow();
        host.currentScreen = this;
        App.display.show(current);
    }

    /** Shows the callback, or hands back to the host when there is none. */
    public void goBack() {
        if (callback != null) {
            callback.show();
        } else {
            host.goBack();
        }
    }

    public Displayable getView() {
        return current;
    }

    /** The event that shows this screen when posted to App.eventQueue. */
    public Object getShowEvent() {
        return this;
    }

    public void onEntryEvent(String text, int index, int type, boolean prompted) {
    }

    public void onCommand(Command command, Item item, ChatScreen screen) {
    }

    public Command[] getCommands(Item item, ChatScreen screen) {
        return null;
    }

    public void onItemChanged(Item item) {
    }
}
