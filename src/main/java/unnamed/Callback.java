package unnamed;

/**
 * A screen that can be shown and receives the results of the prompts it opens.
 */
public interface Callback {
    void onEntryEvent(String text, int index, int type, boolean prompted);

    void show();

    Displayable getView();
}
