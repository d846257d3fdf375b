/*
 * Drives one session from login to sign-out by queuing named requests on the TransportEngine.
 * login shows a progress prompt and queues Login; every answer comes back through
 * receiveServerMessage, which moves it to the UI thread, where handle dispatches on the request
 * name. A successful Login stores the session id, builds the contacts and groups, makes this the
 * host's main screen and starts a timer that calls state.pump every pollInterval. Sent texts and
 * incoming Poll messages are appended to a per-contact log in LinkListScreen.linkStore, and each
 * incoming one opens that conversation's chat view. The contacts list's commands lead to
 * composing, calling, details and linking, and signOut undoes what signedIn set.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The signed-in session: it queues its requests on the TransportEngine, handles the answers,
 * shows the contacts by group, and logs each conversation in LinkListScreen.linkStore.
 */
public final class ClientSession extends BaseScreen {

    /** How often a signed-in session polls for messages. */
    static int pollInterval = 3000;

    /**
     * Set by signedIn and cleared by signOut; isActive reads it.
     */
    private static ClientSession active;

    /**
     * Encodes the user-supplied values placed in Login and Send request fields.
     */
    public final RequestEncoder encoder = new RequestEncoder();
    public final AppState state = new AppState();
    /** Group names, in the order the gateway lists them. */
    public Object[] groups;
    /** Each {id, group}. */
    public Object[] contacts;
    /**
     * The menu args that the menu command hands to App to open.
     */
    private final Object[] menu;
    /**
     * Null until Login succeeds and again after signOut; onEntryEvent relies on this to tell the
     * progress form's Cancel apart.
     */
    private String sessionId;
    /**
     * Set when the progress form is cancelled, so a Login answer arriving later neither signs in
     * nor alerts.
     */
    private boolean cancelled;
    /**
     * Keeps at most one Poll queued; cleared when a Poll answer arrives, whatever its result.
     */
    private boolean polling;
    /**
     * Holds the recipient while the compose prompt is open, then the composed text, which send
     * reads.
     */
    private String text;
    /**
     * The phone book whose number choice is open; its presence routes the next onEntryEvent to
     * calling.
     */
    private PhoneBookLinkScreen pendingCall;
    /**
     * Maps each contact to its store key, so all of a contact's lines go under one key during the
     * session.
     */
    private final Hashtable logKeys = new Hashtable();
    private Timer poller;
    /**
     * Made afresh by each onShow and compared by identity in onCommand.
     */
    Command sendCommand;
    Command linkCommand;
    Command callCommand;
    Command detailsCommand;
    Command menuCommand;
    Command signOutCommand;

    /** callback is the login form, shown again when sign-in fails or the session ends. */
    public ClientSession(AppHost host, Callback callback, Object[] groups, Object[] menu, Object[] contacts) {
        super(host, callback);
        this.groups = groups;
        this.menu = menu;
        this.contacts = contacts;
    }

    /** True while a session is signed in. */
    public static boolean isActive() {
        return active != null;
    }

    /** No work of this session is queued. */
    public boolean isIdle() {
        return TransportEngine.getInstance(this).getMyElements(this, new Vector()) == 0;
    }

    private void queue(String[] payload) {
        // The request name in payload[0] is also the request object that comes back in
        // receiveServerMessage, which is how handle tells the answers apart.
        TransactionWork work = new TransactionWork(this, payload, payload[0]);
        work.url = Config.getString((short) 103);
        work.connMode = 0;
        TransportEngine.getInstance(this).addWork(work, true);
    }

    /** Shows the progress form and queues the Login. */
    Displayable login(int type, String user, String password, String network) {
        // The prompt reports to this session, so its Cancel arrives in onEntryEvent while
        // sessionId is still null.
        PromptScreen progress = new PromptScreen(host, this);
        progress.initSimple(Resources.getString(1031), user, ChatScreen.cancelCmd, type, false);
        host.currentScreen = progress;
        // User and password are encoded; the network value is sent as given.
        queue(new String[] { "Login", "user=" + encoder.encode(user), "password=" + encoder.encode(password), "network=" + network });
        return progress.getView();
    }

    /** Sends the composed text to user. */
    public void send(String user) {
        queue(new String[] { "Send", "session=" + sessionId, "to=" + encoder.encode(user), "text=" + encoder.encode(text) });
        // Logged as the user's own line, style 1, under configuration string 101.
        log(user, (short) 1, Config.getString((short) 101), text);
    }

    /** Polls for messages unless a poll is under way. */
    public void process() {
        if (sessionId != null && !polling) {
            polling = true;
            queue(new String[] { "Poll", "session=" + sessionId });
        }
    }

