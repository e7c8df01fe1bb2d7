/*
 * JUnit tests that start a level through Stage, drive it frame by frame through GameHarness with
 * key presses and placed sprites, and then check the state of the boss, the doors, the switches
 * and the tutorial dialogs. Stage.start takes a zero-based level index, as start(15) being level
 * 16 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss levels, the doors and switches of the later levels, and the tutorial. */
public class BossAndTutorialTest
{
    @Test
    public void aBossLevelHasNoTimerAndItsBossTakesBlastsDropsItsRewardsAndOpensTheExit() throws Exception
    {
        Stage.start(4);
        GameHarness.frames(40);
        assertEquals("no timer", 0, GamePlay.timeLeft);
        Sprite boss = Sprite.boss;
        assertEquals(14, boss.type);
        assertEquals(10, boss.data[0]);
        Sprite player = Stage.player();
        // Pressing FIRE drops the bomb that the test then reads from Sprite.bombs[0].
        GameHarness.press(GameHarness.FIRE);
        Sprite bomb = Sprite.bombs[0];
        Stage.place(player, 1, 19);
        // Pins the boss at (120, 48) every frame until the bomb's state reaches 0, so the boss
        // can't meet the bomb early. Then the boss is moved onto the bomb.
        while (bomb.state != 0)
        {
            boss.screenX = 120;
            boss.screenY = 48;
            GameHarness.frames(1);
        }
        boss.appearance_change(0, true);
        boss.screenX = bomb.screenX;
        boss.screenY = bomb.screenY;
        GameHarness.frames(1);
        assertEquals("a player's blast hurts the boss", 9, boss.data[0]);
        assertTrue("the hit shows its health bar", boss.isAttacking);
        // Counts the type-13 sprites before the kill, so the five drops are checked as a
        // difference.
        int rewards = Stage.count(13);
        // One blast took data[0] from 10 to 9, so a value of 1 leaves the boss one blast from
        // beaten.
        boss.data[0] = 1;
        boss.appearance_change(0, true);
        GameHarness.frames(1);
        assertEquals("beaten, the boss falls", 4, boss.type);
        assertEquals("it drops this group's five rewards", rewards + 5, Stage.count(13));
        // Removes every enemy and runs 40 frames, after which the portal's state must be 2.
        Stage.removeEnemiesBut(null);
        GameHarness.frames(40);
        assertEquals("the exit opens", 2, Sprite.portal.state);
    }

    @Test
    public void aBossThatHidesOffTheMapComesBackAfterTheTicksItsCodeNames() throws Exception
    {
        Stage.start(14);
        final Sprite boss = Sprite.boss;
        assertEquals(16, boss.type);
        // Waits up to 200 frames for state 8 with screenX at -100, off the map. From that frame
        // on, 100 more frames must bring state 9.
        GameHarness.until("the ghost hidden", 200, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return boss.state == 8 && boss.screenX == -100;
            }
        });
        GameHarness.frames(100);
        assertEquals("100 ticks later it is back in state 9", 9, boss.state);
        assertTrue("on a cell of the map", boss.screenX > 0 && boss.screenY > 0);
    }

    @Test
    public void aDoorMovesThePlayerToAnotherDoorAndSwitchesStandOnTheLaterMaps() throws Exception
    {
        Stage.start(15);
        assertEquals("two doors on level 16", 2, Sprite.teleportCount);
        Stage.removeEnemiesBut(null);
        // Empties cell (13, 2) so the player can be placed there, then holds UP for 3 frames to
        // enter the door.
        LevelData.clearTile(13, 2);
        Stage.place(Stage.player(), 13, 2);
        Stage.hold(GameHarness.UP, 3);
        GameHarness.frames(20);
        // Row 19, column 1 of the map as one index: 19 * mapWidth + 1, the form LevelData.indexAt
        // returns for the player's position.
        assertEquals("through the door at the top right to the one at the bottom left",
                19 * LevelData.mapWidth + 1, LevelData.indexAt(Stage.player().screenX, Stage.player().screenY));

        Stage.start(10);
        assertEquals("ten switches on level 11", 10, Stage.count(6));
    }

    @Test
    public void theTutorialStepsThroughItsDialogsAsThePlayerDoesWhatEachAsks() throws Exception
    {
        Stage.start(20);
        assertEquals("the opening pages lead to step 0", 0, GamePlay.tutorialStep);
        Sprite player = Stage.player();
        Sprite enemy = Stage.first(11);
        // Each step places the player, runs two frames and checks that tutorialStep has risen by
        // one.
        Stage.place(player, 7, 13);
        GameHarness.frames(2);
        assertEquals("meeting the enemy opens dialog 1", 1, GamePlay.tutorialStep);
        Stage.run();

        Stage.place(player, 9, 9);
        Stage.hold(GameHarness.UP, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertEquals("a bomb beside the enemy opens dialog 2", 2, GamePlay.tutorialStep);
        Stage.run();

        Stage.place(player, 9, 12);
        GameHarness.frames(2);
        assertEquals("touching it again sets the bomb off: dialog 3", 3, GamePlay.tutorialStep);
        Stage.run();
        assertEquals("the blast uncovers cell 129", 127, Stage.cell(9, 8) & 0x7f);
        GameHarness.frames(32);
        assertEquals("after a while dialog 4", 4, GamePlay.tutorialStep);
        GameHarness.assertLinesFit(119);
        Stage.run();

        Stage.place(player, 11, 9);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertEquals("a bomb beside it again", 5, GamePlay.tutorialStep);
        Stage.place(player, 4, 11);
        GameHarness.frames(2);
        // A negative screenY shows the enemy has left the map.
        assertTrue("touched, the enemy leaves", enemy.screenY < 0);

        Stage.place(player, 9, 8);
        GameHarness.until("the map", 200, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 11;
            }
        });
    }
}
