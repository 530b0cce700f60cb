package com.bravotix.ecutracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the suite in MicroEmulator without a window, as the phone would: its classes
 * and resources come through the emulator's MIDlet class loader, so the project's own classes are
 * reached by reflection, and the screens and keys through the MIDP types the host shares.
 */
public final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet and waits until it is the current one. */
    public static Object start(String midletClass) throws Exception {
        // The suite is loaded by the emulator's own class loader. The project's classes there
        // differ from the test's, so they are reached by reflection.
        Headless.main(new String[] { "--appclasspath", "target/classes", midletClass });
        // Compared by class name, since the Class objects of the two loaders never match.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass), 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the current MIDlet class again in the same emulator, as after closing the suite. */
    public static Object restart() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        // The emulator's running instance is held in a private static field.
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
        // Waits for a new instance, compared by identity.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the screen of that class is shown and returns it. */
    public static Displayable waitForScreen(String simpleName, long ms) throws Exception {
        waitFor(() -> current() != null && current().getClass().getSimpleName().equals(simpleName), ms);
        return current();
    }

    /** Presses the key of a game action (Canvas.FIRE, LEFT, ...) on the current canvas. */
    public static void key(int gameAction) throws Exception {
        // Maps the game action to this canvas's key code before pressing it.
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses a key on the current screen, as the emulator's event thread hands it on. */
    public static void press(int keyCode) throws Exception {
        // Runs keyPressed on the calling thread. Its effects are visible as soon as press returns.
        call(current(), "keyPressed", keyCode);
    }

    public static void tap(int x, int y) throws Exception {
        call(current(), "pointerPressed", x, y);
    }

    /** Chooses the command of the current screen with that label. */
    public static void command(String label) throws Exception {
        command(current(), label);
    }

    /** Chooses the command of that screen, shown or behind an alert. */
    public static void command(Displayable d, String label) throws Exception {
        // getCommands is not public MIDP API, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command with the label wins. The listener runs on the calling thread.
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + d.getClass().getSimpleName());
    }

    /** Selects the entry of the current list with that text, as FIRE on it does. */
    public static void select(String text) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                // Selection is set before SELECT_COMMAND is sent, since the listener reads the
                // selected index.
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("No entry " + text + " in " + list.getTitle());
    }

    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class, so superclasses are searched. The lowest
        // declaration wins.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name whose parameters take the arguments. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        return invoke(o.getClass(), o, name, args);
    }

    /** A static method of a class of the running suite. */
    public static Object callStatic(String className, String name, Object... args) throws Exception {
        return invoke(Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()),
                null, name, args);
    }

    private static Object invoke(Class type, Object target, String name, Object[] args) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method whose name and parameters fit is taken. getDeclaredMethods has
                // no set order, so two overloads that both fit may go either way.
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Maps a primitive type to its wrapper through a one-element array's default element,
            // for example int to Integer. int.class matches no boxed argument.
            Class t = types[i].isPrimitive()
                    ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(types[i], 1), 0).getClass()
                    : types[i];
            // A null argument fits any parameter type.
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        // The condition is tried before any sleep, then every 50 ms. An exception from it ends the
        // wait at once.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + ms + " ms");
            }
            Thread.sleep(50);
        }
    }
}