    /** Called by the TransportEngine; the answer is handled on the UI thread. */
    public void receiveServerMessage(final int code, String text, final ResponseParser response, final Object request) {
        // Hands over to the UI thread, so answers are handled in turn with key presses and
        // commands.
        Display.getDisplay(host).callSerially(new Runnable() {
            public void run() {
                handle(code, response, (String) request);
            }
        });
    }

    private void handle(int code, ResponseParser response, String request) {
        // A nonzero transport code becomes the result text; otherwise the response's result field,
        // or empty with no response. Example: code 404 gives "404", which takes the failure path.
        String result = code != 0 ? String.valueOf(code) : response == null ? "" : response.get("result");
        // Cleared before the result is checked, so a failed poll does not block later ones.
        if ("Poll".equals(request)) {
            polling = false;
        }
        if (!"200".equals(result)) {
            Log.info(request + " failed: " + result);
            // A failed Login alerts and returns to the login form, a failed Send to the current
            // screen; other failures are only logged.
            if ("Login".equals(request) && !cancelled) {
                PromptScreen.showAlertWith(null, result, AlertType.ERROR, 3000, callback);
            } else if ("Send".equals(request)) {
                PromptScreen.showAlertWith(null, result, AlertType.ERROR, 3000, host.currentScreen);
            }
        } else if ("Login".equals(request) && !cancelled) {
            signedIn(response);
        } else if ("Poll".equals(request) && sessionId != null) {
            String[] messages = response.getAll("message");
            for (int i = 0; i < messages.length; i++) {
                // Each message is "sender;text", split at the first ';': "u1;hi;there" gives
                // sender "u1" and text "hi;there".
                int sep = messages[i].indexOf(';');
                String from = messages[i].substring(0, sep);
                String key = log(from, (short) 2, from, messages[i].substring(sep + 1));
                Config.notifyCurrentNetwork();
                // Each message opens its conversation in turn, so the last one's chat view stays
                // shown; its Back returns to this contacts screen.
                host.showScreen(App.createChatArgs(key, from, true, false, true, App.createReturnArgs(this)));
            }
        }
    }

    private void signedIn(ResponseParser response) {
        sessionId = response.get("session");
        // Each contact entry is split into parts, with parts[0] the id and parts[1] the group.
        String[] entries = response.getAll("contact");
        Vector groupNames = new Vector();
        contacts = new Object[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = StringUtil.split(entries[i]);
            contacts[i] = parts;
            // Groups keep the order in which they first appear: contacts in groups G1, G2, G1 give
            // groups {G1, G2}.
            if (!groupNames.contains(parts[1])) {
                groupNames.addElement(parts[1]);
            }
        }
        groups = new Object[groupNames.size()];
        groupNames.copyInto(groups);
        active = this;
        host.session = this;
        // From here, host.goBack and showMainScreen show the contacts instead of the login form.
        host.screen = this;
        state.connection = this;
        poller = new Timer();
        // The first tick comes after one interval and then one every pollInterval ms; each tick
        // hands over to the UI thread before calling state.pump.
        poller.schedule(new TimerTask() {
            public void run() {
                Display.getDisplay(host).callSerially(new Runnable() {
                    public void run() {
                        state.pump();
                    }
                });
            }
        }, pollInterval, pollInterval);
        show();
    }

    /** Appends a line to the conversation with contact; returns its store key. */
    private String log(String contact, short style, String from, String message) {
        String key = (String) logKeys.get(contact);
        if (key == null) {
            // The key is configuration string 106, an underscore and a file name made from the
            // contact, cached in logKeys.
            key = Config.getString((short) 106) + "_" + Config.makeLogFileName(contact);
            logKeys.put(contact, key);
        }
        StringBuffer line = new StringBuffer();
        // The line starts with a colour glyph for its style (1 for own lines, 2 for incoming
        // ones), then "from: message".
        StringUtil.appendGlyph(line, StringUtil.COLOR_GLYPH, style);
        line.append(from).append(": ").append(StringUtil.formatChars(message.toCharArray(), false));
        LinkListScreen.linkStore.append(key, line.toString());
        // Committed after every line, so each line is written to the store at once.
        LinkListScreen.linkStore.commit();
        return key;
    }

