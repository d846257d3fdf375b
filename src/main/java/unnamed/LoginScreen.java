/*
 * Builds and runs a login form. buildUi fills a ChatScreen with a user name field, a password
 * field, a login selector and optional check boxes, all seeded from Config; onShow re-syncs the
 * boxes with Config each time the form is shown. onCommand handles every command from this form
 * and from the side screens it opens; most commands first reach storeCredentials, which writes the
 * form back to Config, and the login path ends in performLogin, which hands the credentials to
 * App.buildLoginScreen. onItemChanged keeps the remember and auto-login boxes consistent with each
 * other and watches digits typed on the login item for a hidden code that sets Config.verbose. The
 * static pendingAction records which side screen is open, so that a later ok or exit command is
 * handled as the answer to that screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends BaseScreen {
    private static final int ACTION_SELECT_DOMAIN = 321;
    private static final int ACTION_NONE = 0;
    private static final int ACTION_BACK = 322;
    private static final int ACTION_RECENT_NOTICE = 323;
    /**
     * Static, so the value is shared by every LoginScreen instance. It is set to
     * ACTION_SELECT_DOMAIN when the server screen opens and to ACTION_RECENT_NOTICE when the
     * empty-list notice opens, and is reset to ACTION_NONE on cancel, on ok after a domain choice,
     * and on exit from the notice.
     */
    private static int pendingAction = ACTION_NONE;
    private ChatScreen form;
    private Command loginCommand;
    private Command menuCommand;
    private Command recentCommand;
    private Command settingsCommand;
    private Command aboutCommand;
    private Command quitCommand;
    private FormField userNameField;
    private FormField passwordField;
    private FormField rememberUserBox;
    private FormField serverBox;
    private FormField savePasswordBox;
    /**
     * Set when ticking auto-login forces the remember box on under isMsnNetwork; the next ok
     * command consumes it and shows message 49 once.
     */
    private boolean pendingReload;
    /**
     * User name text last seen by onItemChanged, so that an edit can be told apart from an
     * unchanged field.
     */
    private String lastUserName;
    private FormField loginItem;
    private FormField autoLoginBox;
    /**
     * Filled from the password field by storeCredentials and cleared after performLogin hands it
     * on, or when the exit command quits.
     */
    private String password;
    /**
     * Text first put into the password field by buildUi; the isYahooNetwork login path compares
     * the field with it to see whether the user retyped the password.
     */
    private String maskedPassword;
    /**
     * A run of '*' whose length is Config int 146, built only when Config string 143 is non-empty;
     * otherwise it stays empty.
     */
    private String passwordMask;
    private String secretCode = "";
    private Object lastItem = null;
    /**
     * Flips each time focus enters or leaves loginItem, so digits count toward the hidden code
     * only while the login item is focused.
     */
    private boolean secretToggle = false;
    /**
     * Position in secretCode of the next digit that must be entered.
     */
    private int secretIndex = 0;
    /**
     * True once at least one digit of the current attempt has matched; a wrong digit resets the
     * attempt only while this is set.
     */
    private boolean secretMatched = false;
    /**
     * Static, so the last typed password outlives this screen. buildUi puts it back into the field
     * when flag 145 is set and string 143 is empty, and clears it otherwise.
     */
    public static String savedPassword = "";
    public Command confirmCommand;
    public Command backCommand;
    public Command serverCommand;

    public LoginScreen(AppHost host, Callback parent) {
        super(host, parent);
        // secretCode must be set before buildUi runs, because the login item built there is where
        // the code is entered.
        this.secretCode = "0000";
        Log.log("Creating login sreen ");
        Log.log("Secret code to get MIDlet file name : " + this.secretCode);
        this.buildUi();
    }

    private void buildUi() {
        // Each call makes a new form and new fields; onCommand calls buildUi again after a domain
        // change, which replaces every field reference held here.
        this.form = new ChatScreen(this);
        this.form.setScrollable(false);
        this.form.setHeaderVisible(true);
        this.form.refresh();
        this.loginCommand = this.form.addCommand(this.form.createCommand(1031));
        if (Config.isMsnNetwork()) {
            this.serverCommand = this.form.addCommand(this.form.createCommand(58));
        }
        // The recent command exists only when Config int 171 is 2; otherwise recentCommand stays
        // null.
        if (Config.getInt((short) 171) == 2) {
            this.recentCommand = this.form.addCommand(this.form.createCommand(76));
        } else {
            this.recentCommand = null;
        }
        this.menuCommand = this.form.addCommand(this.form.createCommand(78));
        this.settingsCommand = this.form.createCommand(13);
        this.aboutCommand = this.form.addCommand(this.form.createCommand(1088));
        this.quitCommand = this.form.addCommand(ChatScreen.exitCommand);
        int userNameConstraints = TextField.EMAILADDR;
        // The isAimNetwork mode keeps its user name under key 140; every other mode uses key 101.
        String userName = Config.isAimNetwork() ? Config.getString((short) 140) : Config.getString((short) 101);
        if (Config.isNoNetwork()) {
            Log.log("Setting constraints to NUMERIC");
            userNameConstraints |= TextField.SENSITIVE;
        }
        String[] domains = null;
        int domainIndex = -1;
        if (Config.isMsnNetwork()) {
            int suffixPos;
            // The last entry of the domain list is special. An index below it selects a suffix; an
            // index equal to it shows resource 64 as a fallback instead.
            domains = StringUtil.split(Resources.getString(59));
            domainIndex = Config.getInt((short) 123);
            // strip the selected domain suffix so only the account part is edited
            if (domainIndex > -1 && domainIndex < domains.length - 1 && (suffixPos = userName.indexOf(domains[domainIndex])) != -1) {
                userName = userName.substring(0, suffixPos);
            }
        }
        String passwordText = "";
        this.passwordMask = "";
        // The stored password (key 102) is shown in plain text only when flag 116 is clear and
        // flag 117 is set. Otherwise the field shows a mask, or the static savedPassword.
        boolean keepPlainPassword = !Config.isFlagSet((short) 116) && Config.isFlagSet((short) 117);
        if (keepPlainPassword) {
            passwordText = Config.getString((short) 102);
        } else {
            if (!StringUtil.isEmpty(Config.getString((short) 143))) {
                // Example: with int 146 equal to 5, the loop builds "*****" and uses it both as
                // the field text and as passwordMask.
                for (int i = 0; i < Config.getInt((short) 146); ++i) {
                    passwordText = new StringBuffer().append(passwordText).append("*").toString();
                }
                this.passwordMask = passwordText;
            }
            // When string 143 is non-empty, the field keeps the mask and savedPassword is cleared.
            if (Config.isFlagSet((short) 145) && StringUtil.isEmpty(Config.getString((short) 143))) {
                passwordText = savedPassword;
            } else {
                savedPassword = "";
            }
        }
        this.maskedPassword = passwordText;
        // Maximum user name length: 64 under isMsnNetwork, 32 under isYahooNetwork, and 50
        // otherwise.
        int userNameMaxLength = Config.isMsnNetwork() ? 64 : (Config.isYahooNetwork() ? 32 : 50);
        int passwordConstraints = TextField.PASSWORD;
        // Predictive input is turned off for the password unless flag 141 is set.
        if (!Config.isFlagSet((short) 141)) {
            passwordConstraints |= TextField.NON_PREDICTIVE;
        }
        int passwordMaxLength = Config.getInt((short) 175);
        this.userNameField = FormField.createTextField(this.form, Resources.getString(1024), userName, userNameConstraints, userNameMaxLength, true);
        // Read back from the field rather than taken from userName, so it matches what
        // onItemChanged will compare against.
        this.lastUserName = this.userNameField.getText();
        this.passwordField = FormField.createTextField(this.form, Resources.getString(1070), passwordText, passwordConstraints, passwordMaxLength, true);
        this.loginItem = FormField.createSelector(this.form, this, this.loginCommand, 11, Resources.getString(1031), 1, true);
        this.form.append(this.userNameField);
        if (Config.isMsnNetwork()) {
            // Shows the chosen domain next to the user name; the last list entry uses the resource
            // 64 fallback instead.
            if (domainIndex > -1 && domainIndex < domains.length - 1) {
                this.userNameField.currentValue = domains[domainIndex];
            } else if (domainIndex == domains.length - 1) {
                this.userNameField.fallbackValue = Resources.getString(64);
            }
        }
        if (Config.isNoNetwork()) {
            this.userNameField.setNumeric(true);
        }
        this.form.append(this.passwordField);
        this.form.append(this.loginItem);
        int[] checkLayout = new int[]{4, 3};
        // The server box is added only when all three flags hold; otherwise serverBox stays null
        // and every later use checks for that.
        if (Config.isFlag193() && Config.isFlagSet((short) 163) && Config.isFlag194()) {
            this.serverBox = FormField.createChoice(this.form, null, 2, new String[]{Resources.getString(106)}, checkLayout);
            if (Config.isFlagSet((short) 162)) {
                this.serverBox.setChecked(0, true);
            }
            this.form.append(this.serverBox);
        }
        // The remember box (flag 116 clear) and the save-password box (flag 116 and flag 144 set)
        // are never both created. Whenever the remember box exists, the auto-login box exists too,
        // and updateRememberState depends on that.
        if (!Config.isFlagSet((short) 116)) {
            this.rememberUserBox = FormField.createChoice(this.form, null, 2, new String[]{Resources.getString(30)}, checkLayout);
            if (Config.isFlagSet((short) 117)) {
                this.rememberUserBox.setChecked(0, true);
            }
            this.form.append(this.rememberUserBox);
        } else if (Config.isFlagSet((short) 144)) {
            this.savePasswordBox = FormField.createChoice(this.form, null, 2, new String[]{Resources.getString(101)}, checkLayout);
            if (Config.isFlagSet((short) 145)) {
                this.savePasswordBox.setChecked(0, true);
            }
            this.form.append(this.savePasswordBox);
        }
        if (!Config.isFlagSet((short) 116) || Config.isYahooNetwork()) {
            this.autoLoginBox = FormField.createChoice(this.form, null, 2, new String[]{Resources.getString(1002)}, checkLayout);
            if (Config.isFlagSet((short) 122)) {
                this.autoLoginBox.setChecked(0, true);
            }
            this.form.append(this.autoLoginBox);
        }
        // Focus goes to the first empty field, or to the login item when both fields are filled.
        if (this.userNameField.getText().length() > 0) {
            if (this.passwordField.getText().length() > 0) {
                this.form.setCurrentItem(this.loginItem);
            } else {
                this.form.setCurrentItem(this.passwordField);
            }
        } else {
            this.form.setCurrentItem(this.userNameField);
        }
    }

    public final void onShow() {
        // Makes this form the screen that the inherited field current points to.
        current = this.form;
        String userName = Config.isAimNetwork() ? Config.getString((short) 140) : Config.getString((short) 101);
        // The remember and auto-login boxes are re-synced only when a user name is stored.
        if (!StringUtil.isEmpty(userName)) {
            if (this.rememberUserBox != null) {
                this.rememberUserBox.setChecked(0, Config.isFlagSet((short) 117));
            }
        }
        if (this.savePasswordBox != null) {
            this.savePasswordBox.setChecked(0, Config.isFlagSet((short) 145));
            // An unticked save-password box wipes both the stored password and the password field.
            if (!this.savePasswordBox.isChecked(0)) {
                Config.setString((short) 102, "");
                this.passwordField.setText("");
            }
        }
        if (!StringUtil.isEmpty(userName)) {
            if (this.autoLoginBox != null) {
                this.autoLoginBox.setChecked(0, Config.isFlagSet((short) 122));
            }
        }
        if (this.serverBox != null) {
            this.serverBox.setChecked(0, Config.isFlagSet((short) 162));
        }
    }

    public final void onEntryEvent(String text, int key, int dialogId, boolean confirmed) {
        // Only dialogs tagged ACTION_BACK are handled. Confirming sets int 129 to 2 and replays
        // the login command with no item; declining leaves the screen.
        if (dialogId == ACTION_BACK) {
            if (confirmed) {
                Config.setInt((short) 129, 2);
                this.onCommand(this.loginCommand, null, null);
            } else {
                this.goBack();
            }
        }
    }

    private void showMessage(String message) {
        // The prompt carries ChatScreen.okCmd, which the okCmd branch of onCommand handles.
        ChatScreen dialog = PromptScreen.buildFormNoGap("", message, ChatScreen.okCmd, this);
        App.display.show(dialog);
    }

    private void storeCredentials() {
        // Trimmed and passed through Config.toLowerUser before it is stored.
        String userName = Config.toLowerUser(this.userNameField.getText().trim());
        if (Config.isAimNetwork() || Config.isNoNetwork()) {
            Config.setString((short) 140, userName);
        }
        String normalized = StringUtil.normalize(userName);
        if (Config.isMsnNetwork()) {
            int domainIndex = Config.getInt((short) 123);
            String[] domains = StringUtil.split(Resources.getString(59));
            // Appends the selected domain only if the name is non-empty and does not already
            // contain it. Example: "bob" becomes "bob" plus domains[1]. An empty name stays empty,
            // so performLogin later sees an empty key 101 and moves focus to the user name field.
            if (domainIndex > -1 && domainIndex < domains.length - 1 && normalized.indexOf(domains[domainIndex]) == -1 && normalized.length() != 0) {
                normalized = new StringBuffer().append(normalized).append(domains[domainIndex]).toString();
            }
        }
        Config.setString((short) 101, normalized);
        this.password = this.passwordField.getText();
        Log.log(new StringBuffer().append("UserName: ").append(Config.getString((short) 101)).toString());
        Log.log(new StringBuffer().append("Password: ").append(this.password.length() > 0 ? "****" : "").toString());
        // Under flag 116 clear, both boxes exist and updateRememberState saves them. Under flags
        // 116 and 144, the save-password box exists instead.
        if (!Config.isFlagSet((short) 116)) {
            this.updateRememberState();
        } else if (Config.isFlagSet((short) 144)) {
            boolean savePassword = this.savePasswordBox.isChecked(0);
            Config.setBool((short) 145, savePassword);
            // savedPassword and its length (int 146) are updated on every call, whether or not the
            // box is ticked; only key 102 depends on the box.
            savedPassword = this.password;
            Config.setInt((short) 146, savedPassword.length());
            Config.setString((short) 102, savePassword ? this.password : "");
            boolean autoLogin = this.autoLoginBox != null && this.autoLoginBox.isChecked(0);
            Config.setBool((short) 122, autoLogin);
        }
        // Key 136 keeps the first normalized name stored since onCommand last cleared it on a user
        // change.
        if (StringUtil.isEmpty(Config.getString((short) 136))) {
            Config.setString((short) 136, normalized);
        }
        if (Config.isFlag194()) {
            if (this.serverBox != null) {
                boolean serverChecked = this.serverBox.isChecked(0);
                Config.setBool((short) 162, serverChecked);
            }
        }
        // Persists every Config value written above.
        Config.saveConfig();
    }

    private void updateRememberState() {
        // Caller must ensure both boxes exist, which holds whenever flag 116 was clear when
        // buildUi ran. Auto-login is stored as on only when remember is also ticked. Example:
        // remember off and auto on stores false.
        boolean remember = this.rememberUserBox.isChecked(0);
        Config.setBool((short) 117, remember);
        Config.setString((short) 102, remember ? this.password : "");
        boolean autoLogin = this.autoLoginBox.isChecked(0);
        Config.setBool((short) 122, autoLogin && remember);
    }

    private void toggleSecret() {
        this.secretToggle = !this.secretToggle;
    }

    public final void onCommand(Command command, Item item, ChatScreen source) {
        Log.log(new StringBuffer().append("OZC_Login.ozCommandAction cmd: ").append(command.getCommandType()).append(" ").append(command.getLabel()).toString());
        // Compared against the trimmed field text; a change clears key 136, so storeCredentials
        // later refills it with the new name.
        boolean userChanged = Config.isUserChanged(this.userNameField.getText().trim());
        if (userChanged) {
            Config.setString((short) 136, "");
        }
        if (Config.isMsnNetwork()) {
            // These two branches do not return, so execution continues to storeCredentials below.
            if (command == this.serverCommand) {
                LoginScreen.pendingAction = ACTION_SELECT_DOMAIN;
                ChatScreen serverScreen = AppHost.createServerScreen(this);
                App.display.show(serverScreen);
            } else if (command == ChatScreen.cancelCmd) {
                LoginScreen.pendingAction = ACTION_NONE;
                this.goBack();
            }
            // A login asks for confirmation when both fields are non-blank and either the user
            // changed or int 125 is 1. The confirm command then sets int 125 to 2, so the next
            // login with the same user skips this screen.
            if (command == this.loginCommand && !StringUtil.isEmpty(this.userNameField.getText().trim()) && !StringUtil.isEmpty(this.passwordField.getText().trim()) && (userChanged || Config.getInt((short) 125) == 1)) {
                ChatScreen confirmScreen = new ChatScreen(this);
                confirmScreen.append(FormField.createLabel(confirmScreen, Resources.getString(63)));
                confirmScreen.persistent = true;
                Item[] choices = FormField.createChoiceItems(confirmScreen, Resources.getString(1078), StringUtil.getEntries(), false, false, -1, false, false, false);
                if (choices != null) {
                    for (int i = 0; i < choices.length; ++i) {
                        confirmScreen.append(choices[i]);
                    }
                }
                confirmScreen.append(FormField.createSpacer(confirmScreen, 4, true));
                this.confirmCommand = confirmScreen.addCommand(confirmScreen.createCommand(1079));
                this.backCommand = confirmScreen.addCommand(confirmScreen.createSecondaryCommand(1080));
                confirmScreen.autoClose = true;
                App.display.show(confirmScreen);
                return;
            }
            // This branch does not return either; after storeCredentials, the quit branch further
            // down also runs.
            if (command == this.quitCommand || command == ChatScreen.exitCommand) {
                if (Config.isUserChanged(StringUtil.normalize(this.userNameField.getText()))) {
                    Config.setInt((short) 125, 1);
                }
                this.host.showMainScreen(null, 5);
            }
        }
        if (Config.isYahooNetwork() && command == this.loginCommand && !StringUtil.isEmpty(this.userNameField.getText().trim()) && !StringUtil.isEmpty(this.passwordField.getText().trim())) {
            // For a new user, the mask left over from the previous account is rejected: the field
            // is cleared and message 1012 is shown.
            if (userChanged) {
                Config.setString((short) 143, "");
                Config.setInt((short) 146, 0);
                if (this.passwordMask.equals(this.passwordField.getText())) {
                    this.passwordField.setText("");
                    this.showMessage(Resources.getString(1012));
                    return;
                }
            } else if (!this.maskedPassword.equals(this.passwordField.getText())) {
                Config.setString((short) 143, "");
            }
            if (StringUtil.isEmpty(this.passwordField.getText().trim())) {
                this.showMessage(Resources.getString(1012));
                return;
            }
        }
        // Reached by every command that passed the early returns above, including confirmCommand,
        // backCommand and okCmd, so the form is saved before each of them is handled.
        this.storeCredentials();
        if (command == this.settingsCommand) {
            SettingsScreen settingsScreen = new SettingsScreen(AppHost.instance, this);
            settingsScreen.goBack();
            return;
        }
        if (command == this.menuCommand) {
            Object[] menu = App.createMenu(true);
            this.host.showScreen(App.createMenuScreen(menu));
            return;
        }
        if (command == this.recentCommand) {
            String[] files;
            // Only the first listed file is opened. Its name is encoded for display only when the
            // session has an encoder.
            if ((files = MidletFiles.listFiles()).length > 0) {
                String fileName = MidletFiles.getFileName(files[0]);
                String displayName = fileName;
                if (this.host.session != null && this.host.session.encoder != null) {
                    displayName = this.host.session.encoder.encode(fileName);
                }
                this.host.showScreen(App.createChatArgs(files[0], displayName, true, true, true, App.createMenu(true)));
                return;
            }
            // With no files, a notice opens whose exit command the pendingAction check below turns
            // into a plain return instead of a quit.
            LoginScreen.pendingAction = ACTION_RECENT_NOTICE;
            ChatScreen noticeScreen = new ChatScreen(this);
            noticeScreen.addCommand(ChatScreen.exitCommand);
            noticeScreen.setScrollable(true);
            noticeScreen.append(FormField.createCheckItem(noticeScreen, Resources.getString(35), false, false));
            App.display.show(noticeScreen);
            return;
        }
        if (command == this.loginCommand) {
            this.performLogin();
            return;
        }
        if (command == ChatScreen.okCmd) {
            if (Config.isMsnNetwork() && LoginScreen.pendingAction == ACTION_SELECT_DOMAIN) {
                // The item is the FormField from the server screen; its selected index is compared
                // with the stored domain index (int 123).
                int selected = ((FormField) item).getSelectedIndex();
                if (selected != Config.getInt((short) 123)) {
                    // another domain was chosen: clear the stored account and rebuild the form
                    Config.setInt((short) 123, selected);
                    // The old fields are cleared before buildUi replaces them. buildUi reads the
                    // now-empty keys 101 and 102, so the new fields start blank.
                    Config.setString((short) 101, "");
                    this.userNameField.setText("");
                    Config.setString((short) 102, "");
                    this.passwordField.setText("");
                    Config.setBool((short) 116, false);
                    this.buildUi();
                    if (!Config.isFlagSet((short) 116)) {
                        this.rememberUserBox.setChecks(new boolean[]{false});
                        this.autoLoginBox.setChecks(new boolean[]{false});
                    }
                    // Saves the blank form under the new domain, which also writes unticked
                    // remember and auto-login states.
                    this.storeCredentials();
                }
                LoginScreen.pendingAction = ACTION_NONE;
            }
            // Consumes the flag set in onItemChanged, so message 49 is shown once before the form
            // returns.
            if (this.pendingReload && Config.isMsnNetwork()) {
                this.pendingReload = false;
                this.showMessage(Resources.getString(49));
                return;
            }
            this.show();
            return;
        }
        if (command == this.quitCommand || command == ChatScreen.exitCommand) {
            if (LoginScreen.pendingAction == ACTION_RECENT_NOTICE) {
                LoginScreen.pendingAction = ACTION_NONE;
            } else {
                // Quitting from the form itself clears the held password and sets AppHost.exitCode
                // to 7.
                this.password = "";
                AppHost.exitCode = 7;
            }
            AppHost.instance.goBack();
            return;
        }
        if (command == this.aboutCommand) {
            this.host.showScreen(App.createScreen((short) 12, App.createMenu(true)));
            return;
        }
        if (command == this.confirmCommand) {
            // Setting int 125 to 2 stops the confirmation screen from reappearing for this user;
            // backCommand sets it to 1, so the next login asks again.
            Config.setInt((short) 125, 2);
            this.performLogin();
            return;
        }
        if (command == this.backCommand) {
            Config.setInt((short) 125, 1);
            this.goBack();
        }
    }

    private void performLogin() {
        Log.log("OZCommunicator.ozCommandAction.mlogin");
        Log.log("OZCommunicator.ozCommandAction.mlogin");
        // Relies on storeCredentials having just filled key 101 and the password field.
        String userName = Config.getString((short) 101);
        if (StringUtil.isEmpty(Config.getString((short) 101))) {
            ChatScreen.loginSkipped = true;
            this.form.setCurrentItem(this.userNameField);
            return;
        }
        if (StringUtil.isEmpty(this.password)) {
            // An empty password is accepted only under isYahooNetwork and only when string 143 is
            // non-empty.
            if (!Config.isYahooNetwork() || StringUtil.isEmpty(Config.getString((short) 143))) {
                ChatScreen.loginSkipped = true;
                this.form.setCurrentItem(this.passwordField);
                return;
            }
        }
        // 32 is the space character; a user name containing a space is rejected with message 1065.
        if (userName.indexOf(32) != -1) {
            this.form.setCurrentItem(this.userNameField);
            this.showMessage(Resources.getString(1065));
            return;
        }
        Object[] groups = App.getGroups();
        Object[] contacts = App.getContacts();
        Object[] menu = App.createMenu(true);
        String network = Config.getString((short) 0);
        App.display.show(App.buildLoginScreen((short) 1, userName, this.password, network, Config.isFlagSet((short) 117), groups, menu, contacts));
        // Cleared once the login screen has been given the password.
        this.password = "";
    }

    public final Command[] getCommands(Item item, ChatScreen source) {
        // Focus arriving on loginItem or leaving it flips secretToggle; moves between other items
        // leave it unchanged. Returns null, so no extra commands are offered.
        if (this.lastItem != item) {
            // focus moving onto or off the login item arms or disarms the secret code entry
            if (this.lastItem == this.loginItem) {
                this.toggleSecret();
            } else if (item == this.loginItem) {
                this.toggleSecret();
            }
            this.lastItem = item;
        }
        return null;
    }

    public final void onItemChanged(Item item) {
        Log.log("OZLGN: ITEM STATE CHANGED");
        // Digits are checked only while the login item is focused and Config.verbose is off. Once
        // the full code has been entered, verbose is on and this block no longer runs.
        if (item == this.loginItem && this.secretToggle && !Config.verbose) {
            int entered = this.loginItem.enteredDigit;
            // Compares the entered digit with the single character of secretCode at secretIndex.
            if (entered == Integer.parseInt(this.secretCode.substring(this.secretIndex, this.secretIndex + 1))) {
                ++this.secretIndex;
                this.secretMatched = true;
                Log.log(new StringBuffer().append("OZC_Login:ItemStateCHanged, secret code:good entry !  entered: ").append(entered).append("  code : ").append(this.secretCode).toString());
                if (this.secretIndex == this.secretCode.length()) {
                    Log.log("OZC_Login.ItemStateCHanged : Secret code entered. Changing NetSettings lock ");
                    Config.verbose = true;
                    this.secretMatched = false;
                    this.secretIndex = 0;
                    ChatScreen noticeScreen = PromptScreen.buildFormNoGap("", new StringBuffer().append(Resources.getString(102)).append("\n").append("IM").toString(), ChatScreen.okCmd, this);
                    App.display.show(noticeScreen);
                }
            } else if (this.secretMatched) {
                Log.log(new StringBuffer().append("OZC_Login:ItemStateCHanged, secret code: wrong entry !  entered: ").append(entered).append("  code : ").append(this.secretCode).toString());
                this.secretMatched = false;
                this.secretIndex = 0;
            }
        }
        // Returns before the rest, including the serverBox handling, when either box is missing,
        // as it is whenever flag 116 was set at build time.
        if (this.rememberUserBox == null || this.autoLoginBox == null) {
            return;
        }
        if (Config.isMsnNetwork()) {
            if (item == this.userNameField) {
                // Editing the name under isMsnNetwork blanks the password and sets int 125 to 1,
                // which makes the next login show the confirmation screen.
                if (!this.lastUserName.equals(this.userNameField.getText())) {
                    this.passwordField.setText("");
                    Config.setInt((short) 125, 1);
                    if (!Config.isFlagSet((short) 116)) {
                        this.rememberUserBox.setChecks(new boolean[]{false});
                        this.autoLoginBox.setChecks(new boolean[]{false});
                    }
                }
                this.lastUserName = this.userNameField.getText();
            }
            if (item == this.rememberUserBox && this.rememberUserBox.isChecked(0)) {
                this.showMessage(Resources.getString(49));
            } else if (item == this.autoLoginBox && this.autoLoginBox.isChecked(0)) {
                this.showMessage(Resources.getString(50));
            }
        }
        // Keeps auto-login implying remember: unticking remember unticks auto-login, and ticking
        // auto-login ticks remember.
        if (item == this.rememberUserBox && !this.rememberUserBox.isChecked(0) && this.autoLoginBox.isChecked(0)) {
            this.autoLoginBox.setChecked(0, false);
        } else if (item == this.autoLoginBox && this.autoLoginBox.isChecked(0) && !this.rememberUserBox.isChecked(0)) {
            this.rememberUserBox.setChecked(0, true);
            if (Config.isMsnNetwork()) {
                this.pendingReload = true;
            }
        }
        // Box changes are saved at once rather than waiting for storeCredentials.
        if ((item == this.rememberUserBox || item == this.autoLoginBox) && !Config.isFlagSet((short) 116)) {
            this.updateRememberState();
        }
        if (item == this.serverBox) {
            Config.setBool((short) 162, this.serverBox.isChecked(0));
        }
    }

    public final boolean canExit() {
        // Always false.
        return false;
    }
}
