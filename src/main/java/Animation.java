import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The clips of one sprite type: its states, their frames and motion, and each frame's boxes. */
public class Animation
{

    /** The numbered image in GameApp.imageCache that holds this type's frames. */
    public int imageIndex;
    /** Per state: frame and duration pairs. */
    public byte[][] animations;
    /**
     * Per state: how many frame and duration pairs its clip holds, read as a signed byte.
     */
    public byte[] frameCounts;
    /** Per state: the state that follows the clip; animations.length ends the sprite. */
    public int[] nextAnimations;
    /** Per state: velocity x, y, then acceleration x, y. */
    public int[] motions;
    /** Per frame: the attack box, left, top, right, bottom. */
    public byte[] attackBoxes;
    /** Per frame: the hit box, left, top, right, bottom. */
    public byte[] hitBoxes;
    /** Per frame: x, y, width and height in the image, then the draw offset x and y. */
    private short[] frameRects;

    /**
     * Reads every type: a type count, then per type the image, a state count, per state a frame
     * count, the next state, the motion and the frame and duration pairs, then a frame count and
     * per frame its rectangle, draw offset, hit box and attack box.
     */
    public static Animation[] load(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        // The type count is one unsigned byte, so there are at most 255 types.
        Animation[] types = new Animation[in.readUnsignedByte()];
        for (int type = 0; type < types.length; type++)
        {
            Animation animation = new Animation();
            animation.imageIndex = in.readUnsignedByte();
            int states = in.readUnsignedByte();
            animation.animations = new byte[states][];
            animation.frameCounts = new byte[states];
            animation.nextAnimations = new int[states];
            animation.motions = new int[states * 4];
            for (int state = 0; state < states; state++)
            {
                animation.frameCounts[state] = in.readByte();
                animation.nextAnimations[state] = in.readUnsignedByte();
                for (int i = 0; i < 4; i++)
                {
                    // Each motion value is a signed byte, from -128 to 127.
                    animation.motions[state * 4 + i] = in.readByte();
                }
                // Two bytes per step, the frame then its duration.
                animation.animations[state] = new byte[animation.frameCounts[state] * 2];
                in.readFully(animation.animations[state]);
            }
            int frames = in.readUnsignedByte();
            animation.frameRects = new short[frames * 6];
            animation.hitBoxes = new byte[frames * 4];
            animation.attackBoxes = new byte[frames * 4];
            for (int frame = 0; frame < frames; frame++)
            {
                for (int i = 0; i < 6; i++)
                {
                    animation.frameRects[frame * 6 + i] = in.readShort();
                }
                // In the stream the hit box comes before the attack box.
                in.readFully(animation.hitBoxes, frame * 4, 4);
                in.readFully(animation.attackBoxes, frame * 4, 4);
            }
            types[type] = animation;
        }
        return types;
    }

    /** The frame shown at step of state's clip, -1 for a state or step the clip lacks. */
    public int animation_get_frame(int state, int step)
    {
        if (state < 0 || state >= animations.length || step < 0 || step >= frameCounts[state])
        {
            return -1;
        }
        // step << 1 picks the frame byte of a pair, and the duration sits one byte after it. For
        // example, step 3 reads animations[state][6].
        return animations[state][step << 1];
    }

    /** Draws frame with its offset from (x, y), mirrored about that point when flipped. */
    public void animation_frame_draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame)
    {
        Image image = GameApp.imageCache[imageIndex];
        // The -1 from animation_get_frame and an image that isn't loaded both draw nothing.
        if (frame < 0 || image == null)
        {
            return;
        }
        int at = frame * 6;
        int width = frameRects[at + 2];
        int height = frameRects[at + 3];
        // When flipped, the offset is mirrored and the width subtracted. For x 100, offset 4 and
        // width 20, the frame spans 104 to 124 unflipped and 76 to 96 flipped.
        int drawX = flipH ? x - frameRects[at + 4] - width : x + frameRects[at + 4];
        int drawY = flipV ? y - frameRects[at + 5] - height : y + frameRects[at + 5];
        Draw.drawRegionTransformed(drawX, drawY, width, height, frameRects[at], frameRects[at + 1], image, g,
                Draw.transformFlags(flipH, flipV, false));
    }
}
