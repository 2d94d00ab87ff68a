import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real IsoRPG in MicroEmulator without a display. Once the main menu
 * shows, the game canvas' own loop is stopped and the test steps the frames the
 * way RenderThread does: updateFrame, then a paint.
 */
public abstract class GameTest {
    static IsoRPG game;
    static Image screen;

    static IsoRPG launch() throws Exception {
        // Headless.main runs the emulator on this thread, which is a daemon thread so it does not
        // keep the test JVM alive.
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IsoRPG"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // Polls for up to 10 seconds (100 times 100 ms) until the MIDlet and its game canvas
        // exist.
        for (int i = 0; i < 100 && (game == null || game.canvas == null); i++) {
            Thread.sleep(100);
            game = (IsoRPG) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        launch();
        waitFor(List.class);
        // Stops the canvas loop so that only the test steps frames; the sleep gives the loop time
        // to finish.
        game.canvas.running = false;
        Thread.sleep(400);
        screen = Image.createImage(128, 160);
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 500 && !type.isInstance(current()); i++)
            Thread.sleep(10);
        assertTrue("expected " + type.getName() + " but saw " + current(), type.isInstance(current()));
        // Waits up to 2 seconds (40 times 50 ms) for play to leave phase 3.
        for (int i = 0; i < 40 && game.phase == 3; i++)
            Thread.sleep(50);                          // the hidden game canvas halts play (hideNotify)
        settle();
        return current();
    }

    /** Waits until the emulator has run the events queued so far, such as hideNotify. */
    static void settle() throws InterruptedException {
        final boolean[] ran = {false};
        // callSerially runs after the events already queued, so once it has run those events are
        // done; the wait is capped at 5 seconds.
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notifyAll();
                }
            }
        });
        synchronized (ran) {
            // The check avoids waiting when the runnable has already run.
            if (!ran[0]) ran.wait(5000);
        }
    }

    /** Chooses the entry with the given label in the list on screen. */
    static void choose(int label) throws InterruptedException {
        List list = (List) waitFor(List.class);
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(IsoRPG.getString(label))) {
                // Selects the entry and delivers SELECT_COMMAND directly, as an IMPLICIT list
                // does.
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError("no entry " + IsoRPG.getString(label));
    }

    static void newGame(String name, String second) throws InterruptedException {
        game.setScreen(1);
        choose(2);
        Form form = (Form) waitFor(Form.class);
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(second);
        game.commandAction(game.ok, form);
        showGame();
        // The seed is fixed after the map has loaded, so the rolls repeat from run to run.
        game.world.random = new Random(7);
    }

    static void showGame() throws InterruptedException {
        for (int i = 0; i < 100 && !(current() == game.canvas && game.canvas.visible); i++)
            Thread.sleep(50);
        assertTrue(game.canvas.visible);
        settle();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.updateFrame();
            game.render(screen.getGraphics());
        }
    }

    /** A key pressed and released (on the canvas while it is shown); then the frames until the hero's action is done. */
    static void key(int code) {
        game.canvas.keyPressed(code);
        frames(1);
        // The press may have replaced the canvas with a menu or an alert; the release is sent only
        // while the canvas is still shown.
        if (game.canvas.visible) game.canvas.keyReleased(code);
        frames(1);
        // At most 10 more frames for the hero's action to end.
        for (int i = 0; i < 10 && hero().getAction(0) != 0; i++)
            frames(1);
    }

    /** A random source that draws the given numbers in turn. */
    static Random draws(final int... values) {
        // Only nextInt is scripted, and the values repeat in a cycle.
        return new Random() {
            int next;

            public int nextInt() {
                return values[next++ % values.length];
            }
        };
    }

    static UnitSquad hero() {
        return game.world.actors[0];
    }

    static void stillMonsters() {
        // Entries set to -2 are left alone; every other monster gets -1.
        for (int i = 0; game.world.actors[1] != null && i < game.world.actors[1].count; i++)
            if (game.world.actors[1].action[i] != -2) game.world.actors[1].action[i] = -1;
    }

    /** Puts the hero on the given cell of the current level, the way a link does. */
    static void place(int x, int z, int facing) {
        GameWorld w = game.world;
        // Index x*stride + mapDepth + z is layer y 1 of column (x, z).
        int stride = w.mapHeight * w.mapDepth;
        // The old cell gets its stashed byte back before the new cell is read, so the hero's
        // marker is never copied into the stash.
        w.grid[hero().posX[0] * stride + w.mapDepth + hero().posZ[0]] = hero().stash[0];
        hero().setPosition(x, 1, z, 0);
        hero().stash[0] = w.grid[x * stride + w.mapDepth + z];
        // The hero's marker is the last 10-byte row of cellData.
        w.grid[x * stride + w.mapDepth + z] = (byte) (w.cellData.length / 10 - 1);
        hero().setFacing(facing, 0);
        w.updateCamera(0);
    }

    static int objectAt(int x, int z) {
        GameWorld w = game.world;
        int cell = w.grid[x * w.mapHeight * w.mapDepth + w.mapDepth + z];
        // Bytes 9 and 8 of a cell's row form a 16-bit object index; for example 2 and 1 give
        // 2*256+1 = 513.
        return w.objectOffsets[(w.cellData[cell * 10 + 9] & 0xff) * 256 + (w.cellData[cell * 10 + 8] & 0xff)];
    }

    static int health() {
        return game.world.objectData[game.world.playerOffset + 4];
    }

    static boolean drawn(int rgb) {
        int[] pixels = new int[128 * 160];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) == rgb) return true;
        return false;
    }
}
