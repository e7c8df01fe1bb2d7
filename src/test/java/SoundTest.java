/*
 * Walks through the title, the start of a stage, its 60-second alert, a loss, a win, a boss level
 * and the music options. After each, it reads SoundPlayer.current to see which tune was asked for,
 * with -1 once music is off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which tune each part of the game asks SoundPlayer for: 0 begin, 1 boss, 2 lose, 3 menu, 4 win, 5 alert. */
public class SoundTest
{
    @Test
    public void eachSceneAsksForItsTuneAndMusicOffSilencesThemAll() throws Exception
    {
        GameHarness.toTitleMenu();
        GameHarness.frames(2);
        assertEquals("the title plays the menu tune", 3, SoundPlayer.current);

        Stage.start(1);
        assertEquals("a stage begins with its tune", 0, SoundPlayer.current);
        // 61 seconds is just above the alert, so within 40 frames the countdown passes 60; one
        // more frame lets the alert start.
        GamePlay.timeLeft = 61;
        GameHarness.until("60 seconds left", 40, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.timeLeft < 60;
            }
        });
        GameHarness.frames(1);
        assertEquals("60 seconds left sounds the alert", 5, SoundPlayer.current);
        GamePlay.timeLeft = 1;
        Stage.untilResult(0);
        GameHarness.frames(1);
        assertEquals("a loss", 2, SoundPlayer.current);

        Stage.start(1);
        Stage.removeEnemiesBut(null);
        // The exit's tile is cleared and thirty frames pass so the exit can open before the player
        // is placed on it.
        LevelData.clearTile(Sprite.portal.screenX / 16, Sprite.portal.screenY / 16);
        GameHarness.frames(30);
        Stage.place(Stage.player(), Sprite.portal.screenX / 16, Sprite.portal.screenY / 16);
        Stage.untilResult(2);
        GameHarness.frames(1);
        assertEquals("a win", 4, SoundPlayer.current);

        Stage.start(9);
        assertEquals("a boss level plays the boss tune", 1, SoundPlayer.current);

        GameHarness.toTitleMenu();
        // Text 2 opens the options; 12 turns music off and 13 on again, and the title must stay
        // silent in between.
        Menus.choose(GamePlay.introSeq, 2);
        Menus.choose(GamePlay.optionSeq, 12);
        assertEquals("music off stops the tune", -1, SoundPlayer.current);
        Menus.back(GamePlay.optionSeq);
        Menus.settle(GamePlay.introSeq);
        assertEquals("and keeps the title's silent", -1, SoundPlayer.current);
        Menus.choose(GamePlay.introSeq, 2);
        Menus.choose(GamePlay.optionSeq, 13);
        assertEquals("music on plays the scene's tune again", 3, SoundPlayer.current);
        Menus.back(GamePlay.optionSeq);
    }
}
