/*
 * Plays stages with keys and checks movement, bomb timing, blasts, the view, the exit, winning and
 * losing lives. Enemies are taken off with Stage.removeEnemiesBut and sprites moved with
 * Stage.place, so each rule is reached within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a stage: moving, bombs, blasts, enemies, the exit, winning and losing. */
public class StageTest
{
    @Test
    public void levelOneMovesLaysABombAndItsBlastClearsBlocksAndKillsAndScores() throws Exception
    {
        // Level index 0 starts with 300 seconds; one enemy is kept and parked at cell (13, 19),
        // away from the player.
        Stage.start(0);
        assertEquals(300, GamePlay.timeLeft);
        Sprite player = Stage.player();
        Sprite enemy = Stage.first(1);
        Stage.removeEnemiesBut(enemy);
        Stage.place(enemy, 13, 19);
        Stage.hold(GameHarness.UP, 6);
        // screenY minus 12 must stay at 16 or more, inside row 1, so the wall above held the
        // player.
        assertTrue("the wall above stops the player in row 1", player.screenY - 12 >= 16);
        int x = player.screenX;
        Stage.hold(GameHarness.RIGHT, 4);
        assertTrue("right moves the player", player.screenX > x);
        Stage.place(player, 1, 1);
        GameHarness.frames(2);

        GameHarness.press(GameHarness.FIRE);
        final Sprite bomb = Stage.first(5);
        assertTrue("fire lays a bomb", bomb != null);
        // Cell (1, 2) keeps its upper bits and gets 1 in its low 7, the block the blast must
        // clear; after the blast those bits read 127.
        LevelData.cellData[2 * LevelData.mapWidth + 1] = (short) (Stage.cell(1, 2) & 0xff80 | 1);
        // Moving the player two cells right before the fuse burns keeps it out of the blast.
        Stage.place(player, 3, 1);
        int fuse = 0;
        // The bomb's state reaching 0 marks the blast; the frames counted until then must come to
        // between 31 and 44.
        while (bomb.state != 0)
        {
            GameHarness.frames(1);
            fuse++;
        }
        assertTrue("the fuse burns about 40 frames, not " + fuse, fuse > 30 && fuse < 45);
        assertEquals("the blast clears the soft block", 127, Stage.cell(1, 2) & 0x7f);
        // Put into the blast at (2, 1), the enemy dies, turns into type 4 and scores 10.
        Stage.place(enemy, 2, 1);
        GameHarness.frames(2);
        assertEquals("the blast kills the enemy", 4, enemy.type);
        assertEquals(10, GamePlay.bonusScore);
        assertTrue("the player out of reach lives", player.state != 14);

        // At row 17 the view must scroll down to maxViewY within 30 frames.
        Stage.place(player, 7, 17);
        GameHarness.frames(30);
        assertEquals("the view follows the player down", LevelData.maxViewY, LevelData.viewY);

        Stage.place(player, 7, 10);
        GameHarness.frames(30);
        // With the player at row 10, viewY ends between 16 and 32, so row 1 is only partly shown.
        // A block is then drawn into cell (1, 1) and cleared, and the buffer's pixel at (24, 24)
        // must change.
        assertTrue("the view shows row 1 in part", LevelData.viewY > 16 && LevelData.viewY < 32);
        LevelData.cellData[LevelData.mapWidth + 1] = (short) (Stage.cell(1, 1) & 0xff80 | 1);
        LevelData.renderRegion(1, 1, 1, 1);
        int[] block = new int[1], cleared = new int[1];
        LevelData.bufferImage.getRGB(block, 0, 1, 24, 24, 1, 1);
        LevelData.clearTile(1, 1);
        LevelData.bufferImage.getRGB(cleared, 0, 1, 24, 24, 1, 1);
        assertTrue("a cleared cell at the view's edge is drawn again", block[0] != cleared[0]);
    }

    @Test
    public void theLastEnemyOpensTheExitAndWalkingInWinsAndUnlocksTheNextLevel() throws Exception
    {
        // With maxLevel 1, winning level index 1 must raise it to 2.
        GamePlay.maxLevel = 1;
        Stage.start(1);
        Stage.removeEnemiesBut(null);
        Sprite exit = Sprite.portal;
        // The exit's tile is cleared so the player can reach it; two frames in, it must still be
        // shut unless no type-1 enemy is left.
        LevelData.clearTile(exit.screenX / 16, exit.screenY / 16);
        GameHarness.frames(2);
        assertTrue("the exit stays shut while an enemy lives", exit.state != 2 || Stage.count(1) == 0);
        GameHarness.frames(30);
        assertEquals("no enemy left opens the exit", 2, exit.state);
        int score = GamePlay.score;
        Stage.place(Stage.player(), exit.screenX / 16, exit.screenY / 16);
        Stage.untilResult(2);
        Stage.finishTally();
        assertEquals("the next-level screen", 1, GamePlay.resultMode);
        assertEquals(2, GamePlay.level);
        assertEquals("the map unlocks level 3", 2, GamePlay.maxLevel);
        // The tally adds the time left to the score, and the next level is index 2.
        assertTrue("the time left is scored", GamePlay.score > score);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until("level 3", 400, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 6 && Stage.player() != null && GamePlay.level == 2;
            }
        });
    }

    @Test
    public void anEnemyABlastOrTheTimeCostsALifeAndTheLevelIsPlayedAgainUntilNoneAreLeft() throws Exception
    {
        Stage.start(2);
        // Three lives and one enemy on the player's cell: the touch ends in result 0 with 2 lives,
        // and result mode 1 then offers the level again.
        Sprite.charges = 3;
        Sprite enemy = Stage.first(1);
        Stage.removeEnemiesBut(enemy);
        Stage.place(enemy, 1, 1);
        Stage.place(Stage.player(), 1, 1);
        Stage.untilResult(0);
        assertEquals("an enemy's touch costs a life", 2, Sprite.charges);
        Stage.finishTally();
        assertEquals(1, GamePlay.resultMode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        Stage.start(2);
        assertEquals("the level is played again", 2, GamePlay.level);

        Stage.removeEnemiesBut(null);
        // With no enemies left, fire lays a bomb under the player, and its blast costs the second
        // life.
        GameHarness.press(GameHarness.FIRE);
        Stage.untilResult(0);
        assertEquals("standing in the blast costs a life", 1, Sprite.charges);
        Stage.finishTally();
        GameHarness.press(GameHarness.SOFT_LEFT);
        Stage.start(2);

        // Score 900 beats the table's last entry of 100, so losing the last life to the timer
        // leads to name entry, scene 7, in mode 0.
        GamePlay.score = 900;
        GamePlay.highScores[4] = 100;
        GamePlay.timeLeft = 2;
        Stage.untilResult(0);
        assertEquals("the time running out costs the last life", 0, Sprite.charges);
        Stage.finishTally();
        GameHarness.until("the name entry", 100, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 7;
            }
        });
        assertEquals(0, MenuScreen.mode);
    }
}
