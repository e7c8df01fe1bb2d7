import javax.microedition.lcdui.Graphics;

/**
 * The text scenes: help (3), about (4), info (5), high scores with name entry (7) and the
 * story (10 at a new game, 12 at the end).
 */
public class MenuScreen
{

    /** High scores: 0 while a name is entered, 1 while the table is shown. */
    public static int mode = 1;
    public static int charCursor;
    public static int blinkTick;
    /** The table row that blinks, -1 for none. */
    public static int menuCursor = -1;
    /** The text that Draw holds wrapped for this scene. */
    public static String cachedText;
    /** The y of the story's last line, which rises every frame. */
    public static int drawY = 320;

    /**
     * A scene opened before any navigate returns to scene 2.
     */
    private static int returnScene = 2;
    /** How far the help text has scrolled up, in pixels. */
    public static int scroll;
    private static int page;

    private static final int[] HELP_PAGES = {8, 9};
    private static final int TEXT_TOP = 40;
    private static final int TEXT_BOTTOM = 296;

    /**
     * Shows scene to over the scene it comes from, whose images stay loaded, so back can return
     * to it, a running stage too. These scenes draw only texts and the menus' images.
     */
    public static void navigate(int from, int to)
    {
        returnScene = from;
        cachedText = null;
        scroll = 0;
        page = 0;
        drawY = 320;
        GamePlay.setScene(to);
    }

    /** Returns to the scene help, about or info opened from; a paused stage reopens its menu. */
    public static void back()
    {
        GamePlay.clearSoftKeys();
        if (returnScene == 6)
        {
            // The scene is set directly, not through setScene. The keys are cleared so that the
            // press that chose back does not act in the stage.
            GamePlay.currentScene = 6;
            GameApp.clearKeys();
        }
        else
        {
            GamePlay.setScene(returnScene);
        }
    }

    public static void scrollUp()
    {
        scroll = Math.max(0, scroll - 4);
    }

    public static void scrollDown()
    {
        // The largest scroll is the text's height minus the window. 20 lines of 16 px in the 256
        // px window allow 64. Text that fits gives a negative value, and the max holds scroll at
        // 0.
        int most = Draw.sectorCount * GamePlay.lineHeight - (TEXT_BOTTOM - TEXT_TOP);
        scroll = Math.max(0, Math.min(most, scroll + 4));
    }

    /** Turns to the next help page. */
    public static void select()
    {
        // After the last page it wraps round to the first.
        page = (page + 1) % HELP_PAGES.length;
        scroll = 0;
    }

    public static void drawHelp(Graphics g)
    {
        drawPage(g, 4, HELP_PAGES[page]);
    }

    public static void drawAbout(Graphics g)
    {
        drawPage(g, 5, 11);
    }

    public static void drawInfo(Graphics g)
    {
        drawPage(g, 17, 41);
    }

    private static void drawPage(Graphics g, int titleId, int textId)
    {
        drawBackground(g, Draw.getText(titleId));
        wrap(Draw.getText(textId));
        g.setClip(0, TEXT_TOP, 240, TEXT_BOTTOM - TEXT_TOP);
        for (int i = 0; i < Draw.sectorCount; i++)
        {
            int y = TEXT_TOP + i * GamePlay.lineHeight - scroll;
            // Only lines that overlap the text window are drawn.
            if (y + GamePlay.lineHeight > TEXT_TOP && y < TEXT_BOTTOM)
            {
                Draw.drawWrappedLine(i, g, 15, y, 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void drawBackground(Graphics g, String title)
    {
        Draw.clear(g, 30371);
        Draw.drawImage(GamePlay.bgImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT, g);
        Draw.drawOutlinedText(title, g, 120, 12, 16773632, 2556673, Graphics.TOP | Graphics.HCENTER);
    }

    private static void wrap(String text)
    {
        // The texts are compared by reference, and the text is wrapped again when Draw holds
        // another scene's text.
        if (cachedText != text || Draw.currentText != text)
        {
            Draw.wrapText(text, GameApp.font, 210);
            cachedText = text;
        }
    }

    /** The five best names and scores, or the name being entered over its score. */
    public static void drawHighScores(Graphics g)
    {
        drawBackground(g, Draw.getText(3));
        blinkTick++;
        if (mode == 0)
        {
            Draw.drawOutlinedText(Draw.getText(18), g, 120, 90, 0xffffff, -1, Graphics.TOP | Graphics.HCENTER);
            // Each cell is the width of 'W' plus 4 px, and left puts three cells on each side of x
            // 120.
            int width = GameApp.font.charWidth('W') + 4;
            int left = 120 - 3 * width;
            for (int i = 0; i < GamePlay.nameChars.length; i++)
            {
                // The character under the cursor shows in 5 of every 8 frames.
                if (i != charCursor || blinkTick % 8 < 5)
                {
                    Draw.drawText(String.valueOf(GamePlay.nameChars[i]), g, left + i * width + width / 2, 130,
                            i == charCursor ? 16773632 : 0xffffff, Graphics.TOP | Graphics.HCENTER);
                }
            }
            g.setColor(16773632);
            g.drawLine(left + charCursor * width, 132 + GameApp.fontHeight, left + (charCursor + 1) * width - 2,
                    132 + GameApp.fontHeight);
            // The score being entered is the one in the last row.
            Draw.drawText(String.valueOf(GamePlay.highScores[4]), g, 120, 170, 0xffffff, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        for (int i = 0; i < GamePlay.highScores.length; i++)
        {
            if (i == menuCursor && blinkTick % 8 >= 5)
            {
                continue;
            }
            int y = 70 + i * (GamePlay.lineHeight + 12);
            int color = i == menuCursor ? 16773632 : 0xffffff;
            Draw.drawText(String.valueOf(i + 1), g, 30, y, color, Graphics.TOP | Graphics.LEFT);
            Draw.drawText(GamePlay.playerNames[i], g, 60, y, color, Graphics.TOP | Graphics.LEFT);
            Draw.drawText(String.valueOf(GamePlay.highScores[i]), g, 210, y, color, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Scrolls the story up two pixels a frame from below the screen. */
    public static void drawStory(Graphics g)
    {
        String text = Draw.getText(GamePlay.currentScene == 12 ? 16 : 15);
        if (cachedText != text || Draw.currentText != text)
        {
            wrap(text);
            // Starts the first line at y 320, just below the screen.
            drawY = 320 + (Draw.sectorCount - 1) * GamePlay.lineHeight;
        }
        Draw.clear(g, 0);
        for (int i = 0; i < Draw.sectorCount; i++)
        {
            int y = drawY - (Draw.sectorCount - 1 - i) * GamePlay.lineHeight;
            if (y > -GamePlay.lineHeight && y < 320)
            {
                Draw.drawWrappedLine(i, g, 120, y, 0xffffff, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawY -= 2;
    }
}
