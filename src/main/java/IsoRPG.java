/*
 * Runs the game as a MIDlet. startApp loads the text table, builds the world, the sound manager
 * and the game canvas, and shows a splash canvas; setFlag ignores its arguments and opens the main
 * menu. setScreen turns screen numbers into LCDUI lists, forms and alerts. commandAction maps the
 * chosen list index back through items to a label number and acts on that number, so each menu
 * label also serves as its action code. Key events are filtered by phase and keyBusy, and
 * updateFrame steps the world once per frame. Saves and scores live as numbered records in the
 * record store "IsoRPG".
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 *  The MIDlet: creates the world, the canvases and the sound manager,
 *  and switches between the screens
 */
public class IsoRPG extends MIDlet implements CommandListener {

    // settings: [0] sound, [1] vibration
    static boolean[] settings = {true, true};

    /**
     * Loaded once in startApp, and getString indexes it directly. If the resource is missing the
     * array is empty, so every getString call then throws.
     */
    static String[] strings;

    /**
     * Replaced by a fresh GameWorld on each new game and each continue, so anything holding the
     * old world keeps stale state.
     */
    GameWorld world;
    GameCanvas canvas;
    SoundManager sound;

    // screens: 0 message, 1 main menu, 2 back to play, 3 new game, 4 result,
    // 5 settings, 8 help, 13 the game, 14 the in-game menu
    int screen;
    /**
     * 2 is set when a new game starts, and the next updateFrame turns it into 3. At 3 keyDown
     * records presses; at 0 or 1 keyUp records releases. Resuming from the in-game menu sets 1.
     */
    int phase;
    int gameMode;
    /**
     * When it is 1, the next updateFrame clears the world's message and resets it to 0.
     */
    int loadingState;
    int menuMode;
    int selectedSlot;
    boolean menuOpen;
    boolean interrupted;

    /**
     * 0xffff is the starting value. keyDown and keyUp overwrite it only while keyBusy is false.
     */
    int pendingKey = 0xffff;
    boolean keyBusy;
    boolean ignoreKey;

    // [0] player's name, [1] score code, [2] hero's name, [3] second entry
    String[] profile = {"", "", "", ""};

    private List menu;
    /**
     * The label numbers of the list on screen, in display order, so getSelectedIndex maps straight
     * back to a label code.
     */
    private int[] items;
    private Form form;
    /**
     * The screen that Back, or OK on the settings form, returns to. It is recorded before the
     * settings or help form replaces the screen.
     */
    private int backScreen;
    /**
     * The screen passed to setScreen when any command fires on the alert.
     */
    private int alertNext;
    final Command ok = new Command("OK", Command.OK, 1);
    final Command back = new Command("Back", Command.BACK, 1);

    protected void startApp() {
        // A second startApp, after a pause, finds the world built and leaves everything as it is.
        if (world != null) return;
        try {
            strings = readTexts("strings");
        } catch (IOException e) {
            // With no text table the MIDlet still starts, but any later getString call fails on
            // the empty array.
            strings = new String[0];
        }
        world = new GameWorld(this);
        sound = new SoundManager();
        canvas = new GameCanvas(this, 0, 0x1000);
        canvas.startLoop(true, false);
        // The splash becomes the current screen while the game canvas, whose loop already runs,
        // stays hidden.
        GameCanvas splash = new GameCanvas(this, 3000, 0);
        Display.getDisplay(this).setCurrent(splash);
        splash.startLoop(false, true);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops only the game canvas loop by clearing its flag.
        canvas.running = false;
    }

