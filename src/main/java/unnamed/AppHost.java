package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the stores, loads the configuration and shows the login form.
 */
public final class AppHost extends MIDlet {

    public static AppHost instance;
    /** 7 when the person quits; goBack then ends the MIDlet. */
    public static int exitCode;

    /** The main screen: the login form, or the contacts while signed in. */
    public Callback screen;
    public Callback currentScreen;
    public ClientSession session;

    protected void startApp() {
        if (instance == this) {
            return;
        }
        instance = this;
        LinkListScreen.linkStore = new LinkStore("LOGS", -1, -1, false, true);
        Config.handleAction(1);
        Config.handleAction(2);
        screen = new LoginScreen(this, null);
        screen.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (session != null) {
            TransportEngine.getInstance(session).stop(true);
        }
        Config.saveConfig();
    }

    /** The MSN domains of text 59, to pick one with OK. */
    public static ChatScreen createServerScreen(ScreenListener listener) {
        ChatScreen chooser = new ChatScreen(listener);
        FormField domains = FormField.createChoice(chooser, null, 1, StringUtil.split(Resources.getString(59)), null);
        domains.setSelected(Math.max(0, Config.getInt((short) 123)), true);
        chooser.append(domains);
        chooser.addCommand(ChatScreen.okCmd);
        return chooser;
    }

    public void showMainScreen(String message, int reason) {
        screen.show();
    }

    public void showScreen(Object[] args) {
        App.display.open(args);
    }

    /** Ends the MIDlet after Quit; otherwise shows the main screen again. */
    public void goBack() {
        if (exitCode == 7) {
            destroyApp(true);
            notifyDestroyed();
        } else {
            screen.show();
        }
    }
}
