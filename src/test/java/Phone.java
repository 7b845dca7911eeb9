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

    /** Starts the stand-in server on a free loopback port and gives the address the user types. */
    static String serve() throws Exception {
        server = new StubServer(0).start();
        return "localhost:" + server.port();
    }

    static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MidletHost"});
            }
        });
        host.setDaemon(true);
        host.start();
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
        commands.commandAction(commands.commands[index], EditorController.navigator);
    }

    /** Whether the program has ended (the host went back to its launcher). */
    static boolean exited() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != MidletHost.current;
    }

    /** Starts the program again in the same host, which keeps its record stores. */
    static void restart() throws Exception {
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
        Thread.sleep(550);
    }

    static boolean offers(int index) throws Exception {
        return menu().contains(commands.commands[index]);
    }

    static void key(int code) {
        EditorController.navigator.keyPressed(code);
        EditorController.navigator.keyReleased(code);
    }

    static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }
}
