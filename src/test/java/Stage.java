/** Starting a stage and placing its sprites, for the stage tests. */
public class Stage
{
    /** Loads level as the map or the tutorial prompt does, and runs it past its dialogs and banners. */
    public static void start(final int level) throws InterruptedException
    {
        GameHarness.start();
        // Stops any running menu and unpauses before the scene change.
        GamePlay.seqRunning = false;
        GamePlay.resume();
        // Level 20 alone runs as the tutorial.
        GamePlay.tutorial = level == 20;
        GamePlay.level = (byte) level;
        GamePlay.app.gamePlay.changeScene(6);
        GameHarness.until("stage " + level, 400, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.currentScene == 6;
            }
        });
        run();
    }

    /** Turns the pages of any dialog and waits out the banners, until the stage runs. */
    public static void run()
    {
        // Every eighth step presses a key to turn a dialog page; a press runs three frames, so 400
        // steps are more than 400 frames.
        for (int i = 0; GamePlay.stageStarting || GameApp.isPaused; i++)
        {
            if (i == 400)
            {
                throw new AssertionError("stage " + GamePlay.level + " never ran");
            }
            if (i % 8 == 7)
            {
                // The item panel that a boss level offers first closes with the right soft key.
                GameHarness.press(GamePlay.itemPanelOpen ? GameHarness.SOFT_RIGHT : GameHarness.FIRE);
            }
            else
            {
                GameHarness.frames(1);
            }
        }
    }

    public static Sprite player()
    {
        return Sprite.player;
    }

    /** Puts a sprite that stands on its feet into cell (col, row). */
    public static void place(Sprite sprite, int col, int row)
    {
        // Centre of the cell across, 2 pixels above its bottom edge: cell (1, 1) gives (24, 30),
        // and 30 / 16 = 1 maps back to row 1.
        sprite.screenX = col * 16 + 8;
        sprite.screenY = row * 16 + 14;
    }

    public static Sprite first(int type)
    {
        for (int i = 0; i < GameApp.spriteCount; i++)
        {
            if (GameApp.sprites[i].type == type)
            {
                return GameApp.sprites[i];
            }
        }
        return null;
    }

    public static int count(int type)
    {
        int n = 0;
        for (int i = 0; i < GameApp.spriteCount; i++)
        {
            n += GameApp.sprites[i].type == type ? 1 : 0;
        }
        return n;
    }

    /** Takes every enemy off the stage but the one kept. */
    public static void removeEnemiesBut(Sprite kept)
    {
        for (int i = 0; i < GameApp.spriteCount; i++)
        {
            Sprite s = GameApp.sprites[i];
            int t = s.type;
            if (s != kept && (t == 1 || t == 2 || t == 3 || t == 8 || t == 9 || t == 10 || t == 11))
            {
                // Marked only; they leave the sprite list on the next frame.
                s.isRemoved = true;
            }
        }
    }

    public static int cell(int col, int row)
    {
        // Row-major: cells of a row lie next to each other.
        return LevelData.cellData[row * LevelData.mapWidth + col];
    }

    public static void hold(int keyCode, int frames)
    {
        GamePlay.app.keyPressed(keyCode);
        GameHarness.frames(frames);
        GamePlay.app.keyReleased(keyCode);
        GameHarness.frames(1);
    }

    /** Runs the result banner and the score tally to their end, as the left soft key does. */
    public static void finishTally()
    {
        GameHarness.until("score tally", 300, new GameHarness.Condition()
        {
            public boolean holds()
            {
                // Waits for the tally view with the left soft key at 0 before pressing it.
                return GamePlay.resultMode == 3 && GamePlay.softKeyLeft == 0;
            }
        });
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until("tallied score", 600, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.score == GamePlay.targetScore && GamePlay.tallyPhase == 2;
            }
        });
        // The second press ends the tally screen.
        GameHarness.press(GameHarness.SOFT_LEFT);
    }

    /** Runs frames until the stage ends in a win (2) or a loss (1 and 0). */
    public static void untilResult(final int resultMode)
    {
        GameHarness.until("stage result " + resultMode, 300, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.resultShown && GamePlay.resultMode == resultMode;
            }
        });
    }
}
