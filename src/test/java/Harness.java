import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator without a window, in this JVM, and drives it as a user
 * would: through the shown screen's commands and the canvas's keys. The game's classes live in
 * the MIDlet's class loader, so their static fields are reached by reflection.
 */
final class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts the MIDlet from the given classes folder; null means the build's own. */
    static void start(String classes, String... options) {
        // A MIDlet left by an earlier test ends first, with its timers, as Exit would end it.
        if (MIDletBridge.getMIDletAccess() != null && className(MIDletBridge.getCurrentMIDlet()).equals("Stargate")) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (MIDletStateChangeException e) {
                throw new AssertionError(e);
            }
            waitFor("the earlier MIDlet to end", () -> !className(MIDletBridge.getCurrentMIDlet()).equals("Stargate"), 3000);
        }
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("--quiet", "--propertiesjad", System.getProperty("midlet.manifest"),
                "--appclasspath", classes != null ? classes : System.getProperty("midlet.classes"), "Stargate"));
        Headless.main(args.toArray(new String[0]));
    }

    /** Starts the MIDlet and passes the splash screens with keys, up to the main menu. */
    static void startToMenu(String... options) {
        startToMenuFrom(null, options);
    }

    /** Starts the MIDlet from the given classes folder and passes the splash screens. */
    static void startToMenuFrom(String classes, String... options) {
        start(classes, options);
        waitFor("the first splash", () -> className(current()).equals("SplashScreen"), 5000);
        // One key at a time, each once the last has been taken, so that none reaches the menu.
        for (int i = 0; i < 8 && className(current()).equals("SplashScreen"); i++) {
            Object splash = current();
            Object stage = get(splash, "stage");
            press(FIRE);
            long end = System.currentTimeMillis() + 3500;
            while (current() == splash && stage.equals(get(splash, "stage")) && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        waitFor("the main menu", () -> "Stargate SG-1".equals(title()), 10000);
    }

    /** New Game, Super Easy, then the mission at index; waits until it is in play. */
    static void startMission(int mission) {
        startToMenu();
        playMission(mission);
    }

    /** From the main menu, a new game of the mission on the easiest level. */
    static void playMission(int mission) {
        choose("New Game");
        choose("Super Easy");
        choose(((String[]) get("Game", "missionTitles"))[mission]);
        waitFor("play", () -> state() == 0 && get("Game", "level") != null && current() == canvas()
                && get(canvas(), "timer") != null, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    static String className(Object o) {
        return o == null ? "" : o.getClass().getName();
    }

    /** The text of the shown form. */
    static String text() {
        Form form = (Form) current();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            b.append(((StringItem) form.get(i)).getText());
        }
        return b.toString();
    }

    /** Selects the list entry with this text and presses Select. */
    static void choose(String entry) {
        List list = (List) current();
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                index = i;
            }
        }
        assertTrue(entry + " is not in " + list.getTitle(), index >= 0);
        list.setSelectedIndex(index, true);
        command("Select");
        waitFor("the screen after " + entry, () -> current() != list, 5000);
    }

    /** Presses the shown screen's command with this label, once the screen has it. */
    static void command(String label) {
        long end = System.currentTimeMillis() + 2000;
        do {
            Displayable d = current();
            Vector commands = (Vector) call(Displayable.class, d, "getCommands");
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    display().commandAction(c, d);
                    return;
                }
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + label + " on " + title() + ", only " + labels());
    }

    static String labels() {
        Vector commands = (Vector) call(Displayable.class, current(), "getCommands");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            b.append(((Command) commands.elementAt(i)).getLabel()).append(' ');
        }
        return b.toString().trim();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Holds the key down for the given time. */
    static void hold(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    static int state() {
        return ((Number) get("Game", "state")).intValue();
    }

    static Object player() {
        return get("Game", "player");
    }

    static int playerX() {
        return ((Number) get(player(), "x")).intValue();
    }

    static Class gameClass(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object owner, String field) {
        try {
            return field(owner, field).get(owner instanceof String ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String field, Object value) {
        try {
            field(owner, field).set(owner instanceof String ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        Class c = owner instanceof String ? gameClass((String) owner) : owner.getClass();
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Class c, Object target, String method) {
        return call(c, target, method, new Class[0], new Object[0]);
    }

    static Object call(Class c, Object target, String method, Class[] types, Object[] args) {
        try {
            Method m = c.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object script() {
        return get("Game", "missionScript");
    }

    static Object canvas() {
        return get("Game", "canvas");
    }

    static Object enemyManager() {
        return get("Game", "enemyManager");
    }

    static int number(Object owner, String field) {
        return ((Number) get(owner, field)).intValue();
    }

    /** Makes Game.randomInt return 0 from now on. */
    static void fixRandom() {
        set("Game", "random", new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        });
    }

    /** Ends the mission script's current wait at once. */
    static void skipWait() {
        set(script(), "nextTime", Long.valueOf(0L));
    }

    /** Moves the player, as a walk would, before the next frame. */
    static void place(int x, int y) {
        set(player(), "x", Short.valueOf((short) x));
        set(player(), "y", Short.valueOf((short) y));
    }

    /** Fires again and again, stepping toward x between shots, until the condition holds. */
    static void fight(String what, int x, Condition until, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out fighting for " + what + "; health " + get(player(), "health")
                        + ", state " + state() + ", x " + playerX());
            }
            int step = playerX() < x - 8 ? RIGHT : playerX() > x + 8 ? LEFT : 0;
            if (step != 0) {
                hold(step, 60);
            }
            hold(FIRE, 40);
            sleep(40);
        }
    }

    /** One frame drawn into an image, with the strings drawn; the game's timer is held meanwhile. */
    static Frame snapshot() {
        set("Game", "paused", Boolean.TRUE);
        sleep(150);
        try {
            Frame frame = new Frame();
            J2SEMutableImage image = new J2SEMutableImage(176, 176);
            frame.image = (BufferedImage) image.getImage();
            Graphics2D g = (Graphics2D) frame.image.getGraphics();
            g.setClip(0, 0, 176, 176);
            Graphics recording = new J2SEDisplayGraphics(g, image) {
                public void drawString(String str, int x, int y, int anchor) {
                    frame.strings.add(str);
                    super.drawString(str, x, y, anchor);
                }
            };
            call(canvas().getClass(), canvas(), "paint", new Class[] { Graphics.class }, new Object[] { recording });
            return frame;
        } finally {
            set("Game", "paused", Boolean.FALSE);
        }
    }

    static final class Frame {
        BufferedImage image;
        java.util.List<String> strings = new java.util.ArrayList<String>();

        /** Whether any pixel has this colour. */
        boolean has(int r, int g, int b) {
            int rgb = (r << 16) | (g << 8) | b;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; shown: " + title() + " "
                        + className(current()));
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A copy of the build's classes folder without the named resource. */
    static String classesWithout(String resource) throws Exception {
        File from = new File(System.getProperty("midlet.classes"));
        File to = File.createTempFile("midlet", "");
        to.delete();
        copy(from, to);
        assertTrue(new File(to, resource).delete());
        return to.getPath();
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath());
        }
    }
}
