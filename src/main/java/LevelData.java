/*
 * Loads a tile map from a level stream into 16-bit cells and draws it through an off-screen ring
 * buffer. The buffer is sized to the view plus two cells each way, and cell (col,row) lands at
 * (col mod bufferCols, row mod bufferRows). The camera (viewX, viewY) follows focusTarget through
 * moveCamera with capped easing. draw() renders only cells newly exposed since the last frame,
 * then copies the visible part to the screen, splitting the copy where the ring wraps. loadLevel
 * resets the camera and clears focusTarget, so setFocus must paint the first view before draw()
 * does anything. Random helpers pick cells by type and overlay state away from a per-level cell in
 * spawnOffsets, and placeSpawns scatters overlay tiles onto empty cells.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelData
{

    /**
     * Cell width and height in pixels; loadLevel replaces these defaults with the stream's values.
     */
    public static int blockSize = 16;
    public static int rowSize = 16;

    // Cell size used for pixel-to-cell lookups
    public static int lookupCellW = 16;
    public static int lookupCellH = 16;

    /**
     * Indices into GameApp.imageCache: sheet A holds background tiles, sheet B the overlay tiles
     * of non-plain cells; -1 means none.
     */
    public static int bgIndexA = -1;
    public static int bgIndexB = -1;

    /**
     * Tiles per row in each sheet, used to turn a tile index into a source position.
     */
    public static int bgColsA,
            bgColsB;

    /**
     * Tiles per row in tileImage, also the upper bound for the random overlay values placeSpawns
     * writes.
     */
    public static int overlayCols;

    public static int mapWidth,
            mapRows;

    public static int mapPixelW,
            mapPixelH;

    // Cell bits: 0-6 overlay tile (127 = empty), 7-10 background tile,
    // 11-13 cell type, 14-15 flip flags
    public static short cellData[];
    public static int cellCols,
            cellRows;

    public static int cellCount;

    /**
     * Camera top-left in map pixels, kept within [minViewX, maxViewX] and [minViewY, maxViewY] by
     * moveCamera.
     */
    public static int viewX,
            viewY;

    public static Image bufferImage;
    public static Image blankImage;

    public static Graphics bufferGraphics,
            blankGraphics;

    public static int viewW,
            viewH;

    /**
     * Buffer size in cells: the view in cells plus 2, so partly shown cells at both edges fit.
     */
    private static int bufferCols,
            bufferRows;

    public static int drawCols,
            drawRows;

    /**
     * Visible cell range at the last draw; draw() compares the new range against it to find which
     * columns and rows to render.
     */
    private static int minVisCol,
            minVisRow;

    private static int maxVisCol,
            maxVisRow;

    private static Image tileImage;

    /**
     * Pairs per level: entry 2*level is a column and 2*level+1 a row, the centre of the box the
     * pick helpers avoid.
     */
    public static final int spawnOffsets[] = {
            1, 1, 2, 1, 2, 1, 1, 1, 9, 18,
            1, 1, 3, 1,
            2, 1, 1, 1, 8, 18,
            1, 1, 1, 1, 1, 1, 1, 1, 9, 18,
            1, 1, 1, 1,
            2, 1, 1, 1, 9, 18};

    public static int mapEnemiesDataoffset[] = null;

    public static final byte mapEnemiesData[] = {
        1, 1, 6, 1,
        1, 6, 2, 1,
        3, 2, 3, 3,
        1, 3, 2, 3,
        11, 1, 1, 14,
        1, 3, 8, 2,
        3, 6, 9, 1,

        3, 8, 3, 3,
        5, 9, 1, 4,
        8, 3, 3, 3,
        2, 1, 9, 2,

        4, 8, 3, 3,
        4, 2, 1, 9,
        1, 1, 15, 1,
        5, 3, 4, 8,

        4, 9, 2, 10,
        1, 11, 1, 5,
        1, 1, 3, 4, 8,
        4, 10, 1, 11,

        1, 6, 1, 1,
        3, 4, 8, 4,
        10, 1, 11, 2,
        9, 3, 5, 3,

        5, 8, 5, 9,
        2, 10, 1, 11,
        2, 1, 16, 1,
        5, 3, 3, 8,

        3, 9, 1, 10,
        1, 11, 3, 5,
        11, 3, 8, 2,
        9, 1, 10, 1,

        2, 2, 5, 11,
        4, 3, 2, 8,
        2, 9, 2, 10,
        1, 5, 11, 4,

        3, 3, 8, 3,
        9, 2, 10, 1, 1, 17, 1};

    public static final byte mapsIdxCount[] = {
        20, 20, 20, 5, 5, 4, 5, 5,
        5, 5, 5, 1, 15, 15, 15, 10,
        10, 4, 5, 10, 5, 5, 5, 1,
        15, 15, 15, 5, 5, 4, 10, 5,
        10, 10, 5, 1, 20, 20, 20, 5,
        5, 4, 5, 5, 5, 5, 5, 1};

    public static final byte mapsAreasCount[] = {
        5, 11, 1, 2, 4, 8, 6, 11, 0, 1,
        2, 3, 5, 7, 11, 0, 5, 6, 7, 8,
        9, 6, 11, 3, 4, 7, 8, 10};

    public static final byte mapsAreasOffsets[] = {
        0, 6, 13, 21};

    public static int spawnCells[];
    public static int spawnSlots[];

    /**
     * Cell indices that receive random overlay tiles on level 20 instead of randomly picked cells.
     */
    public static int fixedSpawnCells[] = {
        129, 148, 150, 165};

    public LevelData()
    {
        initView();
    }

    /**
     * With 16-pixel cells the buffer is 240/16+2 = 17 by 304/16+2 = 21 cells, a 272×336 image,
     * sized from blockSize and rowSize at call time.
     */
    public static void initView()
    {
        viewW = 240;
        viewH = 304;
        bufferCols = viewW / blockSize + 2;
        bufferRows = viewH / rowSize + 2;
        drawCols = viewW / blockSize + 2;
        drawRows = viewH / rowSize + 2;
        createBuffers();
    }

    private static void createBuffers()
    {
        bufferImage = Image.createImage(
                bufferCols * blockSize, bufferRows * rowSize);

        bufferGraphics = bufferImage.getGraphics();

        blankImage = Image.createImage(blockSize, rowSize);

        blankGraphics = blankImage.getGraphics();

        // Resetting the sheet indices keeps the next loadLevel from releasing cache slots.
        bgIndexA = -1;

        bgIndexB = -1;
    }

    /**
     * Reads one level into cellData and the size fields, loads the sheets, resets the camera and,
     * unless level%5 is 4, scatters overlay tiles.
     */
    public void loadLevel(InputStream stream)
    {

        spawnCells = new int[6];

        int cellTotal,
                idx;

        try
        {
            // Levels 0–4 use /1.png, 5–9 /2.png, 10–14 /3.png, 15–19 /4.png, and level 20 /1.png
            // again. If loading throws, the previous tileImage and overlayCols stay.
            if (GamePlay.level < 20)
            {
                tileImage = Image.createImage(new StringBuffer().append("/").append(GamePlay.level / 5 + 1).append(".png").toString());

            }
            else if (GamePlay.level == 20)
            {
                tileImage = Image.createImage("/1.png");
            }
            // Uses blockSize as it stands before this level's value is read below.
            overlayCols = tileImage.getWidth() / blockSize;
        }
        catch (Exception exception)
        {
        }

        // Level stream layout: one skipped byte, then bgIndexA, bgIndexB, mapWidth, mapRows,
        // blockSize, rowSize, then mapWidth × mapRows cell values.
        GameApp.skipBytes(stream, 1);

        int prevBgA = bgIndexA,
                prevBgB = bgIndexB;

        bgIndexA = GameApp.readValue(stream);
        bgIndexB = GameApp.readValue(stream);

        // A previous background image is released only when its index changes and lies within
        // GameApp.imageCache, so a reused image stays loaded.
        if (bgIndexA != prevBgA && prevBgA >= 0 && prevBgA < GameApp.imageCache.length)
        {
            GameApp.imageCache[prevBgA] = null;
        }

        if (bgIndexB != prevBgB && prevBgB >= 0 && prevBgB < GameApp.imageCache.length)
        {
            GameApp.imageCache[prevBgB] = null;
        }

        GameApp.loadImage(bgIndexA);
        GameApp.loadImage(bgIndexB);

        mapWidth = GameApp.readValue(stream);
        mapRows = GameApp.readValue(stream);

        blockSize = GameApp.readValue(stream);
        rowSize = GameApp.readValue(stream);

        // Sheet widths in tiles need the new blockSize, so they are computed after reading it.
        bgColsA = GameApp.getImageWidth(bgIndexA) / blockSize;
        bgColsB = GameApp.getImageWidth(bgIndexB) / blockSize;

        cellTotal = mapWidth * mapRows;

        mapPixelW = mapWidth * blockSize;
        mapPixelH = mapRows * rowSize;

        cellData = new short[cellTotal];

        for (idx = 0; idx < cellTotal; idx++)
        {
            cellData[idx] = (short) GameApp.readValue(stream);
        }

        cellCols = mapWidth;
        cellRows = mapRows;

        // Pixel lookups in cellAt and indexAt follow the map's cell size.
        lookupCellW = blockSize;
        lookupCellH = rowSize;
        cellCount = cellCols * cellRows;

        resetCamera();

        // Levels with level%5 == 4 get no random overlay tiles, and renderRegion skips plain
        // overlay tiles on them.
        if (GamePlay.level % 5 != 4)
        {
            placeSpawns();
        }
    }

    public static int maxViewX,
            minViewX;

    public static int maxViewY,
            minViewY;

    /**
     * Scroll limits are map size minus view size: a 40-column map of 16-pixel cells gives maxViewX
     * 640-240 = 400. Clearing focusTarget makes draw() return early until setFocus runs.
     */
    public static void resetCamera()
    {
        maxViewX = mapWidth * blockSize - viewW;
        minViewX = 0;
        maxViewY = mapRows * rowSize - viewH;
        minViewY = 0;
        viewX = 0;
        viewY = 0;
        focusTarget = null;
    }

    /**
     * Below level 20, picks a quarter of the plain empty cells counted by countSpawnCells and
     * gives each a random overlay tile. spawnSlots keeps the first count/3+2 picks: 400 empty
     * cells give 100 picks and 35 recorded slots.
     */
    public void placeSpawns()
    {
        int count,
                idx,
                spare,
                cell;

        if (GamePlay.level < 20)
        {
            count = countSpawnCells() / 4;

            spawnSlots = new int[count / 3 + 2];

            spare = 0;

            for (idx = 0; idx < count; idx++)
            {
                spare = pickSpawnCell();

                if (idx < spawnSlots.length)
                {
                    spawnSlots[idx] = spare;
                }

                // Clears bits 0–6 and keeps the background, type and flip bits before the random
                // tile is ORed in.
                cellData[spare] &= 0xff80;
                cellData[spare] |= GameApp.randomRange(1, overlayCols);
            }
        }
        else if (GamePlay.level == 20)
        {
            count = 4;
            spare = 0;

            for (idx = 0; idx < count; idx++)
            {
                cell = fixedSpawnCells[idx];
                cellData[cell] &= 0xff80;
                cellData[cell] |= GameApp.randomRange(1, overlayCols);
            }
        }
    }

    public static int pickFreeCell()
    {
        return pickSpawnFreeCell();
    }

    /**
     * Samples indices 21 to cellCount-21 until one is a plain empty cell or a type-5 cell outside
     * the 11×11 box around the level's spawnOffsets cell; it keeps looping until one qualifies.
     */
    public static int pickSpawnFreeCell()
    {
        int cell;
        int currentCell;

        while (true)
        {
            cell = GameApp.randomRange(21, cellCount - 21);

            boolean blocked = false;
            if (((cellData[cell] & 0x3800) == 0 && (cellData[cell] & 0x7f) == 127) || getCellType(cell) == 5)
            {

                for (int offsetX = -5; offsetX <= 5; offsetX++)
                {
                    for (int offsetY = -5; offsetY <= 5; offsetY++)
                    {
                        currentCell = (spawnOffsets[(GamePlay.level << 1) + 1] + offsetY) * cellCols + (spawnOffsets[GamePlay.level << 1] + offsetX) % cellCols;

                        if (cell == currentCell)
                        {
                            blocked = true;
                            // break leaves only the inner loop, but blocked stays true, so the
                            // cell is rejected.
                            break;
                        }
                    }
                }

                if (!blocked)
                {
                    return cell;
                }
            }
        }
    }

    /**
     * Samples the whole map until a type-0 or type-2 cell falls inside the 5×5 box around
     * (baseCol, baseRow), so a small target area may take many tries.
     */
    public static int randomCellNear(int baseCol, int baseRow)
    {
        int cell;
        int targetCell;

        while (true)
        {
            cell = GameApp.randomRange(21, cellCount - 21);

            if ((cellData[cell] & 0x3800) == 0 || getCellType(cell) == 2)
            {

                for (int offsetX = -2; offsetX <= 2; offsetX++)
                {
                    for (int offsetY = -2; offsetY <= 2; offsetY++)
                    {
                        targetCell = (baseRow + offsetY) * cellCols + (baseCol + offsetX) % cellCols;

                        if (cell == targetCell)
                        {
                            return cell;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only plain (type 0) cells change: ORing 0x7f sets the overlay to 127, which means empty.
     */
    public static void clearTile(int cellX, int cellY)
    {
        int index = cellY * cellCols + cellX % cellCols;

        if ((cellData[index] & 0x3800) == 0)
        {
            cellData[index] |= 0x7f;

            // The cell is redrawn only if the view shows it, partly shown edge cells included;
            // others are drawn when scrolled into view.
            if (cellX >= viewX / blockSize
                    && cellX <= (viewX + viewW) / blockSize
                    && cellY >= viewY / rowSize
                    && cellY <= (viewY + viewH) / rowSize)
            {
                renderRegion(cellX, cellY, cellX, cellY);
            }
        }
    }

    /**
     * Like pickSpawnFreeCell, but accepts only plain empty cells, avoids a 5×5 box and samples
     * from index 23.
     */
    public static int pickSpawnCell()
    {
        while (true)
        {
            int cellIndex = GameApp.randomRange(23, cellCount - 21);
            boolean blocked = false;

            if ((cellData[cellIndex] & 0x3800) == 0 && (cellData[cellIndex] & 0x7f) == 127)
            {
                for (int offsetX = -2; offsetX <= 2; offsetX++)
                {
                    for (int offsetY = -2; offsetY <= 2; offsetY++)
                    {
                        int targetRow = spawnOffsets[(GamePlay.level << 1) + 1] + offsetY;
                        int targetCol = spawnOffsets[GamePlay.level << 1] + offsetX;
                        int cell = targetRow * cellCols + targetCol % cellCols;

                        if (cellIndex == cell)
                        {
                            blocked = true;
                            break;
                        }
                    }
                }

                if (!blocked)
                {
                    return cellIndex;
                }
            }
        }
    }

    /**
     * Copies the view to screen y 16, leaving the band above the 304-high view. Nothing is drawn
     * while focusTarget is null.
     */
    public void draw(Graphics graphics)
    {

        currentGraphics = graphics;

        if (focusTarget == null)
        {
            System.out.println("error render");
            return;
        }

        visCol0 = viewX / blockSize;
        visRow0 = viewY / rowSize;
        visCol1 = (viewX + viewW) / blockSize;
        visRow1 = (viewY + viewH) / rowSize;

        // Only newly exposed columns are rendered: viewX moving from 0 to 20 with 16-pixel cells
        // raises visCol1 from 15 to 16, so just column 16 is drawn. The row pass then spans the
        // new full column range, covering a diagonal scroll's corner.
        if (visCol0 != minVisCol || visCol1 != maxVisCol)
        {
            if (visCol1 > maxVisCol)
            {
                renderRegion(maxVisCol + 1, visRow0, visCol1, visRow1);
            }
            else if (visCol0 < minVisCol)
            {
                renderRegion(visCol0, visRow0, minVisCol - 1, visRow1);
            }

            minVisCol = visCol0;
            maxVisCol = visCol1;
        }

        if (visRow0 != minVisRow || visRow1 != maxVisRow)
        {
            if (visRow1 > maxVisRow)
            {
                renderRegion(visCol0, maxVisRow + 1, visCol1, visRow1);
            }
            else if (visRow0 < minVisRow)
            {
                renderRegion(visCol0, visRow0, visCol1, minVisRow - 1);
            }

            minVisRow = visRow0;
            maxVisRow = visRow1;
        }

        bufStartX = viewX % (bufferCols * blockSize);
        bufStartY = viewY % (bufferRows * rowSize);
        bufEndX = (viewX + viewW) % (bufferCols * blockSize);
        bufEndY = (viewY + viewH) % (bufferRows * rowSize);

        // True when the edge positions are in order, meaning the span lies in one piece on that
        // axis; false means it crosses the buffer's edge.
        wrapX = bufStartX < bufEndX;
        wrapY = bufStartY < bufEndY;

        // Example: with a 272-wide buffer and viewX 100, start is 100 and end is 340%272 = 68. The
        // copy splits into 172 pixels from buffer x 100 at screen x 0 and 68 pixels from buffer x
        // 0 at screen x 172. If both axes wrap, the copy takes four quadrants.
        if (wrapX && wrapY)
        {
            drawBufferPart(bufStartX, bufStartY, viewW, viewH, 0, 16);
        }
        else if (wrapY)
        {
            int firstW = bufferCols * blockSize - bufStartX;

            drawBufferPart(bufStartX, bufStartY, firstW, viewH, 0, 16);
            drawBufferPart(0, bufStartY, bufEndX, viewH, firstW, 16);
        }
        else if (wrapX)
        {
            int firstH = bufferRows * rowSize - bufStartY;

            drawBufferPart(bufStartX, bufStartY, viewW, firstH, 0, 16);
            drawBufferPart(bufStartX, 0, viewW, bufEndY, 0, firstH + 16);
        }
        else
        {
            int firstW = bufferCols * blockSize - bufStartX,
                    firstH = bufferRows * rowSize - bufStartY;

            drawBufferPart(bufStartX, bufStartY, firstW, firstH, 0, 16);
            drawBufferPart(0, bufStartY, bufEndX, firstH, firstW, 16);
            drawBufferPart(bufStartX, 0, firstW, bufEndY, 0, firstH + 16);
            drawBufferPart(0, 0, bufEndX, bufEndY, firstW, firstH + 16);
        }
    }

    public static int cellValue;

    public static int drawX;
    public static int drawY;
    public static int spriteCode;
    public static int flipFlags;
    public static int srcX;
    public static int srcY;
    public static int colIndex;
    public static int rowIndex;

    /**
     * Paints the cell range into the ring buffer: the background from sheet A, or black, then the
     * overlay. Loop counters and temporaries are shared static fields.
     */
    public static void renderRegion(int startCol, int startRow, int endCol, int endRow)
    {

        for (rowIndex = startRow; rowIndex <= endRow; rowIndex++)
        {
            for (colIndex = startCol; colIndex <= endCol; colIndex++)
            {
                // Row and column wrap modulo the map size, so any non-negative position maps to a
                // cell.
                cellValue = cellData[rowIndex % cellRows * cellCols + colIndex % cellCols];
                drawX = colIndex % bufferCols * blockSize;
                drawY = rowIndex % bufferRows * rowSize;
                spriteCode = cellValue & 0x780;

                // 1920 is background code 15 in bits 7–10, drawn as a black square.
                if (spriteCode != 1920)
                {
                    spriteCode >>= 7;
                    drawTileSprite(bufferGraphics, GameApp.imageCache[bgIndexA], spriteCode, bgColsA, drawX, drawY, 0);
                }
                else
                {
                    bufferGraphics.setClip(drawX, drawY, blockSize, rowSize);
                    bufferGraphics.setColor(0x000000);
                    bufferGraphics.fillRect(drawX, drawY, blockSize, rowSize);
                }

                spriteCode = cellValue & 0x7f;

                if (spriteCode != 127)
                {
                    // A plain cell with overlay above 0 draws tileImage tile code-1 unflipped. Any
                    // other non-empty overlay, including overlay 0 on a plain cell, uses sheet B
                    // with bit 14 as horizontal and bit 15 as vertical flip.
                    if ((cellValue & 0x3800) == 0 && spriteCode > 0)
                    {
                        if (GamePlay.level % 5 != 4)
                        {
                            drawTileSprite(bufferGraphics, tileImage, spriteCode - 1, overlayCols, drawX, drawY, 0);
                        }
                    }
                    else
                    {
                        flipFlags = Draw.transformFlags((cellValue & 0x4000) != 0, (cellValue & 0x8000) != 0, false);
                        drawTileSprite(bufferGraphics, GameApp.imageCache[bgIndexB], spriteCode, bgColsB, drawX, drawY, flipFlags);
                    }
                }
            }
        }
    }

    /**
     * Row-major lookup: index 13 with 8 columns and 16-pixel cells gives srcX 80, srcY 16.
     */
    private static void drawTileSprite(Graphics graphics, Image image, int tileIndex, int cols,
            int destX, int destY, int transform)
    {
        srcX = tileIndex % cols * blockSize;
        srcY = tileIndex / cols * rowSize;
        Draw.drawRegionTransformed(destX, destY, blockSize, rowSize, srcX, srcY, image, graphics, transform);
    }

    /**
     * Copies the buffer part at (offsetX, offsetY) to screen (clipX, clipY) by clipping there and
     * drawing the whole buffer shifted.
     */
    public void drawBufferPart(int offsetX, int offsetY, int width, int height, int clipX, int clipY)
    {
        if (currentGraphics != null)
        {
            currentGraphics.setClip(clipX, clipY, width, height);
            currentGraphics.drawImage(bufferImage, clipX - offsetX, clipY - offsetY, 20);
        }
    }

    public static Sprite focusTarget;

    /**
     * Targets a view that centres focusTarget, 120 and 152 pixels from its screen position, or the
     * minimum corner when there is none. With ease, each axis moves a quarter of the remaining
     * distance capped at 8: 100 away moves 8, 20 away moves 5, under 4 away moves 0. The result is
     * clamped to the limits and viewMoved records whether it changed.
     */
    public static void moveCamera(boolean ease)
    {
        if (focusTarget == null)
        {
            targetX = minViewX;
            targetY = minViewY;
        }
        else
        {
            focusHalfW = (viewW >> 1);
            focusHalfH = (viewH >> 1);

            focusOffset = 0;
            targetX = focusTarget.screenX - focusHalfW;
            targetY = focusTarget.screenY - focusHalfH;
        }

        if (ease)
        {
            easeStep = 0;

            if (targetX < viewX)
            {
                // Subtraction binds tighter than >>, so this shifts the whole difference.
                easeStep = viewX - targetX >> 2;
                easeStep = easeStep > 8 ? 8 : easeStep;
                targetX = viewX - easeStep;
            }
            else if (targetX > viewX)
            {
                easeStep = targetX - viewX >> 2;
                easeStep = easeStep > 8 ? 8 : easeStep;
                targetX = viewX + easeStep;
            }

            if (targetY < viewY)
            {
                easeStep = viewY - targetY >> 2;
                easeStep = easeStep > 8 ? 8 : easeStep;
                targetY = viewY - easeStep;
            }
            else if (targetY > viewY)
            {
                easeStep = targetY - viewY >> 2;
                easeStep = easeStep > 8 ? 8 : easeStep;
                targetY = viewY + easeStep;
            }
        }

        if (targetX < minViewX)
        {
            targetX = minViewX;
        }
        else if (targetX > maxViewX)
        {
            targetX = maxViewX;
        }

        if (targetY < minViewY)
        {
            targetY = minViewY;
        }
        else if (targetY > maxViewY)
        {
            targetY = maxViewY;
        }

        prevX = viewX;
        prevY = viewY;
        viewX = targetX;
        viewY = targetY;
        viewMoved = prevX != viewX || prevY != viewY;
    }

    /**
     * Repainting the whole visible range gives draw() a full buffer and a matching min/max range
     * to compare against.
     */
    public static void setFocus(Sprite focus, boolean ease)
    {

        if (focusTarget == focus)
        {
            return;
        }

        focusTarget = focus;
        moveCamera(ease);

        if (focus != null)
        {
            minVisCol = viewX / blockSize;
        }

        minVisRow = viewY / rowSize;

        maxVisCol = (viewX + viewW) / blockSize;
        maxVisRow = (viewY + viewH) / rowSize;

        renderRegion(minVisCol, minVisRow, maxVisCol, maxVisRow);
    }

    /**
     * Stores the index in cellValue; -1 for an index outside the map or an empty overlay, else 1.
     */
    public static int tileKind(int cellX, int cellY)
    {
        cellValue = cellY * cellCols + cellX % cellCols;

        if (cellValue < 0 || cellValue >= cellCount)
        {
            return -1;
        }

        return (cellData[cellValue] & 0x7f) == 127 ? -1 : 1;
    }

    public static int visCol0,
            visRow0,
            visCol1,
            visRow1;

    /**
     * Returns the cell type when above 0, otherwise tileKind's -1 or 1. It overwrites
     * visCol0/visRow0, which draw() recomputes at its start.
     */
    public static int cellAt(int pixelX, int pixelY)
    {

        visCol0 = pixelX / lookupCellW;
        visRow0 = pixelY / lookupCellH;

        int layer = tileAt(visCol0, visRow0);

        if (layer <= 0)
        {
            layer = tileKind(visCol0, visRow0);
        }

        return layer;
    }

    public static int indexAt(int pixelX, int pixelY)
    {

        visCol0 = pixelX / lookupCellW;
        visRow0 = pixelY / lookupCellH;
        cellValue = visRow0 * cellCols + visCol0 % cellCols;

        return cellValue;
    }

    /**
     * Type is bits 11–13, from 0 to 7.
     */
    public static int getCellType(int cellIndex)
    {
        if (cellIndex < 0 || cellIndex >= cellCount)
        {
            return -1;
        }

        return (cellData[cellIndex] & 0x3800)
                >> 11;
    }

    /**
     * Uses the same plain-and-empty test as pickSpawnCell.
     */
    public int countSpawnCells()
    {
        int count = 0;

        for (int idx = 0; idx < cellCount; idx++)
        {

            if ((cellData[idx] & 0x3800) == 0
                    && (cellData[idx] & 0x7f) == 127)
            {
                count++;
            }
        }

        return count;
    }

    public static int tileAt(int cellX, int cellY)
    {
        cellValue = cellY * cellCols + cellX % cellCols;

        if (cellValue < 0 || cellValue >= cellCount)
        {
            return -1;
        }

        return (cellData[cellValue] & 0x3800) >> 11;
    }

    /**
     * Writes type-6 cell indices in index order into spawnCells, which loadLevel allocates with
     * six slots, and returns their count.
     */
    public static int collectSpawnCells()
    {
        int count = 0;

        for (int idx = 0; idx < cellCount; idx++)
        {
            if (getCellType(idx) == 6)
            {
                spawnCells[count++] = idx;
            }
        }

        return count;
    }

    public int bufStartX,
            bufEndX,
            bufStartY,
            bufEndY;

    public static boolean wrapX,
            wrapY;

    /**
     * Screen Graphics from the latest draw() call, used by drawBufferPart.
     */
    private static Graphics currentGraphics = null;

    public static int easeStep = 0,
            focusHalfW = 0,
            focusHalfH = 0,
            focusOffset,
            targetX,
            targetY,
            prevX,
            prevY;

    public static boolean viewMoved;

    public static byte blankTileA = 32,
            blankTileB = 32;
}
