import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas. It owns the frame loop, the key state, image and resource loading, the
 * sprite pool with its spawning, and the stage steps that GamePlay asks for while it loads.
 */
public class GameApp extends Canvas implements Runnable
{

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();

    public static boolean isPaused;
    public static boolean menuVisible;
    public static boolean quit;

    /** The length of one frame in ms, and how far the last frame ran past it. */
    public static long frameTime = 66;
    public static long extraTime;

    /** Numbered images: 5 the bomb, 13 the item icons, the level backgrounds and sprite sheets. */
    public static Image[] imageCache = new Image[64];

    /** One Animation per sprite type, read from /anim.bin. */
    public static Animation[] COMMON_ANIMATION_DATA;

    /** The sprite records of /sprites.bin and where each starts. */
    public static byte[] res;
    public static int[] offsets;
    /** The first record of each stage, and one past its last. */
    private static int[] stageRecords;

    public static Sprite[] sprites = new Sprite[64];
    public static int spriteCount;
    /** Which sprites ran their whole update in the last frame. */
    private static boolean[] awake = new boolean[64];
    /** The sprite whose update is running, -1 outside the sprite updates. */
    private static int updating = -1;

    /**
     * The record a new sprite is loaded from: record length, type, state, flags, data length,
     * x, y, 8 unused bytes, then 8 data bytes whose first is the hit count.
     */
    public static byte[] spawnArgs = {0, 26, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 0, 0, 0};
    public static Sprite lastSprite;

    private static final Random random = new Random();

    private static int keysDown, keysHit, keysUp;
    private static int held, pressed, released;

    public GameMIDlet midlet;
    public LevelData stageView;
    public GamePlay gamePlay;
    /** The sprites of the stage in drawing order, bottom rows last. */
    private Sprite[] drawOrder = new Sprite[0];

    public GameApp(GameMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        gamePlay = new GamePlay(this);
    }

    public static void log(String message)
    {
        System.out.println(message);
    }

    public void run()
    {
        while (!quit)
        {
            long start = System.currentTimeMillis();
            tick();
            // Only the work counts, not the sleep, so extraTime is negative for a frame that
            // finished early.
            long used = System.currentTimeMillis() - start;
            if (used < frameTime)
            {
                try
                {
                    Thread.sleep(frameTime - used);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the loop just as quit does, and the midlet then exits.
                    break;
                }
            }
            extraTime = used - frameTime;
        }
        midlet.exit();
    }

    /**
     * One frame: the keys, GamePlay's input, a running stage with the player's input (held while
     * an opening exit holds the stage), GamePlay's update, then the drawing.
     */
    public void tick()
    {
        pollKeys();
        gamePlay.handleInput();
        // Scene 6 is a running stage.
        if (GamePlay.currentScene == 6 && !isPaused && Sprite.player != null)
        {
            if (!GamePlay.paused)
            {
                Sprite.handleInput();
            }
            updateStage();
        }
        gamePlay.update();
        // serviceRepaints makes paint finish before the next tick, so each paint sees one whole
        // frame's state.
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        GamePlay.graphics = g;
        gamePlay.paint();
    }

    protected void hideNotify()
    {
        GamePlay.showPauseMenu();
    }

    protected void showNotify()
    {
        GamePlay.restoreMusic();
    }

