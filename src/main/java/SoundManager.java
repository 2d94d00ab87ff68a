/*
 * Plays sounds described by rows of soundTable, with one MMAPI Player per row kept in players at
 * the same index. The constructor prefetches every row marked for preloading. play looks a sound
 * up by id, stops lower-level sounds, then starts it directly or through a SoundLoopThread. That
 * thread calls back into loadPlayer and startPlayer through the static accessors. A player starts
 * only when it is prefetched and the last started one is not still playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {


    public byte[][] soundTable = {
        {0,  0, 1,   1, 6, 0, 0, 0, 0},
        {1,  1, 1,   1, 6, 0, 0, 0, 0},
        {2,  2, 1,   1, 6, 0, 0, 0, 1},
        {3,  3, 1,   1, 6, 0, 0, 0, 2},
        {4,  4, 1,   1, 6, 0, 0, 0, 0},
        {5,  5, 1,   1, 6, 0, 0, 0, 0},
        {6,  6, 1,   1, 6, 0, 0, 0, 0},
        {7,  7, 1,   1, 6, 0, 0, 0, 1},
        {8,  8, 1,   1, 6, 0, 0, 0, 1},
        {9,  9, 1,   1, 6, 0, 0, 0, 0},
    };
    // columns: id, file number, preload, keep after play, type (6 midi, 7 imelody, 9 amr), loop count, -, start in thread, level


    Object[] players;

    /**
     * Row chosen by the latest play call; SoundLoopThread reads it when it runs.
     */
    private int currentIndex;
    private int playingIndex;


    public SoundManager() {
        players=new Object[soundTable.length];
        for (int i=0;i<soundTable.length;i++)
        {
            // Every row in the table sets column 2, so all ten players are created and prefetched
            // here.
            if (soundTable[i][2]==1)
                loadPlayer(i);
        }
    }


    public void play(int soundId) {
        if (IsoRPG.settings[0]==false) return;//disabled

        currentIndex=findIndex(soundId);
        if (currentIndex<0) return;//not found

        //stop all other sound which have smaller level
        for (int i=0;i<players.length;i++)
        {
            // Sound 3 has level 2, so every row with level 0 or 1 is stopped; sound 0 has level 0
            // and stops nothing. stop takes an id, and passing i works because each row's id
            // equals its row number.
            if (soundTable[i][8]<soundTable[currentIndex][8])
                stop(i);
        }


        // No row sets column 7, so with this table play always starts sounds directly.
        if (soundTable[currentIndex][7]==1)//start in a separate thread
        {
            SoundLoopThread slt=new SoundLoopThread(this);
            slt.start();
        }
        else//start directly
        {
            if (soundTable[currentIndex][2]==1) startPlayer(currentIndex);
            else
            {
                loadPlayer(currentIndex);
                startPlayer(currentIndex);
            }
         }



    }



    public void stop(int soundId) {
        int index=findIndex(soundId);
        if (index<0) return;//not found
        stopPlayer(index);
    }


    private void stopPlayer(int index)
    {
        switch(soundTable[index][4])
        {
             case 6://midi
             case 7://imelody
              case 9://amr
                  if (players[index]!=null)
                  {
                      Player player=(Player)players[index];
                      try
                      {
                           player.stop();
                           // Rewinds so the next start plays from the beginning. If stop throws,
                           // the rewind is skipped and the exception ignored.
                           player.setMediaTime(0);
                      } catch (Exception e){}

                  }
                 break;
       }

    }


     private void loadPlayer(int index)
    {
         if (players[index]!=null) return;

        String ext=null;
        String type=null;
        switch(soundTable[index][4])
        {
             case 6://midi
                  ext=".mid"; type="audio/midi"; break;

              case 7://imelody
                  ext=".iml"; type="audio/imelody"; break;

              case 9://amr
                  ext=".amr"; type="audio/amr"; break;
         }
        if (players[index]==null && ext!=null && type!=null)
        {
            // The path is /sounds/ plus the file number and the extension, so row 3 loads
            // /sounds/3.mid.
            InputStream in=getClass().getResourceAsStream
                                      (new StringBuffer().append("/sounds/")
                                      .append(soundTable[index][1]).append(ext).toString());

            try
            {
                // If createPlayer throws, the slot stays null. If prefetch throws, the slot keeps
                // a player that startPlayer refuses because it is not PREFETCHED.
                players[index]=Manager.createPlayer(in, type);
                if (players[index]!=null) ((Player)players[index]).prefetch();
            } catch (Exception e){}

        }


    }


    private void startPlayer(int index)
    {
        switch(soundTable[index][4])
        {
             case 6://midi
             case 7://imelody
              case 9://amr
                  if (players[index]!=null)
                  {
                      Player player=(Player)players[index];
                      if (player.getState()==Player.PREFETCHED)
                      {
                          // A new sound never cuts off the last started one while it is still
                          // playing; only play's level check can stop that one first.
                          if (players[playingIndex]==null || ((Player)players[playingIndex]).getState()!=Player.STARTED)
                          {
                                {
                                     // Column 5 below zero loops forever; otherwise the sound
                                     // plays column 5 + 1 times, so the table's 0 plays once.
                                     if (soundTable[index][5] < 0) player.setLoopCount(-1);
                                     else player.setLoopCount(soundTable[index][5] + 1);
                                     try
                                     {
                                         player.start();
                                         try
                                         {
                                              player.setMediaTime(0);
                                         } catch (Exception e){}
                                         playingIndex=index;
                                     } catch (Exception e){}
                                    // Rows with column 3 set to 0 drop their player reference
                                    // after one start attempt.
                                    if (soundTable[index][3]==0) players[index]=null;
                                }
                          }
                      }
                  }

                 break;
       }
    }


//find by sound id
    private int findIndex(int id) {

        // Linear search that returns the first row whose id matches, or -1.
        for (int i=0;i<soundTable.length;i++)
        {
            if (soundTable[i][0]==id) return i;
        }

        return -1;
    }


    static int getCurrentIndex(SoundManager sm) {
        return sm.currentIndex;
    }

    static void accessStartPlayer(SoundManager sm, int index) {
        sm.startPlayer(index);
    }

    static void accessLoadPlayer(SoundManager sm, int index) {
        sm.loadPlayer(index);
    }

}
