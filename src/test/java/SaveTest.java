/*
 * Checks that a game saved from the in-game menu survives another game and comes back on continue.
 * It also checks that death and reaching the exit both clear the save, that the exit's score code
 * is stored and shown as last score, and that the score code and the score record behave as
 * expected. A short saved record must end in an alert instead of a game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveTest extends GameTest {

    @Test
    public void menuSavesAndContinueResumesTheGame() throws Exception {
        newGame("Ann", "");
        stillMonsters();
        frames(2);
        // Breaks the crate and turns the hero so that continue can show the position, the facing,
        // the experience and the broken crate all restored.
        place(1, 1, 2);
        key(53);                                      // break the crate
        key(-4);                                      // face -x
        long xp = game.world.experience;
        key(-7);
        assertEquals(14, game.screen);
        choose(10);                                   // back to the game
        showGame();
        // After resuming, the first key only leaves phase 1; only the second one strikes with play
        // running.
        key(53);                                      // the key that closed the menu
        assertEquals(1, game.phase);
        key(53);
        assertEquals(3, game.phase);
        key(-7);
        choose(11);                                   // save
        // OK on the save alert returns to the in-game menu, because alertNext is 14.
        game.commandAction(game.ok, (Alert) waitFor(Alert.class));
        choose(12);                                   // quit to the main menu
        // A second game, for Bob, replaces the world so that continue must rebuild Ann's state
        // from slot 2.
        newGame("Bob", "");
        frames(1);
        key(-7);
        choose(12);
        choose(4);                                    // continue
        showGame();
        assertEquals(1, hero().posX[0]);
        assertEquals(1, hero().posZ[0]);
        assertEquals(3, hero().getFacing(0));
        assertEquals(xp, game.world.experience);
        assertEquals(1, game.world.getKind(objectAt(1, 2)));
        frames(2);
        assertEquals(3, game.phase);
    }

    @Test
    public void heroDiesAndTheSaveIsCleared() throws Exception {
        newGame("Ann", "");
        game.world.saveGame(2);
        place(3, 0, 2);                               // the raven stands ahead
        // With 1 health the raven's first hit ends the game.
        game.world.objectData[game.world.playerOffset + 4] = 1;
        for (int i = 0; i < 100 && current() == game.canvas; i++)
            frames(1);
        Alert result = (Alert) waitFor(Alert.class);
        assertEquals(IsoRPG.getString(3), result.getString());
        assertFalse(game.world.hasSave(2));
        game.commandAction(game.ok, result);
        List menu = (List) waitFor(List.class);
        // With slot 2 cleared the main menu drops continue, so help (label 5) becomes its second
        // entry.
        assertEquals(IsoRPG.getString(5), menu.getString(1));
    }

    @Test
    public void exitFinishesTheGameAndLastScoreShowsTheCode() throws Exception {
        newGame("Ann", "");
        stillMonsters();
        game.world.experience = 40;
        game.world.saveGame(2);
        place(4, 5, 1);
        frames(2);
        key(-1);                                      // to level 1: the gate opens the exit
        stillMonsters();
        place(1, 5, 3);
        key(-1);
        Alert result = (Alert) waitFor(Alert.class);
        // Reaching the exit with experience 40 must show text 17 and the code that encodeScore
        // gives for Ann and 40.
        String code = IsoRPG.encodeScore("Ann", 40);
        assertEquals(IsoRPG.getString(17) + " " + code, result.getString());
        assertFalse(game.world.hasSave(2));
        game.commandAction(game.ok, result);
        // The profile is cleared so the last score must come from record 1.
        game.profile[0] = game.profile[1] = "";
        choose(8);
        assertEquals("Ann: " + code, ((Alert) waitFor(Alert.class)).getString());
    }

    @Test
    public void scoreCodeDependsOnNameAndScore() {
        assertFalse(IsoRPG.encodeScore("Ann", 40).equals(IsoRPG.encodeScore("Bob", 40)));
        assertFalse(IsoRPG.encodeScore("Ann", 40).equals(IsoRPG.encodeScore("Ann", 41)));
    }

    @Test
    public void longNameAndCodeFitTheScoreRecord() {
        // A long name and its code must round-trip through record 1.
        game.profile[0] = "A hero with a very long name indeed";
        game.profile[1] = IsoRPG.encodeScore(game.profile[0], 123456);
        String code = game.profile[1];
        game.world.saveNames(1);
        game.profile[0] = game.profile[1] = "";
        assertTrue(game.world.loadNames(1));
        assertEquals("A hero with a very long name indeed", game.profile[0]);
        assertEquals(code, game.profile[1]);
    }

    @Test
    public void shortSavedRecordFailsToLoadCleanly() throws Exception {
        // Record 2 is only three bytes long, so continue must show text 0 instead of a game.
        game.writeRecord(new byte[] {1, 0, 0}, 2);
        game.setScreen(1);
        choose(4);
        assertEquals(IsoRPG.getString(0), ((Alert) waitFor(Alert.class)).getString());
    }
}
