import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator's headless host in this JVM (one program a test class) and
 * drives it as the user does: soft keys, keys and commands.
 */
final class Phone {

    static EditorController editor;

    static CommandMenuController commands;

    static StubServer server;

    /** Starts the stand-in server on a free loopback port; the program gets its address as its setting. */
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port; port() reports the one chosen.
        server = new StubServer(0).start();
    }

    /** The host's arguments: a .jad as the README's, with the server's address (or a port where nothing listens). */
    static String[] host(String midlet) throws Exception {
        java.io.File jad = java.io.File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        // Port 1 when no server runs, so every connection attempt of the program fails.
        java.nio.file.Files.write(jad.toPath(), ("Server-Address: localhost:" + (server == null ? 1 : server.port()) + "\n").getBytes());
        // "--rms memory" keeps record stores in memory, so they last as long as this JVM's host.
        return new String[] {"--usesystemclassloader", "--rms", "memory", midlet, "--propertiesjad", jad.getPath()};
    }

    static void start() throws Exception {
        String[] arguments = host("MidletHost");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(arguments);
            }
        });
        // A daemon thread, so the host cannot keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        // Polls for up to 30 seconds until the program has built its editor and left state 0.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (MidletHost.current != null && MidletHost.current.editor != null
                    && MidletHost.current.editor.state[0] != 0) {
                editor = MidletHost.current.editor;
                commands = (CommandMenuController) get(editor, "commandSet");
                return;
            }
        }
        throw new AssertionError("the program did not show a screen");
    }

    /** Waits up to ten seconds for what the program does on its own threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first sleep, so one already true costs no wait.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** The commands the options menu offers now. */
    static Vector menu() throws Exception {
        return (Vector) get(commands, "menuCommands");
    }

    static void command(int index) {
        // Goes straight to the command handler, without any key handling.
        commands.commandAction(commands.commands[index], EditorController.navigator);
    }

    /** First start up to the welcome screen: the language, the terms accepted, no further question. */
    static void welcome() throws Exception {
        start();
        until(() -> editor.optionsPopup.visible);
        command(3);
        command(14);
        answer(5);
    }

    /** Opens the options menu and picks the entry of panel id, moving down to it. */
    static void choose(int id) throws Exception {
        command(0);
        // At most 12 presses; if the entry is not reached, whatever entry is selected gets picked.
        for (int i = 0; i < 12 && ((CommandPanel) editor.optionsMenu.getSelectedItem()).id != id; i++) {
            // Key code -2 moves the selection down.
            key(-2);
        }
        command(3);
    }

    /** What the program handed the host's platformRequest (the browser is the host's part). */
    static final Vector requests = new Vector();

    static void captureRequests() throws Exception {
        Field field = org.microemu.MIDletBridge.class.getDeclaredField("emulator");
        field.setAccessible(true);
        final Object host = field.get(null);
        // Replaces the host's emulator for the rest of this JVM; nothing puts the original back.
        field.set(null, java.lang.reflect.Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {org.microemu.MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        // In MIDP, false tells the program it need not exit for the request to be
                        // handled.
                        return Boolean.FALSE;
                    }
                    // Every other call reaches the host unchanged.
                    return method.invoke(host, args);
                }));
    }

    /** Whether the program has ended (the host went back to its launcher). */
    static boolean exited() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != MidletHost.current;
    }

    /** Starts the program again in the same host, which keeps its record stores. */
    static void restart() throws Exception {
        // Cleared so the wait below sees the new program, not the one that exited.
        MidletHost.current = null;
        Thread host = new Thread(new Runnable() {
            public void run() {
                ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
        });
        host.setDaemon(true);
        host.start();
        until(() -> MidletHost.current != null && MidletHost.current.editor != null
                && MidletHost.current.editor.state[0] != 0);
        editor = MidletHost.current.editor;
        commands = (CommandMenuController) get(editor, "commandSet");
    }

    /** A command on a popup: the program ignores any command for 500 ms after one. */
    static void answer(int index) throws InterruptedException {
        command(index);
        // 550 ms leaves 50 ms beyond the 500 ms in which a following command is ignored.
        Thread.sleep(550);
    }

    static boolean offers(int index) throws Exception {
        return menu().contains(commands.commands[index]);
    }

    static void key(int code) {
        // A press always comes with its release, as a key tap does.
        EditorController.navigator.keyPressed(code);
        EditorController.navigator.keyReleased(code);
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner reads a static field. getDeclaredField finds fields of the object's own
        // class only, not inherited ones.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** start(), on a record store that setup first fills through the program's own store, as an earlier run left it. */
    static void startStored(java.util.function.Consumer<SessionController> setup) throws Exception {
        // Set before the host starts, so it is in place when the program is created.
        StoredStart.setup = setup;
        String[] arguments = host("StoredStart");
        Thread host = new Thread(() -> Headless.main(arguments));
        host.setDaemon(true);
        host.start();
        for (long end = System.currentTimeMillis() + 30000; editor == null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the program did not show a screen");
            if (MidletHost.current != null && MidletHost.current.editor != null && MidletHost.current.editor.state[0] != 0) {
                // commands is set before editor, because editor turning non-null ends the loop.
                commands = (CommandMenuController) get(MidletHost.current.editor, "commandSet");
                editor = MidletHost.current.editor;
            }
        }
    }

    /** Types into the focused text field as the text box does. */
    static void type(String text) {
        ((MultiTapTextField) EditorController.navigator.getSelectedItem()).setText(text);
    }

    /** command(), after the 500 ms in which the command handler drops a command that follows a dialog's. */
    static void commandLater(int index) throws InterruptedException {
        Thread.sleep(600);
        command(index);
    }

    /** Waits until the screen is laid out (the canvas picks the focus when it paints) with an item of this class focused. */
    static void focused(Class type) throws InterruptedException {
        until(() -> type.isInstance(EditorController.navigator.getSelectedItem()));
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, FIRE) as often as asked. */
    static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) key(EditorController.navigator.getKeyCode(gameAction));
    }

    /** Picks the entry of panel id in the open menu (the submenu when one is open), moving down to it once it is laid out. */
    static void pick(int id) throws Exception {
        ClippedContainer menu = editor.subMenuPopup.visible ? editor.subMenu : editor.optionsMenu;
        // The menu has no selection until it is laid out.
        until(() -> menu.getSelectedItem() != null);
        for (int i = 0; i < 12 && ((CommandPanel) menu.getSelectedItem()).id != id; i++) {
            key(-2);
        }
        command(3);
    }

    /** start() signed in as login (password secret1, phone number 5550100, created with contacts that allowed it both ways). */
    static void signedIn(String login, String... contacts) throws Exception {
        serve();
        // The tests change and read the server's accounts only under the server's lock.
        synchronized (server) {
            StubAccount me = server.createAccount(login, "secret1", "", "5550100");
            for (String name : contacts) {
                StubAccount other = server.createAccount(name, "pw", "", "");
                // Each contact is added on both accounts, so each side allows the other.
                me.contacts.put(name, true);
                other.contacts.put(login, true);
            }
        }
        startStored(earlier -> {
            // Flushed first, so the sign-in saved next is what the program finds stored.
            earlier.flush();
            earlier.saveSignIn(login, "secret1", "5550100", (byte) 2);
        });
        // Signed in means active, on state 2, with the full contact list received.
        until(() -> editor.controller.isActive() && editor.state[0] == 2
                && editor.controller.getContacts().getCount() == contacts.length);
        // the access numbers (type 24) come after the list; their notice, when one shows, is closed
        until(() -> editor.controller.getCallsOffered() == 1);
        // Gives a notice time to show before it is checked.
        Thread.sleep(300);
        if (editor.messagePopup.visible) commandLater(1);
    }
}
