package unnamed;

/**
 * Settings; it has no items of its own, so it returns to its callback.
 */
public final class SettingsScreen extends BaseScreen {

    public SettingsScreen(AppHost host, Callback callback) {
        super(host, callback);
    }
}
