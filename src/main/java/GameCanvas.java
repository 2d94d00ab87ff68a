/*
 * Full-screen canvas that passes painting to the game and forwards key presses, repeats and
 * releases to it while flag bit 0x1000 is set. startLoop creates the render thread, which reads
 * the private timing fields through the static accessors below. A key release without that bit
 * locks on that thread, so startLoop must have run first. hideNotify counts the game's phase down
 * before it hides the canvas and pauses play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
        extends
        Canvas {

    private RenderThread renderThread;
    private IsoRPG game;
    /**
     * Target length of one frame in milliseconds for the render loop; it starts at 200.
     */
    private int frameDelay;
    private long lastFrameTime;
    private int waitTime;
    private int flags;

    public boolean running;
    public boolean visible;

    public GameCanvas(IsoRPG game, int waitTime, int flags) {
        super();
        frameDelay = 200;
        // "Full screen mode"
        setFullScreenMode(true);
        this.game = game;
        this.waitTime = waitTime;
        this.flags = flags;
    }

    public void setFrameDelay(int millis) {
        frameDelay = millis;
    }

    public void startLoop(boolean running, boolean focused) {
        this.running = running;
        this.visible = focused;
        renderThread = new RenderThread(this);
        renderThread.start();
    }

    public void paint(Graphics g) {
        game.render(g);
    }

    protected void keyPressed(int keyCode) {
        if ((flags & 0x1000) != 0) game.keyDown(keyCode);
    }

    protected void keyRepeated(int keyCode) {
       if ((flags & 0x1000) != 0) game.keyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if ((flags & 0x1000) != 0) game.keyUp(keyCode);
        else {
            // Without bit 0x1000, a release replaces all flags with 4 and cuts the render thread's
            // wait short. That thread then passes 4 | 0x0400 = 0x404 to setFlag.
            flags = 4;
            synchronized (renderThread) {
                renderThread.notifyAll();
            }
        }
    }

    public void hideNotify() {
        // Screen 13 costs an extra phase step. From phase 2, the first hide ends at 0 through the
        // final else, and a second hide ends at -1 and hides the canvas.
        if (game.screen == 13) {
            game.phase--;
        }
                      
        if (game.phase <= 0) {
            visible = false;
            // Phase is already at most zero here, so modes 1 and 5 mark the game interrupted and
            // every other mode pauses the world.
            if (game.gameMode == 1 || game.gameMode == 5) {
                if (game.phase <= 0) game.interrupted = true;
                else game.phase--;
            }

            else {
                if (game.phase <= 0) game.world.paused = true;
                else game.phase--;
            }
        }
        else game.phase--;
    }

    public void showNotify() {
        visible = true;
    }

    static int getFlags(GameCanvas canvas) {
        return canvas.flags;
    }

    static long setLastFrameTime(GameCanvas canvas, long time) {
        canvas.lastFrameTime = time;
        return time;
    }

    static IsoRPG getGame(GameCanvas canvas) {
        return canvas.game;
    }

    static long getLastFrameTime(GameCanvas canvas) {
        return canvas.lastFrameTime;
    }

    static int getFrameDelay(GameCanvas canvas) {
        return canvas.frameDelay;
    }

    static int getWaitTime(GameCanvas canvas) {
        return canvas.waitTime;
    }

}
