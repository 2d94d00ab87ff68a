/**
 * Drives the canvas in one of two ways. With flag bit 0x1000 it runs a fixed-rate update-and-paint
 * loop until running turns false. Otherwise it waits once, up to the canvas wait time or until a
 * key release notifies it, then sets flag 0x0400 on the game.
 */
public class RenderThread
          extends Thread {

  private final GameCanvas canvas;

  public RenderThread(GameCanvas canvas) {
      this.canvas = canvas;
  }

  public void run() {
            if ((GameCanvas.getFlags(canvas) & 0x1000) != 0) {
                // The do-while makes at least one pass even if running is already false.
                do {
                    GameCanvas.setLastFrameTime(canvas, System.currentTimeMillis());
                    if (canvas.visible) {
                        GameCanvas.getGame(canvas).updateFrame();
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    
                    long elapsed = System.currentTimeMillis() - GameCanvas.getLastFrameTime(canvas);
                    // Sleeps out the rest of the frame period. With a 200 ms delay and a 70 ms
                    // frame it sleeps 130 ms; a frame over 200 ms gets no sleep.
                    if (elapsed < GameCanvas.getFrameDelay(canvas)) try {
                        Thread.sleep(GameCanvas.getFrameDelay(canvas) - elapsed);
                    } catch (InterruptedException ie) {}
                    
                } while (canvas.running);
            } else {
                try {
                    synchronized (this) {
                        // A wait time of 0 waits until notified.
                        wait(GameCanvas.getWaitTime(canvas));
                    }
                } catch (Exception e) {
                }
                GameCanvas.getGame(canvas).setFlag(GameCanvas.getFlags(canvas) | 0x0400, false);
            }
  }
    

}
