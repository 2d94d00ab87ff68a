/*
 * Checks that the help screen shows its texts and returns to whichever menu opened it, and that
 * the two settings switch the sound players and the device vibration. It also checks that a struck
 * monster's sound starts and that a later sound stops it. The tests drive the running MIDlet
 * through the GameTest helpers.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class HelpSoundTest extends GameTest {

    @Test
    public void helpShowsTheTextAndTheKeysThenGoesBack() throws Exception {
        game.setScreen(1);
        choose(5);
        Form help = (Form) waitFor(Form.class);
        // The first item is text 0 of the add_en resource, and the second lists the keys.
        assertEquals(game.getText(0, "add_en"), ((StringItem) help.get(0)).getText());
        String keys = ((StringItem) help.get(1)).getText();
        assertTrue(keys, keys.startsWith("\n\n2, Up: forward\n8, Down: back\n4, Left: turn left\n6, Right: turn right\n"
                + "5, Fire, Left soft key: strike\n7: step left\n9: step right\n0: stats\nRight soft key: menu"));
        // Back returns to the main menu, whose first entry is label 2.
        game.commandAction(game.back, help);
        assertEquals(IsoRPG.getString(2), ((List) waitFor(List.class)).getString(0));
        newGame("Ann", "");
        frames(1);
        // Key -7 opens the in-game menu, so here help is reached from inside the game.
        key(-7);
        choose(5);
        game.commandAction(game.back, waitFor(Form.class));
        // The in-game menu's first entry is label 10, which shows that Back used backScreen rather
        // than the main menu.
        assertEquals(IsoRPG.getString(10), ((List) waitFor(List.class)).getString(0));
    }

    @Test
    public void settingsSwitchSoundAndVibration() throws Exception {
        // An array so that the anonymous handler can count into it.
        final int[] vibrations = {0};
        final Device device = DeviceFactory.getDevice();
        // The proxy counts vibrate calls and passes every call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) vibrations[0]++;
                        return method.invoke(device, args);
                    }
                }));
        try {
            // Stops every player first, so a player left running by another test cannot pass the
            // check.
            stopSounds();
            switchSettings(false, false);
            game.playSound(1 << 2);
            game.vibrate(60);
            // With sound off, player 2 is expected to stay prefetched instead of starting.
            assertEquals(Player.PREFETCHED, ((Player) game.sound.players[2]).getState());
            assertEquals(0, vibrations[0]);
            switchSettings(true, true);
            game.playSound(1 << 2);
            game.vibrate(60);
            assertEquals(Player.STARTED, ((Player) game.sound.players[2]).getState());
            assertEquals(1, vibrations[0]);
        } finally {
            // Restores the real device so that later tests do not count through the proxy.
            DeviceFactory.setDevice(device);
        }
    }

    private void stopSounds() {
        for (int i = 0; i < 10; i++)
            game.sound.stop(i);
    }

    private void switchSettings(boolean sound, boolean vibration) throws Exception {
        game.setScreen(1);
        choose(7);
        Form form = (Form) waitFor(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {sound, vibration});
        // OK on the settings form copies the flags into IsoRPG.settings.
        game.commandAction(game.ok, form);
        assertEquals(sound, IsoRPG.settings[0]);
        assertEquals(vibration, IsoRPG.settings[1]);
    }

    @Test
    public void struckMonsterPlaysItsSoundAndHigherLevelsStopLowerOnes() throws Exception {
        newGame("Ann", "");
        place(3, 0, 2);                               // the raven stands ahead, waiting to strike
        game.world.objectData[objectAt(3, 1) + 19] = 127;
        // Strikes, up to 20 times, until the raven's sound (player 9) has started.
        for (int i = 0; i < 20 && ((Player) game.sound.players[9]).getState() != Player.STARTED; i++) {
            stopSounds();                             // without a sound device a player stays started
            key(53);
        }
        assertEquals(Player.STARTED, ((Player) game.sound.players[9]).getState());
        // Sound 3, played afterwards, must start and leave player 9 stopped.
        game.playSound(1 << 3);
        assertEquals(Player.STARTED, ((Player) game.sound.players[3]).getState());
        assertFalse(((Player) game.sound.players[9]).getState() == Player.STARTED);
    }
}