    // Keys: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft key, 128 *, 256 #.

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        // keysHit keeps a press even when the key is released before the next poll.
        keysDown |= bit;
        keysHit |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysDown &= ~bit;
        keysUp |= bit;
    }

    private int keyBit(int keyCode)
    {
        switch (keyCode)
        {
            // The codes -6 and -7 are taken as the left and right soft keys.
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_STAR:
                return 128;
            case KEY_POUND:
                return 256;
            default:
                break;
        }
        int action;
        try
        {
            // getGameAction throws for a code that maps to no key, and such a code counts as no
            // key.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        switch (action)
        {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Takes the keys that came in since the last frame as this frame's key state. A key tapped
     * between two frames is pressed and held in the first and released in the next.
     */
    private static void pollKeys()
    {
        pressed = keysHit;
        // A release is held back for one frame when the same key was also hit in it.
        released = keysUp & ~keysHit;
        held = keysDown | keysHit;
        // A release is kept only for a key that was hit and let go since the last poll, so it is
        // reported in the next frame. A tap gives pressed and held in frame 1 and released in
        // frame 2; otherwise the release is cleared once reported.
        keysUp &= keysHit & ~keysDown;
        keysHit = 0;
    }

    public static boolean isKeyPressed(int keys)
    {
        return (pressed & keys) != 0;
    }

    public static boolean isKeyDown(int keys)
    {
        return (held & keys) != 0;
    }

    public static boolean isKeyReleased(int keys)
    {
        return (released & keys) != 0;
    }

    public static boolean anyKeyPressed()
    {
        return pressed != 0;
    }

    public static void clearKeys()
    {
        keysDown = keysHit = keysUp = 0;
        held = pressed = released = 0;
    }

    /** A whole number from min to max, both included. */
    public static int randomRange(int min, int max)
    {
        // ">>> 1" makes the value non-negative before %. For example, randomRange(3, 5) is 3 plus
        // n % 3. max equal to min - 1 divides by zero.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** Loads a PNG; a missing one is logged and stands as a blank 1 x 1 image. */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            log("loadImage failed: " + path);
            // The blank image lets callers draw and measure as usual.
            return Image.createImage(1, 1);
        }
    }

    /** Loads numbered image n from /imageN.png unless it is held already. */
    public static Image loadImage(int n)
    {
        if (imageCache[n] == null)
        {
            imageCache[n] = loadImage("/image" + n + ".png");
        }
        return imageCache[n];
    }

    public static int getImageWidth(int n)
    {
        // Image n must be loaded already.
        return imageCache[n].getWidth();
    }

    /**
     * Loads a PNG with its colours changed by a palette file: a short count, then that many
     * pairs of RGB ints, the colour to find and the colour that takes its place.
     */
    public static Image loadImagePair(String png, String plt)
    {
        Image image = loadImage(png);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        try
        {
            DataInputStream in = new DataInputStream(open(plt));
            int count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                int from = in.readInt() & 0xffffff;
                int to = in.readInt() & 0xffffff;
                for (int p = 0; p < pixels.length; p++)
                {
                    if ((pixels[p] & 0xffffff) == from)
                    {
                        pixels[p] = pixels[p] & 0xff000000 | to;
                    }
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            log("loadImagePair failed: " + plt);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static InputStream open(String path) throws IOException
    {
        InputStream in = GameApp.class.getResourceAsStream(path);
        if (in == null)
        {
            throw new IOException("missing " + path);
        }
        return in;
    }

    /** An unsigned 16-bit big-endian value; 0 once the stream ends. */
    public static int readValue(InputStream in)
    {
        try
        {
            int high = in.read();
            int low = in.read();
            // A stream that ends midway through a value also gives 0.
            return high < 0 || low < 0 ? 0 : (high << 8) | low;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public static void skipBytes(InputStream in, int count)
    {
        try
        {
            for (int i = 0; i < count && in.read() >= 0; i++)
            {
            }
        }
        catch (IOException e)
        {
            log("skipBytes failed");
        }
    }

    public static int readShort(byte[] buffer, int offset)
    {
        // The cast to short sign-extends, so the bytes 0xFF 0xFE give -2.
        return (short) ((buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
    }

    public static int readInt(byte[] buffer, int offset)
    {
        // Big-endian, so the bytes 00 00 01 02 give 258.
        return (buffer[offset] << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public void swap(int[] values, int first, int second)
    {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    /**
     * Adds a sprite loaded from the spawnArgs record, with state, facing and position set, and
     * keeps it as lastSprite. The sprite whose update is running is its spawner; one that the
     * stage adds while it loads keeps Sprite's spawner 0, the player, so that it runs on while its
     * own code parks it off the map.
     */
    public static Sprite spawnSprite(int state, boolean flipped, int x, int y)
    {
        // spawnArgs is shared, so its type and data bytes stay as the last caller left them.
        spawnArgs[3] = (byte) state;
        spawnArgs[4] = (byte) (flipped ? 1 : 0);
        // x and y are stored big-endian in two bytes each, so only their low 16 bits are kept.
        spawnArgs[6] = (byte) (x >> 8);
        spawnArgs[7] = (byte) x;
        spawnArgs[8] = (byte) (y >> 8);
        spawnArgs[9] = (byte) y;
        lastSprite = addSprite(spawnArgs, 0);
        return lastSprite;
    }

    private static Sprite addSprite(byte[] record, int offset)
    {
        if (spriteCount == sprites.length)
        {
            // awake grows with sprites so that their indexes stay matched.
            Sprite[] more = new Sprite[spriteCount * 2];
            System.arraycopy(sprites, 0, more, 0, spriteCount);
            sprites = more;
            boolean[] moreAwake = new boolean[spriteCount * 2];
            System.arraycopy(awake, 0, moreAwake, 0, spriteCount);
            awake = moreAwake;
        }
        Sprite sprite = new Sprite(GamePlay.app);
        sprite.index = (short) spriteCount;
        // Outside the sprite updates the spawner stays as Sprite sets it.
        if (updating >= 0)
        {
            sprite.spawnerIndex = updating;
        }
        sprites[spriteCount] = sprite;
        awake[spriteCount] = true;
        spriteCount++;
        // loadState runs after the sprite holds its slot, so any sprite it adds lands after it.
        sprite.loadState(record, offset);
        return sprite;
    }

    /** True while the sprite at index ran its whole update in the last frame. */
    public boolean isTriggered(int index)
    {
        return index >= 0 && index < spriteCount && awake[index];
    }

    /** Told by a sprite that skipped its update: it sleeps off screen or has been removed. */
    public void updateSprite(Sprite sprite)
    {
        // A slot that now holds another sprite is left alone.
        if (sprite.index >= 0 && sprite.index < spriteCount && sprites[sprite.index] == sprite)
        {
            awake[sprite.index] = false;
        }
    }

    /** One frame of a running stage: every sprite, then the removal of the removed, then the camera. */
    private void updateStage()
    {
        // spriteCount is read on every pass, so sprites spawned during the updates also update in
        // this frame. Each sprite is first marked awake, and updateSprite clears the mark.
        for (int i = 0; i < spriteCount; i++)
        {
            awake[i] = true;
            updating = i;
            sprites[i].update();
        }
        updating = -1;
        // moved maps each old index to its new one, and removed sprites map to -1. With sprite 1
        // of 0, 1, 2 removed, moved is {0, -1, 1}.
        int[] moved = new int[spriteCount];
        int kept = 0;
        for (int i = 0; i < spriteCount; i++)
        {
            moved[i] = -1;
            if (!sprites[i].isRemoved)
            {
                moved[i] = kept;
                // Compacting keeps the pool order, which spawner indexes and drawing rely on.
                awake[kept] = awake[i];
                sprites[kept] = sprites[i];
                sprites[kept].index = (short) kept;
                kept++;
            }
        }
        for (int i = kept; i < spriteCount; i++)
        {
            sprites[i] = null;
        }
        spriteCount = kept;
        for (int i = 0; i < kept; i++)
        {
            int spawner = sprites[i].spawnerIndex;
            // A spawner of -1 is kept as it is, and a removed spawner becomes -1.
            if (spawner >= 0 && spawner < moved.length)
            {
                sprites[i].spawnerIndex = moved[spawner];
            }
        }
        // The camera moves after removal so that it works from the final positions.
        LevelData.moveCamera(true);
    }

    /** Drops the stage's sprites. */
    public void clearStage()
    {
        for (int i = 0; i < spriteCount; i++)
        {
            sprites[i] = null;
        }
        spriteCount = 0;
        lastSprite = null;
        Sprite.player = null;
        Sprite.boss = null;
        Sprite.portal = null;
        for (int i = 0; i < Sprite.bombs.length; i++)
        {
            Sprite.bombs[i] = null;
        }
    }

    /** Makes the stage's view and reads the clip data and the sprite records once. */
    public void initStage(int level)
    {
        if (stageView == null)
        {
            stageView = new LevelData();
        }
        try
        {
            // The clip data and the records are read once and kept through releaseStage.
            if (COMMON_ANIMATION_DATA == null)
            {
                COMMON_ANIMATION_DATA = Animation.load(open("/anim.bin"));
            }
            if (res == null)
            {
                loadRecords(open("/sprites.bin"));
            }
        }
        catch (IOException e)
        {
            // On failure the data that wasn't read stays null.
            log("initStage failed: " + e);
        }
    }

    /** Sprite records: a stage count, then per stage a record count and its records. */
    private static void loadRecords(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        int stages = data.readUnsignedByte();
        stageRecords = new int[stages + 1];
        // The 4096-byte buffer and the 256 starts bound the file, and more than either throws.
        byte[] buffer = new byte[4096];
        int[] starts = new int[256];
        int length = 0;
        int count = 0;
        for (int stage = 0; stage < stages; stage++)
        {
            stageRecords[stage] = count;
            int records = data.readUnsignedByte();
            for (int i = 0; i < records; i++)
            {
                int size = data.readUnsignedShort();
                starts[count++] = length;
                // Each record's size counts its own two length bytes, which are written back so
                // that each record in res starts with its length, as spawnArgs does.
                buffer[length] = (byte) (size >> 8);
                buffer[length + 1] = (byte) size;
                data.readFully(buffer, length + 2, size - 2);
                length += size;
            }
        }
        stageRecords[stages] = count;
        res = new byte[length];
        System.arraycopy(buffer, 0, res, 0, length);
        offsets = new int[count];
        System.arraycopy(starts, 0, offsets, 0, count);
    }

    /** Loads the bomb, the item icons and each sprite type's sheet. */
    public void loadStageImages(int level)
    {
        loadImage(5);
        loadImage(13);
        for (int i = 0; i < COMMON_ANIMATION_DATA.length; i++)
        {
            loadImage(COMMON_ANIMATION_DATA[i].imageIndex);
        }
    }

    /** Reads the level's map from /mapN.bin. */
    public void loadStageData(int level)
    {
        try
        {
            InputStream in = open("/map" + level + ".bin");
            stageView.loadLevel(in);
            in.close();
        }
        catch (IOException e)
        {
            log("loadStageData failed: " + e);
        }
    }

    /** Adds the stage's own sprites from its records, the player first. */
    public void setupStage(int level)
    {
        Sprite.tutorialTicks = 0;
        // level must be below the stage count read from /sprites.bin.
        for (int i = stageRecords[level]; i < stageRecords[level + 1]; i++)
        {
            lastSprite = addSprite(res, offsets[i]);
        }
    }

    /** Frees the stage's sprites and images. */
    public void releaseStage()
    {
        clearStage();
        for (int i = 0; i < imageCache.length; i++)
        {
            imageCache[i] = null;
        }
    }

    /** Sorts the sprites by their feet, so lower ones are drawn over higher ones. */
    public void beginStageDraw()
    {
        if (drawOrder.length < spriteCount)
        {
            // Sized to the pool's capacity, so it grows only when the pool has grown.
            drawOrder = new Sprite[sprites.length];
        }
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite sprite = sprites[i];
            int j = i;
            // The comparison is strictly greater, so sprites with equal screenY keep their pool
            // order.
            while (j > 0 && drawOrder[j - 1].screenY > sprite.screenY)
            {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = sprite;
        }
    }

    /** Draws the sprites over the map, which lies 16 px down the screen under the HUD. */
    public void endStageDraw()
    {
        Graphics g = GamePlay.graphics;
        for (int i = 0; i < spriteCount; i++)
        {
            if (!drawOrder[i].isRemoved)
            {
                drawOrder[i].draw(g, LevelData.viewX, LevelData.viewY - 16);
            }
        }
        // Resets the clip to the full 240 x 320 screen after the sprites' draws.
        g.setClip(0, 0, 240, 320);
    }
}
