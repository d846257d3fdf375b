package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Shows views, runs posted events on the UI thread and opens screens from navigation args: an
 * Object[] whose element 0 says what to open.
 */
public final class App implements Callback, ScreenListener {

    public static final App display = new App();
    public static final App eventQueue = display;

    static final Integer MENU = new Integer(1), CHAT = new Integer(3), LINKS = new Integer(4), RETURN = new Integer(5), ABOUT = new Integer(12);
    /** Prompt type of the menu list. */
    static final int MENU_TYPE = 119;

    /** Where the About screen and the chat view go back to. */
    private Object[] returnArgs;
    private Object[] menuArgs;

    public void show(Displayable view) {
        Storage.activeView = (ChatScreen) view;
        Display.getDisplay(AppHost.instance).setCurrent(((ChatScreen) view).canvas);
    }

    /** Shows a posted screen, or opens posted args, on the UI thread. */
    public void post(final Object event) {
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                if (event instanceof Callback) {
                    ((Callback) event).show();
                } else if (event != null) {
                    open((Object[]) event);
                }
            }
        });
    }

    public static Object[] createMenu(boolean withAbout) {
        return new Object[] { MENU, withAbout ? Boolean.TRUE : Boolean.FALSE };
    }

    /** The menu args open the menu screen. */
    public static Object[] createMenuScreen(Object[] menu) {
        return menu;
    }

    public static Object[] createScreen(short screen, Object[] menu) {
        return new Object[] { new Integer(screen), menu };
    }

    public static Object[] createReturnArgs(Callback screen) {
        return new Object[] { RETURN, screen };
    }

    /** The chat view of a stored conversation: wrapped lines, compact layout, with a header. */
    public static Object[] createChatArgs(String key, String name, boolean wrap, boolean compact, boolean header, Object[] back) {
        return new Object[] { CHAT, key, name, wrap ? Boolean.TRUE : Boolean.FALSE, compact ? Boolean.TRUE : Boolean.FALSE, header ? Boolean.TRUE : Boolean.FALSE, back };
    }

    public static Object createAlertEvent(PromptScreen prompt) {
        return prompt;
    }

    /**
     * Shows the progress form, starts a session and queues its Login.
     */
    public static Displayable buildLoginScreen(short type, String user, String password, String network, boolean remember, Object[] groups, Object[] menu, Object[] contacts) {
        ClientSession session = new ClientSession(AppHost.instance, AppHost.instance.screen, groups, menu, contacts);
        return session.login(type, user, password, network);
    }

    /** The groups of the signed-in session. */
    public static Object[] getGroups() {
        return AppHost.instance.session == null ? new Object[0] : AppHost.instance.session.groups;
    }

    /** The contacts of the signed-in session, each {id, group}. */
    public static Object[] getContacts() {
        return AppHost.instance.session == null ? new Object[0] : AppHost.instance.session.contacts;
    }

    void open(Object[] args) {
        Object type = args[0];
        if (MENU.equals(type)) {
            menuArgs = args;
            boolean withAbout = ((Boolean) args[1]).booleanValue();
            String[] entries = { Resources.getString(1073), Resources.getString(1048), Resources.getString(1088) };
            if (!withAbout) {
                entries = new String[] { entries[0], entries[1] };
            }
            PromptScreen menu = new PromptScreen(AppHost.instance, this);
            menu.initChoices(Resources.getString(78), entries, null, 0, false, MENU_TYPE, false, (short) -1, false);
            menu.show();
        } else if (LINKS.equals(type)) {
            new LinkListScreen(args).show();
        } else if (RETURN.equals(type)) {
            ((Callback) args[1]).show();
        } else if (ABOUT.equals(type)) {
            returnArgs = (Object[]) args[1];
            show(PromptScreen.buildFormNoGap(Resources.getString(1088), StringUtil.getAppProperty("MIDlet-Version", "1.0"), ChatScreen.backCmd, this));
        } else if (CHAT.equals(type)) {
            ChatScreen view = new ChatScreen(this);
            view.header.setText((String) args[2]);
            view.setHeaderVisible(((Boolean) args[5]).booleanValue());
            String[] lines = LinkListScreen.linkStore.read((String) args[1]);
            for (int i = 0; i < lines.length; i++) {
                view.appendAll(Config.wrapText(view, lines[i].toCharArray(), ((Boolean) args[4]).booleanValue(), ((Boolean) args[3]).booleanValue(), ChatScreen.textStyle), true);
            }
            view.setBackCommand(ChatScreen.backCmd);
            returnArgs = (Object[]) args[6];
            show(view);
        }
    }

    /** The menu's choice; a cancelled menu returns to the main screen. */
    public void onEntryEvent(String text, int index, int type, boolean prompted) {
        if (type != MENU_TYPE) {
            return;
        }
        if (!prompted) {
            AppHost.instance.screen.show();
        } else if (index == 0) {
            open(new Object[] { LINKS, menuArgs });
        } else if (index == 1) {
            Cache.activeCallback = this;
            PromptScreen list = new PromptScreen(AppHost.instance, this);
            list.initChoices(Resources.getString(1048), Config.getQuickTexts(), null, 0, false, 111, true, (short) -1, true);
            list.show();
        } else {
            open(createScreen((short) 12, menuArgs));
        }
    }

    /** Back from a quick-text list opens the menu again. */
    public void show() {
        open(menuArgs);
    }

    public Displayable getView() {
        return Storage.getActiveView();
    }

    /** Back from the About screen or a chat view. */
    public void onCommand(Command command, Item item, ChatScreen screen) {
        open(returnArgs);
    }

    public Command[] getCommands(Item item, ChatScreen screen) {
        return null;
    }

    public void onItemChanged(Item item) {
    }
}
