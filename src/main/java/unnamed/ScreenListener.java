package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands and item changes of a ChatScreen.
 */
public interface ScreenListener {
    void onCommand(Command command, Item item, ChatScreen screen);

    /** The extra commands of the focused item, or null. */
    Command[] getCommands(Item item, ChatScreen screen);

    void onItemChanged(Item item);
}
