/*
 * Plays levels 0 and 1 through the running MIDlet, stepping frames by hand and sending key codes.
 * Negative codes are device keys, and 48 to 57 are the digits of the help text's key list. The
 * tests cover the first frame's drawing, movement and blocking, combat and rank, every level
 * object, the level link, play halting while the canvas is hidden, special hero names, walkability
 * and the damage roll bounds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends GameTest {

    @Test
    public void newGameShowsLevelZeroWithHeroAndMonster() throws Exception {
        newGame("Ann", "");
        // Starting a game leaves screen 13 with the canvas shown and the hero at cell (0, 1, 0) of
        // map 0.
        assertEquals(13, game.screen);
        assertSame(game.canvas, current());
        assertEquals(0, game.world.currentMap);
        assertEquals(0, hero().posX[0]);
        assertEquals(1, hero().posY[0]);
        assertEquals(0, hero().posZ[0]);
        frames(2);
        assertEquals(3, game.phase);
        // drawn scans the 128×160 image for an exact colour, so each check only shows that some
        // pixel of that colour was painted.
        assertTrue("hero", drawn(0x00c800));
        assertTrue("raven", drawn(0xa000c8));
        assertTrue("health bar", drawn(0xff0000));
        assertTrue("top bar", drawn(0x203060));
        frames(16);
        UnitSquad ravens = game.world.actors[1];
        // After 16 more frames the raven's x + z sum must be below 4.
        assertTrue("the raven comes closer", ravens.posX[0] + ravens.posZ[0] < 4);
    }

    @Test
    public void heroWalksTurnsStepsAndIsStopped() throws Exception {
        newGame("Ann", "");
        // Freezes the monsters so that none of them blocks or hurts the hero during the moves.
        stillMonsters();
        frames(2);
        key(-3);                     // turn left: +x
        assertEquals(1, hero().getFacing(0));
        key(-1);                     // forward
        assertEquals(1, hero().posX[0]);
        key(56);                     // back
        assertEquals(0, hero().posX[0]);
        key(57);                     // step right: the lever stands there
        assertEquals(0, hero().posZ[0]);
        key(55);                     // step left: the map edge
        assertEquals(0, hero().posZ[0]);
        key(54);
        key(54);                     // turn right twice: -x, the map edge
        assertEquals(3, hero().getFacing(0));
        key(50);
        assertEquals(0, hero().posX[0]);
        place(1, 2, 2);              // before the wall row; the door is closed
        key(-1);
        assertEquals(2, hero().posZ[0]);
        place(2, 4, 2);              // before the gap
        key(-1);
        assertEquals(4, hero().posZ[0]);
        place(3, 4, 2);
        key(-1);                     // the camera follows the hero
        assertEquals(5, hero().posZ[0]);
        frames(10);
        // Ten frames after the move the camera has caught up with its target.
        assertEquals(game.world.targetX, game.world.cameraX);
    }

    @Test
    public void ravenHurtsTheHeroWhoKillsItAndRisesInRank() throws Exception {
        newGame("Ann", "");
        UnitSquad ravens = game.world.actors[1];
        place(3, 0, 2);                               // the raven stands ahead
        // 95 plus the 16 that the kill gives is 111, which is enough for rank 1 and its flash.
        game.world.experience = 95;
        frames(40);                                   // the raven strikes first
        // Strikes until the raven's action becomes -1.
        for (int i = 0; i < 60 && ravens.action[0] != -1; i++)
            key(53);
        assertEquals(-1, ravens.action[0]);
        assertTrue("the raven struck back", health() < 60);
        assertEquals(95 + 16, game.world.experience);
        assertEquals(1, game.world.rank);
        assertTrue("rank flash", game.world.flashTimer > 0);
        frames(4);
        // Four frames later the object on the raven's cell has kind 1.
        assertEquals(1, game.world.getKind(objectAt(3, 1)));
    }

    @Test
    public void levelZeroObjects() throws Exception {
        newGame("Ann", "");
        stillMonsters();
        GameWorld w = game.world;
        frames(2);
        int lever = w.cellLinkIndex[w.grid[w.mapDepth + 1]];
        // Copies the lever's three link entries to pool index 150 and points poolIndex there, so
        // the door still opens only if lookups go through poolIndex.
        System.arraycopy(w.linkPool, w.poolIndex[lever], w.linkPool, 150, 3);
        w.poolIndex[lever] = (byte) 150;              // where a level with longer link lists keeps it
        key(53);                                      // the lever ahead opens the door
        // Kind 1 on the door's object opens it. The walkability test shows kind 1 makes the door
        // cell walkable.
        assertEquals(1, w.getKind(objectAt(1, 3)));
        place(1, 4, 0);
        key(-1);
        // Facing 0 and moving forward from z 4 enters the opened door cell at z 3.
        assertEquals(3, hero().posZ[0]);

        place(2, 0, 2);                               // the sign
        key(53);
        Alert sign = (Alert) waitFor(Alert.class);
        assertEquals(IsoRPG.getString(18), sign.getString());
        game.commandAction(game.ok, sign);
        showGame();

        // Health starts at 30 so that the crate's bonus of 10 can be seen as 40.
        w.objectData[w.playerOffset + 4] = 30;
        place(1, 1, 2);                               // the crate hides a bonus
        long xp = w.experience;
        key(-5);                                      // goes on with play, or strikes if it never halted
        key(53);
        // After the sign's alert the canvas waits for a key, so play must be running again.
        assertEquals(3, game.phase);
        assertEquals(1, w.getKind(objectAt(1, 2)));
        assertEquals(40, health());
        assertEquals(xp + 10, w.experience);

        place(2, 2, 1);                               // the chest lets a raven out
        key(53);
        // The released raven is expected at (3, 2) with action 0.
        assertEquals(3, w.actors[1].posX[1]);
        assertEquals(2, w.actors[1].posZ[1]);
        assertEquals(0, w.actors[1].action[1]);
        stillMonsters();

        place(4, 2, 1);                               // the pickup
        w.objectData[w.playerOffset + 7] = 99;
        key(53);
        assertEquals(7, w.objectData[w.playerOffset + 6]);
        // Attack starts at 99 and the pickup must not push it past 100. Experience is then 15
        // above its value after the crate.
        assertEquals("attack stays within 100", 100, w.objectData[w.playerOffset + 7]);
        assertEquals(xp + 25, w.experience);

        place(0, 4, 2);                               // the pressure plate
        key(-1);
        assertEquals(5, hero().posZ[0]);
        // Stepping onto the plate shows text 19.
        assertEquals(IsoRPG.getString(19), ((Alert) waitFor(Alert.class)).getString());
    }

    @Test
    public void linkLoadsLevelOneAndItsObjectsWork() throws Exception {
        newGame("Ann", "");
        stillMonsters();
        GameWorld w = game.world;
        // Experience 20 is enough for the level 1 gate to open the exit, as the check on cell (0,
        // 5) shows.
        w.experience = 20;
        place(4, 5, 1);
        frames(2);
        key(-1);                                      // into the stairway
        assertEquals(1, w.currentMap);
        assertEquals(1, hero().posX[0]);
        assertEquals(0, hero().posZ[0]);
        frames(1);
        assertNull(w.message);
        assertEquals("the experience gate opened the exit", 0, w.getKind(objectAt(0, 5)));
        stillMonsters();

        place(3, 3, 1);                               // in the turret's line
        frames(12);
        // Twelve frames in the turret's line leave the hero at 55 health.
        assertEquals(55, health());
        frames(10);
        assertEquals("the spawner switched the turret off", 1, w.getKind(objectAt(5, 3)));
        int spawner = w.objectOffsets[(w.cellData[w.spawnCells[0] * 10 + 9] & 0xff) * 256
                + (w.cellData[w.spawnCells[0] * 10 + 8] & 0xff)];
        w.objectData[spawner + 4] = 24;               // a timer drawn from 20 to 23
        w.objectData[spawner + 5] = 0;
        // draws(-7) gives the spawner a fixed draw; the timer must land from 20 up to 23.
        w.random = draws(-7);
        frames(1);
        assertTrue(w.objectData[spawner + 5] >= 20 && w.objectData[spawner + 5] < 24);
        w.objectData[spawner + 4] = 20;
        w.objectData[spawner + 5] = 0;
        frames(1);
        // With the bound at 20 the timer is expected to be exactly 20.
        assertEquals(20, w.objectData[spawner + 5]);

        place(4, 3, 2);                               // onto the sleeping guard's cell
        key(-1);
        assertEquals(4, hero().posZ[0]);
        w.interactCell(3, 1, 2);                      // its lever wakes it: it steps aside
        assertEquals(0, w.actors[1].action[1]);
        assertTrue(w.actors[1].posX[1] != 4 || w.actors[1].posZ[1] != 4);
        // After the guard steps aside the hero's stash is -1.
        assertEquals(-1, hero().stash[0]);
        stillMonsters();

        place(3, 1, 2);                               // the lever wakes the sleeping guard
        key(53);
        assertTrue(w.actors[1].action[1] != -1);
        stillMonsters();

        place(3, 0, 1);                               // two crates: the counter teleports
        key(53);
        place(5, 1, 2);
        key(53);
        // Breaking the second crate moves the hero to (1, 5).
        assertEquals(1, hero().posX[0]);
        assertEquals(5, hero().posZ[0]);
    }

    @Test
    public void zeroShowsAndHidesTheStats() throws Exception {
        newGame("Ann", "");
        frames(2);
        key(48);
        // Key 0 toggles the stats view, which pauses the world.
        assertTrue(game.world.paused);
        key(48);
        assertFalse(game.world.paused);
    }

    @Test
    public void playHaltsWhileTheCanvasIsHiddenAndGoesOnAfterAKey() throws Exception {
        newGame("Ann", "");
        frames(2);
        Display.getDisplay(game).setCurrent(new Form("call"));
        waitFor(Form.class);
        Display.getDisplay(game).setCurrent(game.canvas);
        showGame();
        // Showing the canvas again leaves phase 1: the raven keeps its place for 20 frames until a
        // key resumes play.
        assertEquals(1, game.phase);
        byte x = game.world.actors[1].posX[0];
        frames(20);
        assertEquals(x, game.world.actors[1].posX[0]);
        key(53);
        assertEquals(3, game.phase);
    }

    @Test
    public void specialHeroesPlayAsRavenOrGuard() throws Exception {
        // The name is matched ignoring case, and the second entry must be "11": "12" gives a
        // normal game.
        newGame("hgraven", "11");
        assertTrue(game.world.specialMode);
        assertEquals(1, hero().side);
        assertEquals(50, health());
        newGame("HGguard", "11");
        assertEquals(2, hero().side);
        assertEquals(100, health());
        newGame("hgguard", "12");
        assertFalse(game.world.specialMode);
    }

    @Test
    public void walkabilityRules() throws Exception {
        newGame("Ann", "");
        GameWorld w = game.world;
        // Arguments are x, y and z; standing cells have y 1.
        assertTrue(w.isWalkable(1, 1, 0));
        assertFalse("floor level", w.isWalkable(1, 0, 0));
        assertFalse("off the map", w.isWalkable(6, 1, 0));
        assertFalse("gap", w.isWalkable(2, 1, 5));
        assertFalse("wall", w.isWalkable(0, 1, 3));
        assertFalse("the hero's cell", w.isWalkable(0, 1, 0));
        assertFalse("closed door", w.isWalkable(1, 1, 3));
        w.setKind(objectAt(1, 3), 1);
        assertTrue("open door", w.isWalkable(1, 1, 3));
    }

    @Test
    public void damageRollStaysWithinItsBounds() throws Exception {
        newGame("Ann", "");
        boolean missed = false;
        boolean hit = false;
        for (int i = 0; i < 300; i++) {
            int damage = hero().rollDamage(hero(), 0, game.world.actors[1], 0);
            // Over 300 rolls the damage stays from 0 to 4, with at least one miss and one hit.
            assertTrue("damage " + damage, damage >= 0 && damage <= 4);
            missed |= damage == 0;
            hit |= damage > 0;
        }
        assertTrue(missed && hit);
        GameWorld w = game.world;
        int raven = objectAt(3, 1);
        w.objectData[w.playerOffset + 5] = 2;         // damage 2 to 5, attack 3
        w.objectData[w.playerOffset + 6] = 6;
        w.objectData[w.playerOffset + 7] = 3;
        w.objectData[raven + 8] = 0;                  // armour 0 + 1, defence 4 + 1
        w.objectData[raven + 9] = 4;
        // draws returns the listed numbers in turn, so each roll below is fixed in advance.
        w.random = draws(-6, 1);                      // hit roll 6 of 0 to 7: a miss
        assertEquals(0, hero().rollDamage(hero(), 0, w.actors[1], 0));
        w.random = draws(-2, -3, 1);                  // hit roll 2: a hit; damage 2 + 3 - 1
        assertEquals(4, hero().rollDamage(hero(), 0, w.actors[1], 0));
    }
}