    /** The contacts screen: each group's name, then its contacts. */
    public void onShow() {
        // Rebuilt on each show, so new Command objects are made each time; the four item commands
        // are only created here and reach the soft keys through getCommands when an item has the
        // focus.
        ChatScreen list = new ChatScreen(this);
        list.header.setText(Config.getString((short) 101));
        sendCommand = list.createCommand("Send");
        linkCommand = list.createCommand(91);
        callCommand = list.createCommand("Call");
        detailsCommand = list.createCommand("Details");
        for (int g = 0; g < groups.length; g++) {
            list.append(FormField.createLabel(list, (String) groups[g]));
            for (int c = 0; c < contacts.length; c++) {
                String[] contact = (String[]) contacts[c];
                if (contact[1].equals(groups[g])) {
                    list.append(FormField.createEntry(list, contact[0]));
                }
            }
        }
        menuCommand = list.addCommand(list.createCommand(78));
        signOutCommand = list.addCommand(list.createCommand("Sign out"));
        current = list;
    }

    public Command[] getCommands(Item item, ChatScreen screen) {
        return new Command[] { sendCommand, linkCommand, callCommand, detailsCommand };
    }

    public void onCommand(Command command, Item item, ChatScreen screen) {
        // The focused field's text is the contact; without one, the commands that need a contact
        // stop below.
        String contact = item instanceof FormField ? ((FormField) item).getText() : null;
        if (command == menuCommand) {
            host.showScreen(App.createMenuScreen(menu));
        } else if (command == signOutCommand) {
            signOut();
        } else if (command == ChatScreen.backCmd) {
            show();
        } else if (contact == null) {
            return;
        } else if (command == linkCommand) {
            new PhoneBookLinkScreen(host, this, contact).show();
        } else if (command == callCommand) {
            call(contact);
        } else if (command == detailsCommand) {
            String[][] details = new PhoneBookLinkScreen(host, this, contact).getDetails(contact);
            StringBuffer body = new StringBuffer(contact);
            for (int i = 0; i < details.length; i++) {
                body.append('\n').append(details[i][0]).append(' ').append(details[i][1]);
            }
            App.display.show(PromptScreen.buildFormNoGap(Resources.getString(56), body.toString(), ChatScreen.backCmd, this));
        } else if (command == sendCommand || command == ChatScreen.selectCmd) {
            // The recipient is kept in text until the prompt answers; the prompt gets the
            // conversation's last logged line, or the contact when there is none.
            this.text = contact;
            String[] lines = LinkListScreen.linkStore.read((String) logKeys.get(contact));
            PromptScreen compose = new PromptScreen(host, this);
            compose.initTextPromptFull(contact, null, "", null, 0, 500, false, null, 1, true, true, null, lines.length > 0 ? lines[lines.length - 1] : contact);
            compose.show();
        }
    }

    /** One number is called at once; with several, the person picks one. */
    private void call(String contact) {
        PhoneBookLinkScreen phoneBook = new PhoneBookLinkScreen(host, this, contact);
        // callUser returning true means the call was handled; otherwise the details rows after the
        // first hold the numbers, so three rows offer two numbers to choose from.
        if (!phoneBook.callUser()) {
            String[][] details = phoneBook.getDetails(contact);
            String[] numbers = new String[details.length - 1];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = details[i + 1][1];
            }
            pendingCall = phoneBook;
            PromptScreen choice = new PromptScreen(host, this);
            choice.initChoices(contact, numbers, null, 0, false, 1, false, (short) -1, false);
            choice.show();
        }
    }

    /**
     * The composed text (its prompt was opened with the recipient as text), or the number picked
     * to call.
     */
    public void onEntryEvent(String value, int index, int type, boolean prompted) {
        // Checked in this order: no session means the progress form's Cancel, then an open number
        // choice, then the compose prompt.
        if (sessionId == null) {
            // the progress form's Cancel
            cancelled = true;
            callback.show();
        } else if (pendingCall != null) {
            PhoneBookLinkScreen phoneBook = pendingCall;
            pendingCall = null;
            if (prompted) {
                // A number is called only when one was picked; the contacts list is shown again
                // either way.
                phoneBook.callNumber(value);
            }
            show();
        } else if (prompted && value != null) {
            // Swaps the recipient out of text and the composed text in, which send then reads.
            String to = this.text;
            this.text = value;
            state.sendMessage(to);
        }
    }

    /** Sends Logout, drops the session and shows the login form. */
    public void signOut() {
        // Logout is queued with the session id before the id is cleared; the host's main screen
        // goes back to the login form.
        queue(new String[] { "Logout", "session=" + sessionId });
        poller.cancel();
        sessionId = null;
        active = null;
        host.session = null;
        host.screen = callback;
        state.reset();
        callback.show();
    }
}
