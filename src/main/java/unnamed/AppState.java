/*
 * Holds the client session and forwards sends and processing to it, skipping both while no session
 * exists. reset drops the session and clears the shared stores, and the name alert falls back to
 * the user id.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class AppState {	
	
    public ClientSession connection;
	
    
    
    public final void reset() {
        connection = null;
        Storage.clear();
        Cache.clear();
        StringUtil.reset(false);
        System.gc();
    }

    public final void sendMessage(String user) {
        if (connection != null)
            connection.send(user);
    }

    public final void showNameFallback(String userId, String name) {
        String displayName = name;
        if (StringUtil.isEmpty(name))
            displayName = userId;
        String message = Resources.format(1091, new String[] {
            displayName
        });
        PromptScreen.showAlert(message, AlertType.CONFIRMATION, AppHost.instance.currentScreen);
        // Lets the session process once more after the alert is queued.
        refresh();
    }

    private void refresh() {
        pump();
    }

    public final void pump() {
        if (connection != null)
            connection.process();
    }

}
