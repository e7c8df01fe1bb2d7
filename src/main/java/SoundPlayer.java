import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's tunes, played one at a time through MMAPI from /name.mid. */
public class SoundPlayer
{

    private static Player[] players = new Player[8];
    private static String[] names = new String[8];
    private static int count;
    /** The tune that plays, -1 for none. */
    public static int current = -1;
    private static boolean enabled = true;

    /** Music off stops the tune that plays and keeps every later one silent. */
    public static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stop();
        }
    }

    /**
     * Makes a player for /name.mid and returns its id, the same id each time for one name. A
     * player that can't be made is logged.
     */
    public static int load(String name)
    {
        int id = 0;
        // The same name always finds the same id.
        while (id < count && !name.equals(names[id]))
        {
            id++;
        }
        if (id == count)
        {
            // Names are kept even when the player fails, and at most 8 fit.
            names[count++] = name;
        }
        try
        {
            InputStream in = SoundPlayer.class.getResourceAsStream("/" + name + ".mid");
            players[id] = Manager.createPlayer(in, "audio/midi");
            players[id].realize();
        }
        catch (Exception e)
        {
            // A null player makes play and release skip this id.
            players[id] = null;
            GameApp.log("sound " + name + " can't be loaded: " + e);
        }
        return id;
    }

    /** Plays tune id loops times, -1 without end, stopping the one before. */
    public static void play(int id, int loops)
    {
        if (!enabled || id < 0 || id >= count || players[id] == null)
        {
            return;
        }
        // Stopping first keeps one tune at a time.
        stop();
        current = id;
        try
        {
            players[id].setLoopCount(loops);
            players[id].start();
        }
        catch (Exception e)
        {
            GameApp.log("sound " + id + " can't play: " + e);
        }
    }

    private static void stop()
    {
        if (current >= 0 && players[current] != null)
        {
            try
            {
                players[current].stop();
            }
            catch (Exception e)
            {
                GameApp.log("sound " + current + " can't stop: " + e);
            }
        }
        // current becomes -1 even when stopping failed.
        current = -1;
    }

    public static void release(int id)
    {
        if (id < 0 || id >= count || players[id] == null)
        {
            return;
        }
        if (current == id)
        {
            stop();
        }
        // After close the id plays nothing until it is loaded again.
        players[id].close();
        players[id] = null;
    }
}
