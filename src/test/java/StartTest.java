/*
 * Launches the game, releases a key on its first screen, checks the five menu entries in order,
 * then picks an entry and checks that the game canvas has stopped and the game is no longer the
 * current MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void splashEndsOnAKeyThenMainMenuAndExit() throws Exception {
        IsoRPG game = GameTest.launch();
        // Polls at most 5000 times with 2 ms sleeps, about ten seconds, until a screen is shown.
        for (int i = 0; i < 5000 && Display.getDisplay(game).getCurrent() == null; i++)
            Thread.sleep(2);
        GameCanvas splash = (GameCanvas) Display.getDisplay(game).getCurrent();
        // The first screen is a canvas distinct from the game's own canvas.
        assertNotSame(game.canvas, splash);
        splash.keyReleased(-5);
        List menu = (List) GameTest.waitFor(List.class);
        String[] entries = {"New game", "Help", "Settings", "Last score", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
        GameTest.choose(9);
        assertFalse(game.canvas.running);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
