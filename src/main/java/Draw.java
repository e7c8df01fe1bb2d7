/*
 * Static drawing helpers for a 240×320 MIDP screen. They cover region blits with flips and
 * rotations through the Nokia DirectGraphics extension, solid fills, numbers drawn from a digit
 * strip, outlined text, and a string table with character-level wrapping. Region draws set the
 * clip to the destination rectangle and draw the whole source image shifted so the wanted region
 * lands there, which leaves the clip narrowed; the fill, line and image helpers reset it to the
 * full screen first. wrapText stores line bounds in shared static fields that drawWrappedLine
 * reads, so a wrap must come before drawing its lines. loadStrings must run before getText looks
 * up ids other than 98.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw
{

    /**
     * Size of the region last drawn by drawRotated, swapped for quarter turns; overwritten on
     * every call.
     */
    public static int drawW,
            drawH;
    /**
     * Where the requested region starts inside the transformed image; the whole image is drawn at
     * the destination minus this offset.
     */
    public static int offsetX,
            offsetY;

    /**
     * Packs flip and rotate choices into one code: 0 none, 1 horizontal, 2 vertical, 3 both, and
     * with rotate90 8, 32, 64, 16 in the same order.
     */
    public static int transformFlags(boolean flipH, boolean flipV, boolean rotate90)
    {
        if (!flipH && !flipV)
        {
            return rotate90 ? 8 : 0;
        }
        else if (flipH && !flipV)
        {
            return rotate90 ? 32 : 1;
        }
        else if (!flipH && flipV)
        {
            return rotate90 ? 64 : 2;
        }
        else
        {
            return rotate90 ? 16 : 3;
        }
    }

    public static void drawRegionTransformed(int destX, int destY, int width, int height,
            int srcX, int srcY, Image image, Graphics graphics, int transform)
    {

        // Negative sizes draw nothing; a zero size passes on and gives an empty clip.
        if (width < 0 || height < 0)
        {
            return;
        }
        drawRotated(destX, destY, width, height, srcX, srcY, image, graphics, transform);
    }

    /**
     * DirectGraphics transforms the whole image, so each case works out where the requested region
     * ends up in the transformed image (offsetX, offsetY) and its transformed size (drawW, drawH);
     * the draw is then clipped to that size at the destination.
     */
    public static void drawRotated(int destX, int destY, int width, int height,
            int srcX, int srcY, Image image, Graphics graphics, int transform)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        drawW = width;
        drawH = height;
        offsetX = srcX;
        offsetY = srcY;

        // Values assigned are DirectGraphics constants: 90, 180 and 270 are rotations, 8192 is
        // FLIP_HORIZONTAL, 16384 FLIP_VERTICAL, and 16474 and 16654 are FLIP_VERTICAL plus 90 and
        // plus 270. Codes 17, 9 and 4 share the handling of 32, 64 and 3.
        switch (transform)
        {
            // A quarter turn swaps width and height, and the region's new x is its distance from
            // the source's bottom edge: a 64-high image with srcY 16 and height 16 gives offsetX
            // 32.
            case 8:
                drawW = height;
                drawH = width;
                transform = 270;
                offsetX = image.getHeight() - srcY - height;
                offsetY = srcX;
                break;

            case 16:
                drawW = height;
                drawH = width;
                transform = 90;
                offsetX = srcY;
                offsetY = image.getWidth() - srcX - width;
                break;

            // A horizontal flip mirrors x only: a 64-wide image with srcX 8 and width 16 gives
            // offsetX 40.
            case 1:
                transform = 8192;
                offsetX = image.getWidth() - srcX - width;
                break;

            case 17:
            case 32:
                drawW = height;
                drawH = width;
                offsetX = srcY;
                offsetY = srcX;
                transform = 16474;
                break;

            case 9:
            case 64:
                offsetX = image.getHeight() - srcY - height;
                offsetY = image.getWidth() - srcX - width;
                drawW = height;
                drawH = width;
                transform = 16654;
                break;

            case 2:
                transform = 16384;
                offsetY = image.getHeight() - srcY - height;
                break;

            // A half turn mirrors both axes, so both offsets count from the far edges while the
            // size stays.
            case 4:
                // fallthrough
            case 3:
                transform = 180;
                offsetX = image.getWidth() - srcX - width;
                offsetY = image.getHeight() - srcY - height;
                break;
        }

        // The clip is left set after return.
        graphics.setClip(destX, destY, drawW, drawH);

        // Anchor 20 is TOP|LEFT; an untransformed draw uses the plain Graphics.
        if (transform == 0)
        {
            graphics.drawImage(image, destX - offsetX, destY - offsetY, 20);
        }
        else
        {
            directGraphics.drawImage(image, destX - offsetX, destY - offsetY, 20, transform);
        }
    }

    /**
     * The clip is reset first because region draws leave it narrowed.
     */
    public static void clear(Graphics graphics, int color)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(Graphics graphics, int color, int x, int y,
            int width, int height)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void fillTriangle(Graphics graphics, int color,
            int x0, int y0, int x1, int y1, int x2, int y2)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public static void drawLine(Graphics graphics, int color, int x1, int y1, int x2, int y2)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Untransformed region draw: clip to the destination and draw the image shifted so (srcX,
     * srcY) lands on (clipX, clipY). Clip at 100,50 with source 32,0 draws the image at 68,50.
     */
    public static void drawRegion(int clipX, int clipY, int clipW, int clipH,
            int srcX, int srcY, Image image, Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(image, clipX - srcX, clipY - srcY, 20);
    }

    public static void drawImage(Image image, int x, int y, int anchor, Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, x, y, anchor);
    }

    public static int[] glyphAdvance = new int[11];

    public static Image[] alphaImages;

    /**
     * Builds 16 black 32×32 overlays of rising opacity once; later calls do nothing while
     * alphaImages is set.
     */
    public static void initAlphaImages()
    {
        if (alphaImages == null)
        {
            alphaImages = new Image[16];

            for (int idx = 0; idx < 16; idx++)
            {
                // Integer steps run left to right: idx 0 gives 98/16 = 6, then 6*255/100 = 15; idx
                // 7 gives 49, then 124; idx 15 gives 98, then 249.
                int alpha = (idx + 1) * 98 / 16 * 255
                        / 100;
                // Puts the alpha in the top byte with zero RGB, so every pixel is black at that
                // opacity.
                alpha = alpha << 24
                        & 0xff000000;
                alphaImages[idx] = createAlphaImage(alpha, 32, 32);
            }
        }
    }

    public static int blockCols,
            blockRows,
            blockOriginX,
            blockOriginY,
            blockPixelW,
            blockPixelH;

    /**
     * Counts 32-pixel blocks, rounded up, across width into blockRows and down height into
     * blockCols. A width of 100 gives 3 whole blocks plus 1 for the remainder, so 4.
     */
    public static void setBlocks(int startX, int startY, int width, int height)
    {
        blockRows = width / 32;
        blockRows = width % 32 == 0 ? blockRows : blockRows + 1;
        blockCols = height / 32;
        blockCols = height % 32 == 0 ? blockCols : blockCols + 1;
        blockOriginX = startX;
        blockOriginY = startY;
        blockPixelW = width;
        blockPixelH = height;
    }

    /**
     * Fills every pixel with one ARGB value and builds an image with alpha processing on.
     * Non-positive sizes print a message and return null.
     */
    public static Image createAlphaImage(int argb, int width, int height)
    {
        if (width <= 0 || height <= 0)
        {
            System.out.println("createAlpImage with error width or height");
            return null;
        }

        int total = width * height;
        int[] pixels = new int[total];

        for (int idx = 0; idx < total; idx++)
        {
            pixels[idx] = argb;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * image is a strip of glyphs digitW wide, glyph n at source x digitW*n, placed every
     * digitW+spacing pixels. A specialDigit above 9 draws that glyph first and moves the digits
     * one slot right. Example: value 42, digitW 8, spacing 1 and specialDigit 10 draws source 80
     * at x, '4' from 32 at x+9, and '2' from 16 at x+18.
     */
    public static void drawNumber(int value, int x, int y, int digitW, int spacing,
            int specialDigit, Image image, Graphics graphics)
    {

        String digits;
        int len;
        int idx;
        int srcX;
        int offset;
        int digitHeight;

        digits = String.valueOf(value);
        len = digits.length();
        srcX = 0;
        digitHeight = image.getHeight();
        offset = 0;

        if (specialDigit > 9)
        {
            len++;
            offset = 1;
        }

        for (idx = 0; idx < len; idx++)
        {
            if (idx == 0 && specialDigit > 9)
            {
                drawRegion(x, y, digitW, digitHeight, digitW * specialDigit, 0, image, graphics);
            }
            else
            {
                // Subtracting 48, the code of '0', turns a character into its glyph index; offset
                // skips the slot taken by the extra glyph.
                int digitValue = digits.charAt(idx - offset) - 48;
                drawRegion(x + idx * (digitW + spacing), y, digitW, digitHeight, digitW * digitValue, 0, image, graphics);
            }
        }
    }

    /**
     * The clip is left as it is, so the text shows only inside the current clip.
     */
    public static void drawText(String text, Graphics graphics, int x, int y, int color,
            int anchor)
    {
        graphics.setColor(color);
        graphics.setFont(GameApp.font);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(String text, Graphics graphics, int x, int y,
            int fillColor, int outlineColor, int anchor)
    {

        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameApp.font);

        // A negative outlineColor turns the outline off. Otherwise two copies sit one pixel off
        // diagonally each way, under the fill text drawn last.
        if (outlineColor >= 0)
        {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.drawString(text, x - 1, y - 1, anchor);
        }

        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    public static String[] strings;

    /**
     * Reads a big-endian short count, then that many readUTF strings. The resource is looked up
     * through String's class, so a name without a leading '/' resolves inside java.lang. Errors
     * are printed and swallowed: strings keeps its old value if the count cannot be read, and
     * later entries stay null if one string fails.
     */
    public static void loadStrings(String fileName)
    {
        DataInputStream dataInput = null;

        try
        {

            dataInput = new DataInputStream(
                    fileName.getClass().getResourceAsStream(fileName));

            short total = dataInput.readShort();

            strings = new String[total];

            for (int idx = 0; idx < total; idx++)
            {
                strings[idx] = dataInput.readUTF();
            }

        }
        catch (Exception exception)
        {
            System.out.println("loadNormalString error!!!");
            exception.printStackTrace();
        }
        finally
        {
            // Close errors are ignored, including the case where dataInput was never assigned.
            try
            {
                dataInput.close();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Id 98 returns a fixed literal without touching the table. An out-of-range id is logged and
     * gives the four-letter text "null", not a null reference.
     */
    public static String getText(int id)
    {
        if (id == 98)
        {
            return "更多游戏";
        }

        if (id < 0 || id >= strings.length)
        {
            GameApp.log(new StringBuffer().append("m_txtData ID 越界! strID: ").append(id).toString());
            return "null";
        }

        return strings[id];
    }

    public static String currentText;
    /**
     * Line k spans [sectorBounds[2k], sectorBounds[2k+1]); 80 entries hold up to 40 lines.
     */
    public static int[] sectorBounds = new int[80];

    public static int sectorCount;

    /**
     * Breaks at any character once the measured width passes maxWidth, or at '\n'. Returns false
     * only for null text. With a wide maxWidth, "ab\ncd" gives lines [0,2) and [3,5).
     */
    public static boolean wrapText(String text, Font font, int maxWidth)
    {
        if (text == null)
        {
            return false;
        }

        currentText = text;

        // maxWidth is raised to at least the sample character's width so a line can hold one
        // character.
        int charWidth = font.charWidth('哈');

        if (maxWidth < charWidth)
        {
            maxWidth = charWidth;
        }

        int length = text.length();
        // The first character is counted before the loop, so the first line always takes it.
        int lineWidth = font.charWidth(text.charAt(0));
        sectorCount = 0;
        sectorBounds[0] = 0;

        int spaceCode = 32;

        for (int idx = 1; idx < length; idx++)
        {

            char ch = text.charAt(idx);
            lineWidth += font.charWidth(ch);

            // The overflowing character opens the next line, whose width starts at that
            // character's width.
            if (lineWidth > maxWidth || ch == '\n')
            {

                sectorBounds[(sectorCount << 1) + 1] = idx;
                lineWidth = ch == '\n' ? 0 : font.charWidth(ch);
                sectorCount++;

                // A newline ends the current line before it and starts the next one after it, so
                // the newline itself is never drawn. Any other character starts the next line.
                sectorBounds[sectorCount << 1] = ch == '\n' ? idx + 1 : idx;
            }
        }

        sectorBounds[(sectorCount << 1) + 1] = length;
        sectorCount++;
        return true;
    }

    /**
     * Draws one line of the latest wrapText with drawSubstring; a sector outside 0..sectorCount-1
     * is logged and nothing is drawn.
     */
    public static void drawWrappedLine(int sector, Graphics graphics, int x, int y, int color,
            int anchor)
    {

        if (sector < 0 || sector >= sectorCount)
        {
            GameApp.log(new StringBuffer().append("drawSectorString() sectorID: ").append(sector).append(" ,sectorNum: ").append(sectorCount).toString());
            return;
        }

        int start = sectorBounds[sector << 1];
        int end = sectorBounds[(sector << 1) + 1];

        graphics.setColor(color);
        graphics.drawSubstring(currentText, start, end - start, x, y, anchor);
    }

    public static final byte rotateMap[] = {
        2, 0, 1, 3};

    public static final byte mirrorMap[] = {
        0, 1, 2, 3, 4, 3, 2, 1
    };
}
