import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: logo, music prompt, credits, then the title, whose menu opens on a key. */
public class StartTest
{
    @Test
    public void theMidletReachesTheTitleMenu() throws Exception
    {
        GameHarness.start();
        // Scenes in entry order: loading 1, logo 0, title 2.
        assertEquals("loading, logo, loading, title", " 1 0 1 2", GameHarness.startScenes);
        GameHarness.toTitleMenu();
        assertEquals(2, GamePlay.currentScene);
        // The title menu runs the intro sequence.
        assertTrue(GamePlay.seqRunning);
        assertTrue(GamePlay.currentSeq == GamePlay.introSeq);
    }
}
