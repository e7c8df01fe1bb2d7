/*
 * Drives the title menu, its submenus, the pause menu, the item panel and the record store with
 * keys through the shared GameHarness frame loop, and checks the game's static fields after each
 * step. The game runs once for the whole run, so earlier tests leave their state behind. Each test
 * therefore reaches its start point through GameHarness.toTitleMenu or Stage.start. Some tests
 * write fields such as maxLevel, highScores or timeLeft directly, to reach a state in a few
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title menu, options, high scores, help, about, the pause menu, the item panel and the saves. */
public class MenusTest
{
    /**
     * Waits up to 200 frames for the given scene number; the text only labels the failure.
     */
    private static void until(String what, final int scene)
    {
        GameHarness.until(what, 200, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == scene;
            }
        });
    }

    @Test
    public void newGameAndContinueLeadToTheStoryTheTutorialAndTheMapsUnlockedLevels() throws Exception
    {
        GameHarness.toTitleMenu();
        // openRecordStore with false does not create the store, so this relies on the store the
        // game wrote while starting; record 1 is overwritten with zero bytes so continue finds no
        // progress.
        RecordStore store = RecordStore.openRecordStore("bomber", false);
        store.setRecord(1, new byte[0], 0, 0);
        store.closeRecordStore();
        GameHarness.toTitleMenu();
        Menus.settle(GamePlay.introSeq);
        // The second entry of the title menu is continue; ten frames later the title's menu must
        // still be running in scene 2.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(10);
        assertTrue("continue does nothing without progress", GamePlay.seqRunning && GamePlay.currentScene == 2);

        // Up returns to the first entry, which with no progress goes straight to the story, scene
        // 10.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        until("the story", 10);
        // The left soft key leaves the story for the tutorial prompt, where the entry with text 53
        // skips on to the map, scene 11.
        GameHarness.press(GameHarness.SOFT_LEFT);
        Menus.choose(GamePlay.tutorialSeq, 53);
        until("the map", 11);

        GameHarness.toTitleMenu();
        GamePlay.targetScore = 5000;
        // With progress now stored, the entry with text 0 first opens newGameSeq, the warning, and
        // 52 there goes on to the story.
        Menus.choose(GamePlay.introSeq, 0);
        Menus.choose(GamePlay.newGameSeq, 52);
        until("the story after the warning that progress exists", 10);
        // Reading record 1 back shows what the new game stored: its score must be 0, not a total
        // from earlier play.
        assertTrue(GamePlay.loadRecord(1));
        assertEquals("a new game keeps no total of the last one", 0, GamePlay.score);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // At the tutorial prompt 52 starts the tutorial stage, which runs with level 20.
        Menus.choose(GamePlay.tutorialSeq, 52);
        until("the tutorial", 6);
        assertEquals(20, GamePlay.level);

        // maxLevel 2 leaves three map entries unlocked, slots 0 to 2.
        GamePlay.maxLevel = 2;
        GamePlay.saveRecord(1);
        GameHarness.toTitleMenu();
        // The entry with text 1 now opens the map.
        Menus.choose(GamePlay.introSeq, 1);
        until("the map", 11);
        Menus.settle(GamePlay.levelSeq);
        // Worked: from slot 0 three presses go to 1, to 2, then back to 0, because slot 2 is the
        // last unlocked one.
        for (int i = 0; i < 3; i++)
        {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("the list wraps after the last unlocked level", 0, GamePlay.selectedSlot);
        // The entry with text 21 starts level index 2, which the wait below names level 3.
        Menus.choose(GamePlay.levelSeq, 21);
        until("level 3", 6);
        assertEquals(2, GamePlay.level);
    }

    @Test
    public void moreGamesAndExitHandTheAddressToTheHostOrQuit() throws Exception
    {
        GameHarness.toTitleMenu();
        // The entry with text 98 quits at once; quit is reset because later tests share the same
        // game.
        Menus.choose(GamePlay.introSeq, 98);
        assertTrue("more games quits after handing on its address", GameApp.quit);
        GameApp.quit = false;

        GameHarness.toTitleMenu();
        // Text 6 opens the more-games prompt: 53 declines and returns to the title menu, 52
        // accepts and shows scene 13.
        Menus.choose(GamePlay.introSeq, 6);
        Menus.choose(GamePlay.moreGameSeq, 53);
        Menus.settle(GamePlay.introSeq);
        Menus.choose(GamePlay.introSeq, 6);
        Menus.choose(GamePlay.moreGameSeq, 52);
        assertEquals("yes shows the more-games screen", 13, GamePlay.currentScene);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("whose right soft key quits", GameApp.quit);
        GameApp.quit = false;
    }

    @Test
    public void highScoresHelpAndAboutOpenFromTheTitleAndHelpFromThePauseMenu() throws Exception
    {
        GameHarness.toTitleMenu();
        Menus.choose(GamePlay.introSeq, 3);
        until("the high scores", 7);
        assertEquals(1, MenuScreen.mode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until("the title", 2);

        GameHarness.toTitleMenu();
        Menus.choose(GamePlay.introSeq, 4);
        until("help", 3);
        // Five frames of down must scroll; ten frames of up must end at exactly 0, so scrolling
        // stops at the top.
        Stage.hold(GameHarness.DOWN, 5);
        assertTrue("down scrolls the help", MenuScreen.scroll > 0);
        Stage.hold(GameHarness.UP, 10);
        assertEquals("up scrolls it back", 0, MenuScreen.scroll);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Menus.settle(GamePlay.introSeq);
        Menus.choose(GamePlay.introSeq, 5);
        until("about", 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Menus.settle(GamePlay.introSeq);

        // timeLeft is kept so that, after help is opened from the pause menu and the stage
        // resumed, the timer can be shown unchanged.
        Stage.start(1);
        int timeLeft = GamePlay.timeLeft;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Menus.choose(GamePlay.pauseSeq, 4);
        until("help over the stage", 3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Menus.choose(GamePlay.pauseSeq, 7);
        assertFalse("resume runs the same stage on", GameApp.isPaused);
        assertEquals(6, GamePlay.currentScene);
        assertEquals(timeLeft, GamePlay.timeLeft);
    }

    @Test
    public void thePauseMenuRestartsAfterAskingAndGoesBackToTheTitle() throws Exception
    {
        Stage.start(1);
        Sprite player = Stage.player();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Text 78 asks to restart and 52 confirms; the player sprite is compared by identity to
        // show the stage was built anew.
        Menus.choose(GamePlay.pauseSeq, 78);
        Menus.choose(GamePlay.restartSeq, 52);
        until("the stage again", 6);
        assertTrue("a new player", Stage.player() != player);
        // The restarted stage's dialogs and banners are cleared before the pause menu is opened
        // again.
        Stage.run();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Text 10 asks to exit, and 52 at that prompt returns to the title.
        Menus.choose(GamePlay.pauseSeq, 10);
        Menus.choose(GamePlay.exitSeq, 52);
        until("the title", 2);
        Menus.settle(GamePlay.introSeq);
    }

    @Test
    public void theItemPanelUsesAnItemUnlessItIsActiveOrAtItsLimit() throws Exception
    {
        Stage.start(1);
        // Two of item 0, one each of items 3 and 8, and speed at 5.
        GamePlay.itemCounts[0] = 2;
        GamePlay.itemCounts[3] = 1;
        GamePlay.itemCounts[8] = 1;
        GamePlay.powerUps[0] = 5;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until("the panel", 30, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.itemPanelOpen && GamePlay.slideState == 1;
            }
        });
        // Worked: speed 5 rises to 6 and one item is spent; at 6 a second press shows warning
        // state 2 and spends nothing.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("speed rises", 6, GamePlay.powerUps[0]);
        assertEquals(1, GamePlay.itemCounts[0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("at 6 the warning shows", 2, GamePlay.arrowState);
        assertEquals("and nothing is used", 1, GamePlay.itemCounts[0]);
        for (int i = 0; i < 3; i++)
        {
            // Three presses right from slot 0 reach slot 3, the kick.
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(3, GamePlay.selectedItem);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the kick", Sprite.canKick);
        int timeLeft = GamePlay.timeLeft;
        // Down and then left move from slot 3 to slot 8, the item that adds 60 seconds.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(8, GamePlay.selectedItem);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("60 more seconds", timeLeft + 60, GamePlay.timeLeft);
        // The right soft key closes the panel, and within ten frames the stage is no longer
        // paused.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.frames(10);
        assertFalse(GamePlay.itemPanelOpen);
        assertFalse(GameApp.isPaused);

        // On level index 4 the left soft key opens the panel with a notice, which closes by itself
        // within ten frames.
        Stage.start(4);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("a boss level shows its notice", GamePlay.itemPanelOpen);
        GameHarness.frames(10);
        assertFalse(GamePlay.itemPanelOpen);
        assertFalse(GameApp.isPaused);
    }

    @Test
    public void aHighEnoughScoreAsksForANameThatTheTableAndTheRecordStoreKeep() throws Exception
    {
        Stage.start(2);
        // One life and one second left end the stage in result 0, with a score above every entry
        // of the table.
        Sprite.charges = 1;
        GamePlay.score = 5000;
        GamePlay.highScores = new int[] {400, 300, 200, 100, 50};
        GamePlay.timeLeft = 1;
        Stage.untilResult(0);
        Stage.finishTally();
        until("the name entry", 7);
        // Down, right, up and fire change the offered name to QKAYER and confirm it, after which
        // the table shows in mode 1.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, MenuScreen.mode);
        assertEquals("QKAYER", GamePlay.playerNames[0]);
        assertEquals(4950, GamePlay.highScores[0]);
        assertEquals(400, GamePlay.highScores[1]);

        // The music choice and the progress are saved to records 2 and 1. Then the fields are
        // changed, so the asserts after loading records 1 to 3 show each value came back from the
        // store.
        GamePlay.musicChoice = false;
        GamePlay.saveRecord(2);
        GamePlay.maxLevel = 7;
        GamePlay.saveRecord(1);
        GamePlay.playerNames[0] = "";
        GamePlay.highScores[0] = 0;
        GamePlay.musicChoice = true;
        GamePlay.maxLevel = 0;
        assertTrue(GamePlay.loadRecord(1) && GamePlay.loadRecord(2) && GamePlay.loadRecord(3));
        assertEquals("progress", 7, GamePlay.maxLevel);
        assertFalse("the music choice", GamePlay.musicChoice);
        assertEquals("the table", "QKAYER", GamePlay.playerNames[0]);
        assertEquals(4950, GamePlay.highScores[0]);
        // Music is switched back on and saved so later tests start with the tune playing.
        GamePlay.musicChoice = true;
        GamePlay.saveRecord(2);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until("the title", 2);
    }

    @Test
    public void winningLevelTwentyPlaysTheEndingStoryThenTheGameEnds() throws Exception
    {
        // Level index 19 with every enemy and the boss removed; forty frames let the exit open
        // before the player is put on it.
        Stage.start(19);
        Stage.removeEnemiesBut(null);
        Sprite.boss.isRemoved = true;
        GameHarness.frames(40);
        Stage.place(Stage.player(), Sprite.portal.screenX / 16, Sprite.portal.screenY / 16);
        Stage.untilResult(2);
        GamePlay.highScores = new int[] {999999, 99999, 9999, 999, 99999};
        Stage.finishTally();
        // The ending story, scene 12, runs by itself and must come back to the title within 1000
        // frames.
        until("the ending story", 12);
        GameHarness.until("the end of the story", 1000, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 2;
            }
        });
    }
}