    /** Draws the splash, or the game with the world's message over it. */
    public void render(Graphics g) {
        // The screen is drawn as a fixed 128×160 area, with x 64 as the horizontal centre.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        // Until a map has created the actors, only title texts 1 and 39 are drawn.
        if (world.actors == null) {
            g.drawString(getString(1), 64, 60, Graphics.TOP | Graphics.HCENTER);
            g.drawString(getString(39), 64, 90, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        world.paint(g);
        if (world.message != null) {
            // The message sits on a black band 20 pixels high at y 70, so it stays readable over
            // the map.
            g.setColor(0);
            g.fillRect(0, 70, 128, 20);
            g.setColor(0xffffff);
            g.drawString(world.message, 64, 74, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // keys act when pressed while play runs, and when released while it waits for a key
    public void keyDown(int keyCode) {
        // Presses count only while play runs (phase 3).
        if (!keyBusy && phase == 3) pendingKey = keyCode;
    }

    public void keyUp(int keyCode) {
        // Releases count only in phases 0 and 1; phase 1 is set when play resumes from the menu.
        if (!keyBusy && phase < 2) pendingKey = keyCode;
    }

    public void updateFrame() {
        // The world steps before the phase changes, so a new game, set to phase 2, gets one update
        // before presses are accepted.
        world.update();
        if (phase == 2) phase = 3;
        if (loadingState == 1) {
            world.message = null;
            loadingState = 0;
        }
    }

    /** The splash is over. */
    public void setFlag(int flags, boolean on) {
        setScreen(1);
    }

    public void setMode(int mode) {
        gameMode = mode;
    }

    public void setScreen(int s) {
        // Cases 0, 2 and 4 return before screen is assigned, so the alerts and a plain resume keep
        // the previous screen number. An unknown number shows nothing new but is still stored.
        switch (s) {
        case 0:
            // The text index comes from the world's pendingValue. After OK the game canvas (13)
            // comes back.
            alert(getString(world.pendingValue), 13);
            return;
        case 1:
            // Label 4 (continue) is offered only when save slot 2 exists. Without it, label 5
            // becomes the second entry.
            showMenu(world.hasSave(2) ? new int[] {2, 4, 5, 7, 8, 9} : new int[] {2, 5, 7, 8, 9});
            break;
        case 2:
            phase = 3;
            return;
        case 3:
            form = new Form(getString(2));
            form.append(new TextField(getString(15), profile[2], 16, TextField.ANY));
            form.append(new TextField(getString(16), profile[3], 8, TextField.ANY));
            showForm(ok);
            break;
        case 4:
            // Only result text 17 gets the stored score code appended. OK then leads to the main
            // menu.
            alert(getString(world.pendingValue) + (world.pendingValue == 17 ? " " + profile[1] : ""), 1);
            return;
        case 5:
            // Saved before screen becomes 5, so OK or Back returns to the main menu or the in-game
            // menu, whichever opened settings.
            backScreen = screen;
            form = new Form(getString(7));
            ChoiceGroup choice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {getString(21), getString(23)}, null);
            // Element 0 is sound and element 1 is vibration, in the same order as the two choices.
            choice.setSelectedFlags(settings);
            form.append(choice);
            showForm(ok);
            break;
        case 8:
            // Shows whatever form is current, with Back only. Label 5 in commandAction builds that
            // form and fills it through setHelpText.
            showForm(null);
            break;
        case 13:
            Display.getDisplay(this).setCurrent(canvas);
            break;
        case 14:
            showMenu(new int[] {10, 11, 5, 7, 12});
            break;
        }
        screen = s;
    }

    private void showMenu(int[] labels) {
        items = labels;
        menu = new List(getString(1), List.IMPLICIT);
        for (int i = 0; i < labels.length; i++)
            menu.append(getString(labels[i]), null);
        menu.setCommandListener(this);
        Display.getDisplay(this).setCurrent(menu);
    }

    private void showForm(Command command) {
        // Passing null leaves Back as the only command.
        if (command != null) form.addCommand(command);
        form.addCommand(back);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    private void alert(String text, int next) {
        Alert a = new Alert(getString(1), text, null, null);
        // A FOREVER timeout keeps the alert up until OK, so alertNext always decides what follows.
        a.setTimeout(Alert.FOREVER);
        a.addCommand(ok);
        a.setCommandListener(this);
        alertNext = next;
        Display.getDisplay(this).setCurrent(a);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command on an alert counts as OK, so this test must come before the Back and OK
        // checks.
        if (d instanceof Alert) {
            setScreen(alertNext);
        } else if (c == back) {
            // Back on the new-game form (3) goes to the main menu; every other form goes to
            // backScreen.
            setScreen(screen == 3 ? 1 : backScreen);
        } else if (c == ok && screen == 3) {
            // The name is stored both as the player's name and as the hero's name.
            profile[0] = profile[2] = ((TextField) form.get(0)).getString();
            profile[3] = ((TextField) form.get(1)).getString();
            world = new GameWorld(this);
            // A fresh world loads its map before the mode and phase are set. Phase 2 becomes 3
            // after the first updateFrame.
            world.loadMap(true);
            setMode(3);
            phase = 2;
            setScreen(13);
        } else if (c == ok) {
            ((ChoiceGroup) form.get(0)).getSelectedFlags(settings);
            setScreen(backScreen);
        } else switch (items[menu.getSelectedIndex()]) {
        case 2:
            setScreen(3);
            break;
        case 4:
            world = new GameWorld(this);
            // Continue replaces the world with an empty one. Loading and the switch to the game
            // are left to the started thread.
            new NewGameThread(this).start();
            break;
        case 5:
            backScreen = screen;
            form = new Form(getString(5));
            new HelpThread(this).start();
            break;
        case 7:
            setScreen(5);
            break;
        case 8:
            // loadNames fills profile[0] and profile[1] from record 1. If it fails, text 33 is
            // shown.
            alert(world.loadNames(1) ? profile[0] + ": " + profile[1] : getString(33), 1);
            break;
        case 9:
            destroyApp(true);
            notifyDestroyed();
            break;
        case 10:
            // Phase 1 makes play wait for a released key before it runs again.
            phase = 1;
            ignoreKey = true;
            setScreen(13);
            break;
        case 11:
            world.saveGame(2);
            // After OK the in-game menu (14) returns.
            alert(getString(30), 14);
            break;
        case 12:
            setScreen(1);
            break;
        }
    }

    public void playSound(int flags) {
        // Bit i of flags plays sound i, for bits 0 to 9. For example, flags 10 (binary 1010) plays
        // sounds 1 and 3.
        for (int i = 0; i < 10; i++)
            if ((flags >> i & 1) != 0) sound.play(i);
    }

    public void vibrate(int ms) {
        // Only the vibration setting is checked here.
        if (settings[1]) Display.getDisplay(this).vibrate(ms);
    }

    static String getString(int index) {
        return strings[index];
    }

    /** Text {@code index} of the text resource {@code name}: one text a line. */
    String getText(int index, String name) {
        try {
            // The whole resource is read again on every call. A missing resource gives "", but an
            // index past its last line throws.
            return readTexts(name)[index];
        } catch (IOException e) {
            return "";
        }
    }

    private static String[] readTexts(String name) throws IOException {
        InputStream is = GameWorld.openResource(IsoRPG.class, "/" + name);
        // A missing resource becomes an IOException carrying its name, which both callers catch.
        if (is == null) throw new IOException(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1; )
            data.write(b);
        is.close();
        // The bytes are decoded as UTF-8 only once all have been read, so multi-byte characters
        // are never split.
        String text = new String(data.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Splits on '\n' only, so any '\r' stays in the text. "a\nb" gives {"a", "b"}, and a final
        // newline adds no empty entry, so "a\n" gives {"a"}.
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
            lines.addElement(text.substring(start, end));
        if (start < text.length())
            lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void setHelpText(IsoRPG game, String text) {
        // Appends to whatever form is current, so it must run while the help form is held in form.
        game.form.append(text);
    }

    /** The score code: the score and a check of the name and the score, in base 36. */
    static String encodeScore(String name, long score) {
        // Starts from the score and folds in each character as check*31 + char, wrapping on long
        // overflow. Only the low 24 bits are kept, in upper-case base 36. For name "A" and score
        // 1: 1*31 + 65 = 96, which is 2*36 + 24, giving "1-2O".
        long check = score;
        for (int i = 0; i < name.length(); i++)
            check = check * 31 + name.charAt(i);
        return score + "-" + Long.toString(check & 0xffffffL, 36).toUpperCase();
    }

    byte[] readRecord(int id) {
        try {
            // The store is created if absent and closed on every path. Any failure, such as a
            // missing id, yields null.
            RecordStore store = RecordStore.openRecordStore("IsoRPG", true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    int writeRecord(byte[] data, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("IsoRPG", true);
            try {
                // Record ids start at 1 and only grow, so empty records are added until id exists.
                // In an empty store, id 2 adds records 1 and 2, and then setRecord overwrites 2.
                while (store.getNextRecordID() <= id)
                    store.addRecord(null, 0, 0);
                store.setRecord(id, data, 0, data.length);
                return id;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including null data, returns -1 instead of the id.
            return -1;
        }
    }
}
