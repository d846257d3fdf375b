package unnamed;

/**
 * A view that a screen shows.
 */
public interface Displayable {
    void refresh();
}
