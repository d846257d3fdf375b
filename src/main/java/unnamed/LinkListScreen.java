/*
 * Lists the stored link names that carry the configured prefix, sorted, and lets the user open,
 * rename or delete one. loadLinks rebuilds the list on every show and strips "<prefix>_" from each
 * matching key. onCommand reads the selected entry into selectedUserId, and onEntryEvent turns it
 * back into the full key when the rename or delete dialog returns. Once noLinks is set, the screen
 * shows its empty state, getCommands offers nothing and open goes back to the callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class LinkListScreen extends BaseScreen {

    private ChatScreen listScreen;
    private boolean noLinks = false;
    private boolean selectionLocked = false;
    private Command openCommand;
    private Command renameCommand;
    private Command deleteCommand;
    private String selectedUserId;
    /**
     * Shared store of link keys. loadLinks reads it directly, so it has to be assigned before the
     * screen is shown.
     */
    public static LinkStore linkStore;
    public Object[] args;

    public LinkListScreen(Object[] args) {
        super(AppHost.instance, null);
        callback = this;
        // Keeps only the second constructor argument: the screen arguments shown when a command
        // other than open, rename or delete arrives.
        this.args = (Object[])args[1];
    }

    private void loadLinks() {
        // Counts the matching keys first, so an empty result can show the placeholder before any
        // names are collected.
        int i = 0;
        current = new ChatScreen(this);
        listScreen = (ChatScreen)current;
        listScreen.append(FormField.createLabel(listScreen, Resources.getString(1073)));
        listScreen.addCommand(ChatScreen.backCmd);
        String keys[];
        // keys look like "<prefix>_<name>"; only those with the configured prefix count
        if ((keys = linkStore.keys()).length > 0) {
            for (int j = 0; j < keys.length; j++) {
                int sep = keys[j].indexOf("_");
                if (sep <= -1 || !keys[j].substring(0, sep).equals(Config.getString((short)106))) {
                    continue;
                }
                i++;
            }

        }
        // Keys without an underscore or with another prefix leave i at zero. For example, key
        // "a_x" with prefix "b" gives the empty screen.
        if (i == 0) {
            listScreen.setEmpty(true);
            noLinks = true;
            listScreen.append(FormField.createText(listScreen, Resources.getString(35), false, false));
            return;
        }
        Vector vector = new Vector(keys.length);
        for (int j = 0; j < keys.length; j++) {
            int sep = keys[j].indexOf("_");
            if (sep <= -1 || !keys[j].substring(0, sep).equals(Config.getString((short)106))) {
                continue;
            }
            // Stores the part after the first underscore, so "p_bob_2" is listed as "bob_2".
            vector.addElement(keys[j].substring(sep + 1));
        }

        String names[] = new String[vector.size()];
        for (int j = 0; j < names.length; j++) {
            names[j] = (String)vector.elementAt(j);
        }

        // sortIndices gives positions into names, and entries are appended in that order while
        // names itself stays unsorted.
        int order[] = StringUtil.sortIndices(names, false);
        listScreen.setEmpty(false);
        for (int j = 0; order.length > j; j++) {
            listScreen.append(FormField.createEntry(listScreen, names[order[j]]));
        }

        // The commands are created once and reused, because onCommand and getCommands compare
        // them by identity across reloads.
        if (openCommand == null) {
            openCommand = listScreen.createCommand(27);
            renameCommand = listScreen.createCommand(31);
            deleteCommand = listScreen.createCommand(1071);
        }
    }

    public final void onCommand(Command cmdAction, Item item, ChatScreen cScreen) {
        Item selected;
        // Reading the selection first keeps selectedUserId current for the delete prompt and for
        // onEntryEvent. With no links it is null.
        if ((selected = listScreen.selectedItem) != null && !noLinks) {
            selectedUserId = ((FormField)selected).getText();
        } else {
            selectedUserId = null;
        }
        if (cmdAction == deleteCommand) {
            String params[] = {
                selectedUserId
            };
            PromptScreen dialog = new PromptScreen(host, this);
            // Dialog id 1 marks the delete confirmation, which onEntryEvent handles.
            dialog.initConfirm(null, Resources.format(1068, params), false, null, 1, false);
            dialog.show();
            return;
        }
        if (cmdAction == openCommand || cmdAction == List.SELECT_COMMAND) {
            if (noLinks) {
            	callback.show();
            } else {
                // Rebuilds the full store key from the prefix and the name for the chat screen,
                // whose return arguments lead back here.
                String key = (new StringBuffer()).append(Config.getString((short)106)).append("_").append(selectedUserId).toString();
                host.showScreen(App.createChatArgs(key, selectedUserId, true, false, false, App.createReturnArgs(this)));
            }
        } else if (cmdAction == renameCommand) {
        	selectedUserId = ((FormField)listScreen.selectedItem).getText();
            PromptScreen prompt = new PromptScreen(host, this);
            // Opens the rename input, which onEntryEvent receives as dialog 0.
            prompt.initTextPrompt(Resources.getString(1066), "", selectedUserId, Resources.getString(26), 0, 30, false, null, 0, false, true, Resources.getString(24));
            prompt.show();
        } else {
            host.showScreen(args);
        }
    }

    public final void onShow() {
        loadLinks();
    }

    public final void onEntryEvent(String text, int key, int dialogId, boolean confirmed) {
        // Built before branching because both rename and delete address the entry that was
        // selected when the dialog opened.
        String oldKey = (new StringBuffer()).append(Config.getString((short)106)).append("_").append(selectedUserId).toString();
        // Dialog 0 is the rename input and dialog 1 the delete confirmation; other ids fall
        // through to show().
        if (dialogId == 0) {
            if (confirmed && text != null) {
                String newKey = (new StringBuffer()).append(Config.getString((short)106)).append("_").append(text).toString();
                // A rename to a key that already exists is refused with an error alert, and both
                // entries stay as they are.
                if (linkStore.contains(newKey)) {
                    PromptScreen.showAlertWith(null, Resources.getString(1072), AlertType.ERROR, -2, this);
                    return;
                }
                linkStore.rename(oldKey, newKey);
                PromptScreen.showAlert(Resources.getString(1067), AlertType.CONFIRMATION, this);
                return;
            }
        } else if (dialogId == 1 && confirmed) {
            String params[] = {
                selectedUserId
            };
            linkStore.remove(oldKey);
            PromptScreen.showAlert(Resources.format(1069, params), AlertType.CONFIRMATION, this);
            // Counts all store keys, not only the prefixed ones, when deciding whether the list is
            // now empty.
            if (linkStore.keys().length == 0) {
                noLinks = true;
            }
            return;
        }
        // A cancelled rename or delete, or a rename with null text, just redisplays the list.
        show();
    }

    public final Command[] getCommands(Item item, ChatScreen cScreen) {
        if (!noLinks) {
            return (new Command[] {
                openCommand, renameCommand, deleteCommand
            });
        } else {
            return null;
        }
    }

    public final boolean canExit() {
        return false;
    }

}
