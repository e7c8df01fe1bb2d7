import org.microemu.app.Headless;

/**
 * Starts the game once per test run through its MIDlet in MicroEmulator with no window, and
 * drives it with the keys a player presses. The game runs its own frame loop meanwhile.
 */
public class GameHarness
{
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    public static synchronized void start()
    {
        if (!started)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            started = true;
        }
    }

    /** Starts the game if need be and answers the music prompt, until the title menu shows. */
    public static void toTitleMenu() throws InterruptedException
    {
        start();
        if (GamePlay.currentScene == 2 && GamePlay.currentSeq == GamePlay.introSeq && GamePlay.seqRunning)
        {
            return;
        }
        waitFor("the music prompt", new Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 0 && GamePlay.app.gamePlay.fadeStep == 24;
            }
        });
        press(SOFT_LEFT);
        waitFor("the title", new Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 2 && GamePlay.phase == 2;
            }
        });
        press(FIRE);
        waitFor("the title menu", new Condition()
        {
            public boolean holds()
            {
                return GamePlay.seqRunning && GamePlay.currentSeq == GamePlay.introSeq && GamePlay.slideStep == 1;
            }
        });
    }

    /** A key pressed for two frames, then let go. */
    public static void press(int keyCode) throws InterruptedException
    {
        GamePlay.app.keyPressed(keyCode);
        Thread.sleep(3 * GameApp.frameTime);
        GamePlay.app.keyReleased(keyCode);
        Thread.sleep(2 * GameApp.frameTime);
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Waits up to 20 s for the condition, and fails the test without it. */
    public static void waitFor(String what, Condition condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (scene " + GamePlay.currentScene + ")");
            }
            Thread.sleep(10);
        }
    }
}
