import java.io.File;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run through its MIDlet in MicroEmulator with no window, then
 * lets its frame loop sleep and runs the frames itself, so that every test steps the same
 * frames the loop would. Keys go in as the host hands them to the Canvas.
 */
public class GameHarness
{
    /**
     * Negative codes are the emulated device's game and soft keys; 35 is the code of '#'.
     */
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            POUND = 35;

    private static boolean started;

    /** The scenes the start went through, in order, each once. */
    public static String startScenes = "";

    /**
     * Starts the game once: the logo with the music prompt, answered yes with the left soft key,
     * the credits, then the title, whose menu opens on a key.
     */
    public static synchronized void start() throws InterruptedException
    {
        if (!started)
        {
            // A fresh record store in the tests' own home folder, kept in files as the window's is.
            File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/bomber.rs");
            // Keeps progress and scores of earlier runs out; a missing file is fine.
            store.delete();
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
                    "GameMIDlet"});
            // The loop's next sleep lasts an hour; from then on the tests run the frames.
            GameApp.frameTime = 3600000;
            // Lets the loop reach its hour-long sleep before frameTime goes back to 66.
            Thread.sleep(500);
            GameApp.frameTime = 66;
            // Set before the waits, so a failed start never launches the emulator twice.
            started = true;
            until("music prompt", 200, new Condition()
            {
                public boolean holds()
                {
                    seen();
                    return GamePlay.currentScene == 0 && app().gamePlay.fadeStep == 24;
                }
            });
            press(SOFT_LEFT);
            until("title", 300, new Condition()
            {
                public boolean holds()
                {
                    seen();
                    return GamePlay.currentScene == 2 && GamePlay.phase == 2;
                }
            });
            press(FIRE);
            openTitleMenu();
        }
    }

    /**
     * Adds a scene only when it differs from the last one: scenes 0, 0, 1, 2 give " 0 1 2".
     */
    private static void seen()
    {
        String scene = " " + GamePlay.currentScene;
        if (!startScenes.endsWith(scene))
        {
            startScenes += scene;
        }
    }

    private static void openTitleMenu()
    {
        until("title menu", 100, new Condition()
        {
            public boolean holds()
            {
                return GamePlay.seqRunning && GamePlay.currentSeq == GamePlay.introSeq && GamePlay.slideStep == 1;
            }
        });
    }

    public static GameApp app()
    {
        return GamePlay.app;
    }

    public static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            app().tick();
        }
    }

    /** A key held for two frames, then let go. */
    public static void press(int keyCode)
    {
        // The frame after the release lets it take effect before any next key.
        app().keyPressed(keyCode);
        frames(2);
        app().keyReleased(keyCode);
        frames(1);
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Runs frames until the condition holds, failing after max frames. */
    public static void until(String what, int max, Condition condition)
    {
        // Checked before each frame, so a condition that already holds runs none.
        for (int i = 0; !condition.holds(); i++)
        {
            if (i == max)
            {
                throw new AssertionError("no " + what + " after " + max + " frames (scene " + GamePlay.currentScene + ")");
            }
            app().tick();
        }
    }

    /** Every line of the text shown fits the width it is wrapped at. */
    public static void assertLinesFit(int maxWidth)
    {
        frames(1);
        for (int i = 0; i < Draw.sectorCount; i++)
        {
            // Line i runs from sectorBounds[2i] to sectorBounds[2i + 1].
            String line = Draw.currentText.substring(Draw.sectorBounds[i << 1], Draw.sectorBounds[(i << 1) + 1]);
            if (GameApp.font.stringWidth(line) > maxWidth)
            {
                throw new AssertionError("line " + i + ": " + line);
            }
        }
    }

    /** Starts the game if need be, then goes back to the title menu as its menus do. */
    public static void toTitleMenu() throws InterruptedException
    {
        start();
        // Already in the title menu, nothing changes and no frame runs.
        if (GamePlay.currentScene != 2 || GamePlay.currentSeq != GamePlay.introSeq || !GamePlay.seqRunning)
        {
            GamePlay.seqRunning = false;
            GamePlay.resume();
            GamePlay.clearSoftKeys();
            app().gamePlay.changeScene(2);
            // Phase 3 comes after the phase 2 at which start pressed a key, so the menu opens
            // without one.
            GamePlay.phase = 3;
            openTitleMenu();
        }
    }
}
