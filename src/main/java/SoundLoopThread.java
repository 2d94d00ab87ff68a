/**
 * Starts the manager's current sound off the caller's thread, loading its player first when the
 * row was not preloaded. It reads the index when it runs, so it plays the sound selected last.
 */
class SoundLoopThread
        extends Thread {


    private final SoundManager soundManager;


    SoundLoopThread(SoundManager sm) {
        this.soundManager = sm;
    }


    public void run() {
        if (soundManager.soundTable[SoundManager.getCurrentIndex(soundManager)][2] == 1) SoundManager.accessStartPlayer(soundManager, SoundManager.getCurrentIndex(soundManager));
        else
        {
            SoundManager.accessLoadPlayer(soundManager, SoundManager.getCurrentIndex(soundManager));
            SoundManager.accessStartPlayer(soundManager, SoundManager.getCurrentIndex(soundManager));
        }
    }


}
