package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gateway.ImGateway;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign in through the login form to the gateway stand-in, contacts, messages, sign out.
 */
public class SessionTest {

    static ImGateway gateway;
    static int port;

    @BeforeClass
    public static void startGateway() throws Exception {
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        gateway = ImGateway.start("stubs/accounts.txt", port);
        Emulator.start();
        Config.setString((short) 103, "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    static void signIn(final String user, final String password) throws Exception {
        Emulator.ui(new Runnable() {
            public void run() {
                AppHost.instance.screen.show();
                ((FormField) Emulator.view().items.elementAt(0)).setText(user);
                ((FormField) Emulator.view().items.elementAt(1)).setText(password);
                Emulator.view().setCurrentItem((Item) Emulator.view().items.elementAt(2));
            }
        });
        ChatScreen form = Emulator.view();
        Emulator.fire();
        for (int i = 0; i < 100 && (Emulator.view() == form || Emulator.text().startsWith("1031")); i++) {
            Thread.sleep(50);
        }
        Emulator.idle();
    }

    @Test
    public void wrongPasswordShowsErrorAndReturnsToForm() throws Exception {
        signIn("alice", "wrong");
        assertTrue(Emulator.text().indexOf("401") != -1);
        assertNull(AppHost.instance.session);
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());

        // signed in within the alert's time, the contacts stay once that time runs out
        signIn("alice", "secret1");
        Thread.sleep(3500);
        Emulator.idle();
        assertEquals("Friends\nbob\nWork\ncarol\n", Emulator.text());
        Emulator.command(AppHost.instance.session.signOutCommand);
    }

    @Test
    public void signInShowsContactsThenMessagesThenSignOut() throws Exception {
        signIn("alice", "secret1");
        final ClientSession session = AppHost.instance.session;
        assertTrue(ClientSession.isActive());
        assertEquals("Friends\nbob\nWork\ncarol\n", Emulator.text());
        assertTrue(session.state.connection == session);

        // alice writes to bob, the focused contact, adding an emoticon and a quick text
        Emulator.command(session.sendCommand);
        final FormField text = (FormField) Emulator.view().selectedItem;
        Emulator.ui(new Runnable() {
            public void run() {
                text.setText("hi");
            }
        });
        Emulator.command("1046");
        Emulator.down(1);
        Emulator.fire();
        Emulator.command("1048");
        Emulator.command("107");
        Emulator.command("24");
        Emulator.fire();
        assertEquals("hi :)37", text.getText());
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.view() == session.getView());

        // bob's reply arrives at the next poll
        String bob = login("bob", "secret2");
        assertEquals("200", post("Send\nsession=" + bob + "\nto=alice\ntext=hello\\nalice"));
        ChatScreen contacts = Emulator.view();
        Emulator.ui(new Runnable() {
            public void run() {
                session.state.pump();
            }
        });
        Emulator.waitForChange(contacts, 5000);
        String chat = Emulator.text();
        assertTrue(chat, chat.indexOf("bob: ") != -1 && chat.indexOf("alice") != -1);
        String[] files = MidletFiles.listFiles();
        assertEquals(1, files.length);
        String[] lines = LinkListScreen.linkStore.read(files[0]);
        assertEquals(2, lines.length);
        assertEquals(StringUtil.COLOR_GLYPH + "\u0001alice: hi " + StringUtil.EMOTICON_GLYPH + "\u000037", lines[0]);
        assertTrue(post("Poll\nsession=" + bob).indexOf("message=alice;hi :)37") != -1);

        Emulator.command(ChatScreen.backCmd);
        Emulator.command(session.signOutCommand);
        assertFalse(ClientSession.isActive());
        assertNull(session.state.connection);
        assertTrue(AppHost.instance.screen instanceof LoginScreen);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
        Emulator.ui(new Runnable() {
            public void run() {
                session.state.showNameFallback("bob", "");
            }
        });
        assertEquals("1091 bob\n", Emulator.text());
    }

    @Test
    public void unreachableGatewayShowsTransportError() throws Exception {
        Config.setString((short) 103, "http://127.0.0.1:1/");
        signIn("alice", "secret1");
        Config.setString((short) 103, "http://127.0.0.1:" + port + "/");
        assertTrue(Emulator.text(), Emulator.text().matches("(?s).*\\b2002\\d\\d\\b.*"));
        assertNull(AppHost.instance.session);
        Emulator.command(ChatScreen.okCmd);
        assertTrue(Emulator.view() == AppHost.instance.screen.getView());
    }

    static String login(String user, String password) throws Exception {
        String reply = post("Login\nuser=" + user + "\npassword=" + password + "\nnetwork=aim");
        return reply.substring(reply.indexOf("session=") + 8, reply.indexOf('\n', reply.indexOf("session=")));
    }

    /** A request straight to the gateway; the reply's result, or the whole reply. */
    static String post(String request) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.getBytes("UTF-8"));
        java.io.InputStream in = http.getInputStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        String reply = body.toString("UTF-8");
        return request.startsWith("Send") ? ResponseParser.parse(body.toByteArray()).get("result") : reply;
    }
}
