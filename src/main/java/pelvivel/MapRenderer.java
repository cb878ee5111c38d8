/*
 * Draws and queries an isometric tile map for the game held in a GameCanvas. load reads a text
 * resource of one number per line into the geometry fields, the per-id blocking flags, the tile
 * grid and, if asked, the level's object layer in state.grid, and every other method depends on
 * what it sets. updateViewport fixes the map bounds, and render calls updateVisibleRange and draws
 * the tile sprites. drawGrid then walks that same range cell by cell, layering wall edges, decor,
 * items, units and markers and redrawing closer neighbours on top, so render must run first in a
 * frame. toRow and toColumn turn world points into cells, and tryMove and isBlocked use them with
 * the edge codes 1 to 8 to test moves.
 */
package pelvivel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer
{
    /**
     * Only stores the shared state, the resource path and the code-to-id table; geometry, tiles
     * and the blocking flags stay empty until load runs.
     */
    MapRenderer(GameCanvas gameState, String path, int[] ids)
    {
        lineBuffer = new String();
        prevMinRow = -1;
        prevMaxRow = -1;
        prevMinCol = -1;
        prevMaxCol = -1;
        loadedFrames = 0;
        // Slot 40 of spriteList is the image drawSprite lays over a tile sprite when its
        // showMarker argument is true.
        coneImage = 40;
        state = gameState;
        tileIds = ids;
        mapPath = path;
    }

    /**
     * Maps a tile value to a sprite slot; the image used is spriteList[50 + result]. -1 means no
     * sprite, and callers skip the tile. Tiles 0 and 6 share slot 4, and unlisted values map to
     * themselves.
     */
    final int remapTile(int tile)
    {
        if (tile == 9)
        {
            return 2;
        }
        if (tile == 10)
        {
            return 3;
        }
        if (tile == 11)
        {
            return 1;
        }
        if (tile == 12)
        {
            return 5;
        }
        if (tile == 6)
        {
            return 4;
        }
        if (tile == 0)
        {
            return 4;
        }
        // Tile 20 yields -1, so render and drawHighlight draw nothing for it and loadFrames loads
        // no image for it.
        if (tile == 20)
        {
            return -1;
        }
        return tile;
    }

    /**
     * The wall checks run only when the step leaves the current cell. A step that stays inside one
     * cell skips them and goes straight to the isBlocked test. nextX receives the x coordinate
     * and nextY the y coordinate. curRow and curCol end up holding the target cell whether or
     * not the move is allowed.
     */
    final boolean tryMove(int direction)
    {
        // curRow and curCol are the actor's present cell; toRow and toColumn give -1 for a point
        // off the map and otherwise a value clamped into the grid.
        curRow = toRow(state.mainActor.posX, state.mainActor.posY);
        curCol = toColumn(state.mainActor.posX, state.mainActor.posY);
        // The candidate point is the actor's position moved through shiftX and shiftY with the
        // state's step sizes for this direction.
        nextX = state.mainActor.shiftX(direction, state.stepX2);
        nextY = state.mainActor.shiftY(direction, state.stepY2);
        nextRowIdx = toRow(nextX, nextY);
        nextColIdx = toColumn(nextX, nextY);

        if (nextRowIdx != curRow || nextColIdx != curCol)
        {
            // Because toRow and toColumn clamp every other result, this test fails only when a
            // coordinate came back as -1, that is when the step leaves the map.
            if (!inBounds(nextRowIdx, nextColIdx))
            {
                return false;
            }

            // The object value of the cell being left is checked for a wall on its exit side, for
            // example value 3 while moving in direction 0.
            tileValue = state.grid[state.levelId][curRow][curCol];

            if (isBlockedFor(direction, tileValue))
            {
                return false;
            }

            // The entered cell is then checked for a wall on the side the mover comes through.
            // isPassable's sets for directions 0, 3, 2 and 1 equal isBlockedFor's for 2, 1, 0 and
            // 3, so codes 6 to 8 on a cell stop both leaving it in direction 2 and entering it in
            // direction 0.
            tileValue = state.grid[state.levelId][nextRowIdx][nextColIdx];

            if (!isPassable(direction, tileValue))
            {
                return false;
            }
        }

        curRow = nextRowIdx;
        curCol = nextColIdx;

        // Even within one cell the final word comes from isBlocked, which reads the tile id's
        // blocking flag and object value 48.
        if (isBlocked(curRow, curCol))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns false when the entered cell's object value puts a wall on the side the mover comes
     * through. Codes outside the set for the direction, and directions other than 0 to 3, pass.
     * Example: direction 2 into a cell holding 3 is refused.
     */
    final boolean isPassable(int direction, int tile)
    {
        if (direction == 0)
        {
            if (tile == 6 || tile == 7 || tile == 8)
            {
                return false;
            }
        }
        else if (direction == 3)
        {
            if (tile == 8 || tile == 1 || tile == 2)
            {
                return false;
            }
        }
        else if (direction == 2)
        {
            if (tile == 2 || tile == 3 || tile == 4)
            {
                return false;
            }
        }
        else if (direction == 1) {
            if (tile == 4 || tile == 5 || tile == 6)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Frees image slots and the tile grid, then asks the runtime to collect garbage. Level 0
     * clears slots 63 to 65, level 1 slots 50 to 65 and level 2 slots 66 to 74; any other level
     * keeps its images.
     */
    final void unload(boolean clearImages, boolean clearTiles)
    {
        if (clearImages)
        {
            if (state.levelId == 0)
            {
                state.spriteList[63] = null;
                state.spriteList[64] = null;
                state.spriteList[65] = null;
            }
            else if (state.levelId == 1)
            {
                for (int idx = 0; idx <= 15; ++idx)
                {
                    state.spriteList[50 + idx] = null;
                }
            }
            else if (state.levelId == 2)
            {
                for (int idx = 16; idx <= 24; ++idx)
                {
                    state.spriteList[50 + idx] = null;
                }
            }
        }

        if (clearTiles)
        {
            // After this, render, drawHighlight, isBlocked and relocateMarker read tiles and so
            // need load to run again first.
            tiles = null;
        }

        System.gc();
    }

    final void render(Graphics graphics)
    {
        // Recomputes startRow to endRow and startCol to endCol; drawGrid reuses these values
        // without recomputing them.
        updateVisibleRange();

        int count = 0;
        int baseX = screenXOffset(state, gridScale, startRow, startCol);
        // toScreenY adds tileUnit and this line takes it back off, so baseY is ((startRow +
        // startCol) * tileUnit >> 1) minus scrollOffset.
        int baseY = toScreenY(startRow, startCol) - state.scrollOffset - tileUnit;
        int rowX = baseX + halfTileWidth;
        // rowX and rowY start half a tile off so that the first pass of the row loop lands exactly
        // on baseX, baseY.
        int rowY = baseY - halfTileHeight;

        for (int row = startRow; row <= endRow; ++row)
        {
            // Each row starts half a tile left and half a tile lower than the row before, and each
            // column step moves half a tile right and down. With halfTileWidth 16, halfTileHeight
            // 8 and base (100, 50), the next column is at (116, 58) and the next row starts at
            // (84, 58).
            int cellX = rowX - halfTileWidth;
            int cellY = rowY + halfTileHeight;
            rowX = cellX;
            rowY = cellY;

            for (int col = startCol; col <= endCol; ++col)
            {
                int spriteIdx = remapTile(tiles[row][col]);
                int columnOffset = zeroFrame(tiles[row][col]);

                if (spriteIdx > -1)
                {
                    // culled is false here, so drawSprite skips cells whose box lies outside the
                    // view rectangle; the overlay image is added only when markers are shown and
                    // the state reports the cell as targetable.
                    drawSprite(graphics, cellX, cellY, columnOffset, false, spriteIdx, state.markersVisible && state.canTargetCell(row, col));
                }

                cellX += halfTileWidth;
                cellY += halfTileHeight;
            }
        }
    }

    /**
     * Clip height is cut at state.viewH: clipY 300, clipH 40 and screenBottom 320 give
     * height 20. The strip is shifted left by xOffset so only one frame shows.
     */
    final void drawTileClipped(Graphics graphics, int frameIndex, int xOffset, int clipX, int clipY, int clipW, int clipH)
    {
        graphics.setClip(clipX, clipY, clipW, Math.min(clipY + clipH, state.viewH) - clipY);
        // Item frameIndex's strip lives in slot 22 + frameIndex, and the clip stays set on
        // graphics after the call.
        graphics.drawImage(state.spriteList[22 + frameIndex], clipX - xOffset, clipY, Graphics.TOP | Graphics.LEFT);
    }

    final void drawSprite(Graphics graphics, int screenX, int screenY, int columnOffset, boolean culled, int spriteIndex, boolean showMarker)
    {
        // spriteX and drawY are kept in fields because overlaps reads them. drawY puts the image's
        // bottom tileUnit below screenY: with screenY 50, tileUnit 16 and an image 40 high, drawY
        // is 26.
        spriteX = screenX;
        drawY = screenY + tileUnit - state.getSpriteHeight(50 + spriteIndex);

        // Without culled the sprite is drawn only if overlaps finds it in view; with culled, as
        // drawHighlight passes, it is drawn without that test. No clip is set here, so the
        // caller's current clip bounds the drawing.
        if (!culled && overlaps(state))
        {
            // Both callers pass zeroFrame's 0 as columnOffset, so the image is placed at spriteX
            // unshifted.
            graphics.drawImage(state.spriteList[50 + spriteIndex], spriteX - tileWidth * columnOffset, drawY, Graphics.TOP | Graphics.LEFT);

            if (showMarker)
            {
                graphics.drawImage(state.spriteList[coneImage], spriteX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        if (culled)
        {
            graphics.drawImage(state.spriteList[50 + spriteIndex], spriteX - tileWidth * columnOffset, drawY, Graphics.TOP | Graphics.LEFT);

            if (showMarker)
            {
                graphics.drawImage(state.spriteList[coneImage], spriteX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Converts a cell's map x into a screen x by taking off the camera's x offset.
     */
    final int screenXOffset(GameCanvas state, int scale, int row, int col)
    {
        return tileScreenX(scale, row, col) - state.camOffsetX;
    }

    /**
     * Gives the x of the next column in the same row, half a tile width right of tileScreenX:
     * scale 320, tileWidth 32, row 2 and col 5 give 208 instead of 192.
     */
    final int isoColumnX(int scale, int row, int col)
    {
        return tileScreenX(scale, row, col + 1);
    }

    /**
     * With tileUnit 16, row 1 and col 2 this is 64 >> 1 = 32, half a tile above toScreenY's 40 for
     * the same cell.
     */
    final int isoCenterY(int row, int col)
    {
        return (row + col + 1) * tileUnit >> 1;
    }

    /**
     * Each step in row or column moves half a tileUnit down; render, drawGrid and drawHighlight
     * subtract the extra tileUnit again.
     */
    final int toScreenY(int row, int col)
    {
        return ((row + col) * tileUnit >> 1) + tileUnit;
    }

    /**
     * propFrameOffsets[layer] holds four direction blocks of propFrameCounts[layer] entries each:
     * direction 0 first, then 3, 2 and 1. Other direction values use the first block. With count
     * 4, direction 2 and index 1, entry 9 is read.
     */
    final int propFrameX(int direction, int index, int layer)
    {
        if (direction == 3)
        {
            index += state.propFrameCounts[layer];
        }
        else if (direction == 2)
        {
            index += 2 * state.propFrameCounts[layer];
        }
        else if (direction == 1)
        {
            index += 3 * state.propFrameCounts[layer];
        }

        return state.propFrameOffsets[layer][index];
    }

    /**
     * A frame's width is the gap to the next offset, so each table needs one entry past its last
     * frame. With count 4, direction 2 and index 1, the width is propFrameOffsets[layer][10] -
     * propFrameOffsets[layer][9].
     */
    final int propFrameWidth(int direction, int index, int layer)
    {
        if (direction == 3)
        {
            index += state.propFrameCounts[layer];
        }
        else if (direction == 2)
        {
            index += 2 * state.propFrameCounts[layer];
        }
        else if (direction == 1)
        {
            index += 3 * state.propFrameCounts[layer];
        }

        return state.propFrameOffsets[layer][index + 1] - state.propFrameOffsets[layer][index];
    }

    /**
     * Returns 0 for every input; computeMaxSpan adds it to each width.
     */
    final int zeroOffset(int direction, int index, int layer)
    {
        return 0;
    }

    final int toColumn(int x, int y)
    {
        int col;

        // The sum isoX * x + isoY * y grows along the column axis; points outside the band from
        // isoX * halfWidth to that plus isoY * tileSpan are off the map and give -1.
        if (isoX * x + isoY * y > isoX * halfWidth + isoY * tileSpan) {
            return -1;
        }
        if (isoX * x + isoY * y < isoX * halfWidth) {
            return -1;
        }
        // Example with isoX 1, isoY 2, halfWidth 160, tileWidth 32 and tileSpan 240: x 200, y 10
        // gives a sum of 220, then (220 - 160) / 32 = 1, so column 1. Results past the last column
        // are clamped to cols - 1.
        if ((col = (isoX * x + isoY * y - isoX * halfWidth) / (isoX * tileWidth)) < 0) {
            col = 0;
        }
        if (col >= cols) {
            col = cols - 1;
        }

        return col;
    }

    /**
     * The shift applies to the whole sum, since >> binds after + and -. Example: scale 320,
     * tileWidth 32, row 2, col 5 gives (320 - 32 + 96) >> 1 = 192.
     */
    final int tileScreenX(int scale, int row, int col)
    {
        return scale - tileWidth + (col - row) * tileWidth >> 1;
    }

    final int toRow(int x, int y)
    {
        int row;

        // The difference isoX * x - isoY * y falls as the row grows; above isoX * halfWidth or
        // below -isoY * halfHeight the point is off the map and -1 is returned.
        if (isoX * x - isoY * y > isoX * halfWidth)
        {
            return -1;
        }
        if (isoX * x - isoY * y < -isoY * halfHeight)
        {
            return -1;
        }
        // Example with isoX 1, isoY 2, halfWidth 160 and tileUnit 16: x 150, y 20 gives 110, then
        // (160 - 110) / 32 = 1, so row 1; x 200, y 10 gives 180, above 160, so -1.
        if ((row = (isoX * halfWidth - (isoX * x - isoY * y)) / (isoY * tileUnit)) < 0)
        {
            row = 0;
        }
        if (row >= rows)
        {
            row = rows - 1;
        }

        return row;
    }

    // Reads the map resource: header values, per-type walkability flags, the tile grid
    // and, optionally, the object layer.
    final void load(boolean readLayers, boolean allocLayers, boolean squareMap)
    {
        // If the resource is missing, getResourceAsStream returns null and the first readInt
        // throws a NullPointerException.
        InputStream resourceAsStream = getClass().getResourceAsStream(mapPath);

        // With squareMap false the first value is skipped and the second sets both rows and cols;
        // with it true the two values are read as rows then cols.
        if (!squareMap)
        {
            readInt(resourceAsStream);
            rows = readInt(resourceAsStream);
            cols = rows;
        }
        else
        {
            rows = readInt(resourceAsStream);
            cols = readInt(resourceAsStream);
        }

        // The header goes on with isoX, isoY, gridScale, tileSpan, a skipped value, tileWidth,
        // tileUnit, another skipped value and tileTypeCount, in that order.
        isoX = readInt(resourceAsStream);
        isoY = readInt(resourceAsStream);
        gridScale = readInt(resourceAsStream);
        tileSpan = readInt(resourceAsStream);
        readInt(resourceAsStream);
        tileWidth = readInt(resourceAsStream);
        tileUnit = readInt(resourceAsStream);
        readInt(resourceAsStream);
        tileTypeCount = readInt(resourceAsStream);
        rowOffset = -2;
        halfWidth = gridScale / 2;
        halfHeight = tileSpan / 2;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileUnit / 2;
        halfShadowX = halfTileWidth / 2;
        halfShadowY = halfTileHeight / 2;
        // With halfTileWidth 16 and isoY 2, arcWidth is 16 - 4 = 12 and arcHeight is 2 * 12 / 3 =
        // 8; drawPitTile sizes its ellipses from them.
        arcWidth = halfTileWidth + rowOffset * isoY;
        arcHeight = 2 * arcWidth / 3;
        shadowStep = 4;

        // Only the first tileTypeCount ids in tileIds get a flag, and a file value of exactly 1
        // means the tile blocks the way. Every id must be below tileBlocks.length (45).
        for (int idx = 0; idx < tileTypeCount; ++idx)
        {
            boolean blocking = readInt(resourceAsStream) == 1;
            int tileId = tileIds[idx];
            tileBlocks[tileId] = blocking;
        }

        // tiles holds tile ids, not file codes: each code is looked up in tileIds, so every code
        // must be a valid index there, and the id is stored as a byte.
        tiles = new byte[rows][cols];

        if (allocLayers)
        {
            // Without allocLayers the level's existing object layer in state.grid is kept as it
            // is.
            state.grid[state.levelId] = new byte[rows][cols];
        }

        int row = 0;

        // Each pass reads one row of codes; once row reaches rows the optional object layer is
        // read and the stream is closed.
        while (true)
        {
            if (row >= rows)
            {
                if (readLayers)
                {
                    for (int layerRow = 0; layerRow < rows; ++layerRow)
                    {
                        for (int layerCol = 0; layerCol < cols; ++layerCol)
                        {
                            int layerValue = readInt(resourceAsStream);
                            // If the layer is read but not allocated, its values are consumed and
                            // discarded.
                            if (allocLayers)
                            {
                                state.grid[state.levelId][layerRow][layerCol] = (byte) layerValue;
                            }
                        }
                    }
                }
                // A failure to close is ignored, since every value has been read by then.
                try
                {
                    resourceAsStream.close();
                }
                catch (IOException ex)
                {
                }
                return;
            }

            for (int col = 0; col < cols; ++col)
            {
                int tileRaw = readInt(resourceAsStream);
                tiles[row][col] = (byte) tileIds[tileRaw];
            }

            ++row;
        }
    }

    /**
     * Loads slot 50 + frameIndex from frameNames only while the slot is empty, and loadedFrames
     * counts successful loads. frameIndex must be below frameNames.length (45).
     */
    final void loadFrame(int frameIndex)
    {
        if (state.spriteList[50 + frameIndex] == null && state.loadImage(50 + frameIndex, frameNames[frameIndex]))
        {
            ++loadedFrames;
        }
    }

    final void loadFrames(int[] frameIds)
    {
        for (int idx = 0; idx < frameIds.length; ++idx)
        {
            int remapped;

            // Ids that remap to -1 are skipped, and ids sharing a slot, such as 0 and 6 both
            // giving slot 4, load only once, since loadFrame skips filled slots.
            if ((remapped = remapTile(frameIds[idx])) > -1)
            {
                loadFrame(remapped);
            }
        }
    }

    /**
     * Finds the last cell in row-major order whose tile id is 7, turns it into tile 5 with object
     * value 13, and moves tile 7 with object 0 to the cell one row and one column back. Example:
     * tile 7 at row 4, column 6 leaves 5 and 13 there and puts 7 and 0 at row 3, column 5. With no
     * tile 7 nothing changes; the found cell must have row and column of at least 1.
     */
    final void relocateMarker()
    {
        int markerRow = -1;
        int markerCol = -1;

        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                if (tiles[row][col] == 7)
                {
                    markerRow = row;
                    markerCol = col;
                }
            }
        }

        if (markerRow > -1 && markerCol > -1)
        {
            tiles[markerRow][markerCol] = 5;
            state.grid[state.levelId][markerRow][markerCol] = 13;
            tiles[markerRow - 1][markerCol - 1] = 7;
            state.grid[state.levelId][markerRow - 1][markerCol - 1] = 0;
        }
    }

    /**
     * Returns true when the object value of the cell being left has a wall on the exit side; it
     * mirrors isPassable, so direction 2 here tests the codes isPassable tests for direction 0.
     * Example: leaving in direction 1 from a cell holding 8 is blocked.
     */
    final boolean isBlockedFor(int direction, int tile)
    {
        if (direction == 2)
        {
            if (tile == 6 || tile == 7 || tile == 8)
            {
                return true;
            }
        }
        else if (direction == 1)
	{
            if (tile == 8 || tile == 1 || tile == 2)
            {
                return true;
            }
	}
	else if (direction == 0)
	{
            if (tile == 2 || tile == 3 || tile == 4)
            {
                return true;
            }
	}
	else if (direction == 3)
        {
            if (tile == 4 || tile == 5 || tile == 6)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws back wall pieces for object values 1 to 4, clipped to the part of the tile they cover;
     * other values draw nothing. Levels 0 and 1 use images 81 and 82, level 2 uses 72 and 73, and
     * higher levels draw none.
     */
    final void drawWallEdge(Graphics graphics, int edge, int screenX, int screenY)
    {
        int frameBase = 72;
        if (state.levelId < 2)
        {
            frameBase = 81;
        }
        else if (state.levelId > 2)
        {
            return;
        }

        // edgeShift raises the wall image so that only its bottom half-tile lies below screenY:
        // with an image 40 high and halfTileHeight 8 it is drawn 32 pixels above screenY.
        int edgeShift = state.getSpriteHeight(frameBase) - halfTileHeight;

        // Value 1 shows image frameBase + 1 on the left half, 2 both images across the tile, 3
        // image frameBase on the right half, and 4 the right half with a second image half a tile
        // lower; each clip is one pixel wider than its half or whole tile.
        if (edge == 1)
        {
            clipLeft = screenX;
            clipRight = screenX + halfTileWidth + 1;
            clipTop = screenY - edgeShift;
            clipBottom = screenY + halfTileHeight;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 2)
        {
            clipLeft = screenX;
            clipRight = screenX + tileWidth + 1;
            clipTop = screenY - edgeShift;
            clipBottom = screenY + halfTileHeight;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.spriteList[frameBase], screenX + halfTileWidth, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 3)
        {
            clipLeft = screenX + halfTileWidth;
            clipRight = screenX + tileWidth + 1;
            clipTop = screenY - edgeShift;
            clipBottom = screenY + halfTileHeight;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase], screenX + halfTileWidth, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 4)
        {
            clipLeft = screenX + halfTileWidth;
            clipRight = screenX + tileWidth + 1;
            clipTop = screenY - edgeShift;
            clipBottom = screenY + tileUnit;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase], screenX + halfTileWidth, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX + halfTileWidth, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to the unit's area, then redraws the sprites of the next two rows and columns so they
     * appear over the unit. In mode 3 the clip is the union of the overlay, bounds and, with
     * hasSuitcase, the suitcase's bounds.
     */
    final void drawUnit(Graphics graphics, Mover unit, int row, int col)
    {
        // The unit paints first under whatever clip is current; the clip computed below then
        // limits the neighbour redraw to the unit's area, so closer cells' sprites cover it.
        unit.paint(graphics);

        if (unit.kind != 3)
        {
            clipLeft = unit.getScreenLeft();
            clipTop = unit.getScreenTop();
            clipRight = unit.getScreenRight();
            clipBottom = unit.getScreenBottom();
        }
        else
        {
            // computeMaxHeight supplies the tallest item frame, which stretches the clip upward
            // from the unit's top.
            int unitShift = computeMaxHeight();
            clipLeft = Math.min(state.leftBound(), state.bounds[0]);
            clipTop = Math.min(unit.getScreenTop() - unitShift, state.bounds[1]);
            clipRight = Math.max(state.rightBound(), state.bounds[2]);
            clipBottom = Math.max(clipTop + unitShift, state.bounds[3]);

            if (state.hasSuitcase)
            {
                clipLeft = Math.min(clipLeft, state.heroLeft());
                clipTop = Math.min(clipTop, state.heroTop());
                clipRight = Math.max(clipRight, state.heroRight());
                clipBottom = Math.max(clipBottom, state.heroBottom());
            }
        }

        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        drawHighlight(graphics, row, col, 2);
    }

    /**
     * Per-cell order: back wall edge, target, pit or decor, suitcase, items, units, watcher's
     * marker, front edge. Each unit's cell is recomputed for every cell, so the cost grows with
     * cells times units.
     */
    final void drawGrid(Graphics graphics, Mover[] units, int unitCount)
    {
        // Uses the range the last updateVisibleRange left and steps through cells exactly as
        // render does.
        int baseX = screenXOffset(state, gridScale, startRow, startCol);
        int baseY = toScreenY(startRow, startCol) - state.scrollOffset - tileUnit;
        int rowX = baseX + halfTileWidth;
        int rowY = baseY - halfTileHeight;

        for (int row = startRow; row <= endRow; ++row)
        {
            int cellX = rowX - halfTileWidth;
            int cellY = rowY + halfTileHeight;
            rowX = cellX;
            rowY = cellY;

            for (int col = startCol; col <= endCol; ++col)
            {
                byte tileByte = state.grid[state.levelId][row][col];
                // The cell's object value doubles as an edge code: 1 to 4 are drawn here behind
                // the cell's contents and 5 to 8 by drawEdgeTile after them.
                drawWallEdge(graphics, tileByte, cellX, cellY);

                if (state.hasActiveSlot())
                {
                    drawTarget(graphics, cellX, cellY, row, col);
                }

                // A pit and decor exclude each other; when either is drawn, the neighbours within
                // one cell are redrawn over it.
                if (drawPitTile(graphics, state.grid[state.levelId][row][col], cellX, cellY))
                {
                    drawHighlight(graphics, row, col, 1);
                }
                else if (drawDecor(graphics, state.grid[state.levelId][row][col], cellX, cellY))
                {
                    drawHighlight(graphics, row, col, 1);
                }

                drawSuitcase(graphics, row, col, cellX, cellY);
                drawItems(graphics, row, col, cellX, cellY);

                for (int unitIdx = 0; unitIdx < unitCount; ++unitIdx) {
                    int unitRow = toRow(units[unitIdx].posX, units[unitIdx].posY);
                    int unitCol = toColumn(units[unitIdx].posX, units[unitIdx].posY);

                    if (unitRow == row && unitCol == col)
                    {
                        drawUnit(graphics, units[unitIdx], unitRow, unitCol);
                    }
                }

                // The watcher's marker is drawn only while the watcher walks, in the cell under the
                // point Mover.markerX, Mover.markerY + Mover.markerHeight.
                if (state.watcher != null && state.watcher.state == Mover.WALK)
                {
                    int markerRow = toRow(Mover.markerX, Mover.markerY + Mover.markerHeight);
                    int markerCol = toColumn(Mover.markerX, Mover.markerY + Mover.markerHeight);

                    if (markerRow == row && markerCol == col)
                    {
                        state.watcher.paintMarker(graphics);
                    }
                }

                drawEdgeTile(graphics, tileByte, cellX, cellY);
                cellX += halfTileWidth;
                cellY += halfTileHeight;
            }
        }
    }

    /**
     * Draws every item whose recorded cell is this one and whose slot 22 + index is loaded, using
     * direction 3 and the frame animOrder gives at startAnim.
     */
    final void drawItems(Graphics graphics, int row, int col, int baseX, int baseY)
    {
        for (int itemIdx = 0; itemIdx < state.itemCount; ++itemIdx)
        {
            if (state.itemRows[itemIdx] == row && state.itemCols[itemIdx] == col && state.spriteList[22 + itemIdx] != null)
            {
                propDirection = 3;
                int walkIdx = state.animOrder[itemIdx][state.startAnim];
                // The frame is centred on the tile's middle x and stands on its middle y: with
                // baseX 100, halfTileWidth 16 and a frame 20 wide, labelX is 106.
                labelX = baseX + halfTileWidth - (propFrameWidth(propDirection, walkIdx, itemIdx) >> 1);
                labelY = baseY + halfTileHeight - state.getSpriteHeight(22 + itemIdx);
                spriteWidth = propFrameWidth(propDirection, walkIdx, itemIdx);
                labelHeight = state.getSpriteHeight(22 + itemIdx);
                spriteFrame = propFrameX(propDirection, walkIdx, itemIdx);
                drawTileClipped(graphics, itemIdx, spriteFrame, labelX, labelY, spriteWidth, labelHeight);
            }
        }
    }

    // Redraws the sprites of the neighbouring cells so they overlap what was just drawn.
    final void drawHighlight(Graphics graphics, int startRow, int startCol, int radius)
    {
        // Scans the square from (startRow, startCol) out to radius cells in each axis, skipping
        // the start cell and cells off the map: radius 1 covers three cells and radius 2 eight.
        for (int scanRow = startRow; scanRow <= startRow + radius; ++scanRow)
        {
            for (int scanCol = startCol; scanCol <= startCol + radius; ++scanCol)
            {
                if ((scanRow > startRow || scanCol > startCol) && inBounds(scanRow, scanCol))
                {
                    int cellX = screenXOffset(state, gridScale, scanRow, scanCol);
                    int cellY = toScreenY(scanRow, scanCol) - state.scrollOffset - tileUnit;
                    int spriteIdx = remapTile(tiles[scanRow][scanCol]);
                    int columnOffset = zeroFrame(tiles[scanRow][scanCol]);

                    if (spriteIdx > -1)
                    {
                        // culled true makes drawSprite skip its view test; no clip is set, so the
                        // caller's clip limits what shows.
                        drawSprite(graphics, cellX, cellY, columnOffset, true, spriteIdx, state.markersVisible && state.canTargetCell(scanRow, scanCol));
                    }
                }
            }
        }
    }

    /**
     * Draws image 28 as a frame half the image's width, centred on the tile's middle and standing
     * on its middle y, then redraws neighbours within one cell over it.
     */
    final void drawSuitcase(Graphics graphics, int row, int col, int screenX, int screenY)
    {
        if (state.suitcaseRow == row && state.suitcaseCol == col)
        {
            // spriteWidth is a quarter of the image width and the clip is twice that: an image 64
            // wide gives a 32-wide frame starting 16 left of the tile's centre. The frame is
            // always chosen by suitcaseFrameOffsets[0].
            spriteWidth = state.getSpriteWidth(28) >> 2;
            labelHeight = state.getSpriteHeight(28);
            labelX = screenX + halfTileWidth - spriteWidth;
            labelY = screenY + halfTileHeight - labelHeight;
            clipLeft = labelX;
            clipRight = labelX + 2 * spriteWidth;
            clipTop = labelY;
            clipBottom = labelY + labelHeight;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[28], labelX - state.suitcaseFrameOffsets[0], labelY, Graphics.TOP | Graphics.LEFT);
            drawHighlight(graphics, row, col, 1);
        }

    }

    /**
     * Drawn only in the hero's cell, centred on the hero, with the clip bottom capped at
     * viewH. The strip is shifted by twice the frame offset.
     */
    final void drawTarget(Graphics graphics, int screenX, int screenY, int row, int col)
    {
        if (row != toRow(state.mainActor.posX, state.mainActor.posY))
        {
            return;
        }

        if (col != toColumn(state.mainActor.posX, state.mainActor.posY))
        {
            return;
        }

        labelHalfWidth = state.slotWidth(state.slotCursor) >> 1;
        labelHalfHeight = state.getSpriteHeight(26) >> 1;
        // The label is centred on the actor's own position shifted by the camera offsets, not on
        // the cell's corner.
        labelLeft = state.mainActor.posX - state.camOffsetX - labelHalfWidth;
        labelTop = state.mainActor.posY - state.scrollOffset - labelHalfHeight;
        clipLeft = labelLeft;
        clipRight = labelLeft + 2 * labelHalfWidth;
        clipTop = labelTop;
        clipBottom = labelTop + 2 * labelHalfHeight;
        clipBottom = Math.min(clipBottom, state.viewH);
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.drawImage(state.spriteList[26], labelLeft - 2 * state.targetFrameOffsets[state.slotCursor], labelTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Takes its width from the current slotCursor but always uses frame 0's offset.
     */
    final void drawMarker(Graphics graphics, int screenX, int screenY)
    {
        labelHalfWidth = state.slotWidth(state.slotCursor) >> 1;
        labelHalfHeight = state.getSpriteHeight(26) >> 1;
        // The label is centred horizontally on the tile and hangs down from its middle y.
        labelLeft = screenX + halfTileWidth - labelHalfWidth;
        labelTop = screenY + halfTileHeight;
        clipLeft = labelLeft;
        clipRight = labelLeft + 2 * labelHalfWidth;
        clipTop = labelTop;
        clipBottom = labelTop + 2 * labelHalfHeight;
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.drawImage(state.spriteList[26], labelLeft - 2 * state.targetFrameOffsets[0], labelTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the decoration for object values 12, 33, 47, 48 and 49, and 127 on level 2, returning
     * true only for those so drawGrid redraws neighbours over it.
     */
    final boolean drawDecor(Graphics graphics, int tile, int screenX, int screenY)
    {
        if (tile == 12)
        {
            drawMarker(graphics, screenX, screenY);
            // After the marker label, image 21 shows a quarter of its width at a time from the
            // tile's middle x, with levelId choosing the quarter: an image 64 wide on level 2
            // shows its pixels 32 to 47.
            int drawTop = screenY + halfTileHeight - state.getSpriteHeight(21);
            int halfSpan = state.getSpriteWidth(21) >> 2;
            int drawLeft = screenX + halfTileWidth;
            clipLeft = drawLeft;
            clipRight = drawLeft + halfSpan;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(21);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[21], drawLeft - state.levelId * halfSpan, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        if (tile == 33)
        {
            // Image 71 is centred one pixel left of the tile's middle and stands on screenY +
            // tileUnit.
            int drawTop = screenY + tileUnit - state.getSpriteHeight(71);
            int halfSpan = state.getSpriteWidth(71) >> 1;
            int drawLeft = screenX + halfTileWidth - halfSpan - 1;
            clipLeft = drawLeft;
            clipRight = drawLeft + 2 * halfSpan;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(71);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[71], drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        if (tile == 47)
        {
            // Values 47 and 49 start 3 pixels above screenY and are centred on the quarter and
            // three-quarter points of the tile width; both take their clip width from image 79.
            int drawTop = screenY - 3;
            int halfSpan = (state.getSpriteWidth(79) >> 1) + 1;
            int drawLeft = screenX + halfShadowX - halfSpan - 1;
            clipLeft = drawLeft;
            clipRight = drawLeft + 2 * halfSpan;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(77);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[77], drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        if (tile == 49)
        {
            int drawTop = screenY - 3;
            int halfSpan = (state.getSpriteWidth(79) >> 1) + 1;
            int drawLeft = screenX + halfTileWidth + halfShadowX - halfSpan - 1;
            clipLeft = drawLeft;
            clipRight = drawLeft + 2 * halfSpan;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(79);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[79], drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        if (tile == 48)
        {
            // Image 78 is centred on the tile and stands on its middle y; isBlocked also treats
            // value 48 as blocking.
            int drawTop = screenY + halfTileHeight - state.getSpriteHeight(78);
            int halfSpan = state.getSpriteWidth(78) >> 1;
            int drawLeft = screenX + halfTileWidth - halfSpan;
            clipLeft = drawLeft;
            clipRight = drawLeft + 2 * halfSpan;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(78);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[78], drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        if (state.levelId == 2 && tile == 127)
        {
            // Image 74 is right-aligned to the tile's right edge with its top at screenY.
            short spriteW = state.getSpriteWidth(74);
            int drawLeft = screenX + tileWidth - spriteW;
            int drawTop = screenY;
            clipLeft = drawLeft;
            clipRight = drawLeft + spriteW;
            clipTop = drawTop;
            clipBottom = drawTop + state.getSpriteHeight(74);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[74], drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
            return true;
        }

        return false;
    }

    /**
     * Draws a hole for object value 10, which isTrapTile tests, or 13, which relocateMarker
     * writes, returning true only for those. The clip spans the tile width from pitDepth above
     * screenY down to screenY + tileUnit.
     */
    final boolean drawPitTile(Graphics graphics, int tile, int screenX, int screenY)
    {
        if (tile != 10 && tile != 13)
        {
            return false;
        }

        // With arcWidth 12, pitDepth is 7, and the ellipses start at screenX - isoY + halfShadowX,
        // for example 100 - 2 + 8 = 106.
        int pitDepth = arcWidth - 5;
        clipLeft = screenX;
        clipTop = screenY - pitDepth;
        clipRight = screenX + tileWidth;
        clipBottom = screenY + tileUnit;

        if (tile == 10)
        {
            graphics.setColor(0);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // Value 10 draws a black ellipse arcWidth by arcHeight, then a narrower, taller
            // ellipse in another colour raised by pitDepth, and resets the colour to black.
            graphics.fillArc(screenX - isoY + halfShadowX, screenY - isoX + halfShadowY, arcWidth, arcHeight, 0, 360);
            graphics.setColor(5131854);
            graphics.fillArc(screenX - isoY + halfShadowX, screenY - isoX + halfShadowY - pitDepth, arcHeight, pitDepth, 0, 360);
            graphics.setColor(0);
        }
        else
        {
            // Value 13 draws one black ellipse slightly larger than value 10's and leaves graphics
            // set to another colour.
            graphics.setColor(0);
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.fillArc(screenX - isoY + halfShadowX - 1, screenY - isoX + halfShadowY, arcWidth + 3, arcHeight + 2, 0, 360);
            graphics.setColor(8943428);
        }

        return true;
    }

    /**
     * Front counterpart of drawWallEdge, run after a cell's contents: object values 5 to 8 draw
     * the same wall images down to screenY + tileUnit, and other values draw nothing. The level
     * picks the images as in drawWallEdge.
     */
    final void drawEdgeTile(Graphics graphics, int edge, int screenX, int screenY)
    {
        int frameBase = 72;
        if (state.levelId < 2)
        {
            frameBase = 81;
        }
        else if (state.levelId > 2)
        {
            return;
        }

        int edgeShift = state.getSpriteHeight(frameBase) - halfTileHeight;

        // Value 5 covers the right half, 6 the whole tile with both images, 7 the left half, and 8
        // the left half with two images stacked half a tile apart.
        if (edge == 5)
        {
            clipLeft = screenX + halfTileWidth;
            clipRight = screenX + tileWidth + 1;
            clipTop = screenY + halfTileHeight - edgeShift;
            clipBottom = screenY + tileUnit;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX + halfTileWidth, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 6)
        {
            clipLeft = screenX;
            clipRight = screenX + tileWidth + 1;
            clipTop = screenY + halfTileHeight - edgeShift;
            clipBottom = screenY + tileUnit;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX + halfTileWidth, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.spriteList[frameBase], screenX, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 7)
        {
            clipLeft = screenX;
            clipRight = screenX + halfTileWidth + 1;
            clipTop = screenY + halfTileHeight - edgeShift;
            clipBottom = screenY + tileUnit;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase], screenX, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (edge == 8)
        {
            clipLeft = screenX;
            clipRight = screenX + halfTileWidth + 1;
            clipTop = screenY - edgeShift;
            clipBottom = screenY + tileUnit;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(state.spriteList[frameBase + 1], screenX, screenY - edgeShift, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.spriteList[frameBase], screenX, screenY + halfTileHeight - edgeShift, Graphics.TOP | Graphics.LEFT);
        }

    }

    // Reads one newline-terminated decimal number from the stream.
    final int readInt(InputStream stream)
    {
        int result = -1;
        // Bytes are appended up to a line feed (10), which is not kept, or the end of the stream.
        // Each byte becomes one char, so a carriage return before the feed stays in the text and
        // Integer.valueOf rejects it with a NumberFormatException, which is not caught here. An
        // IOException gives -1.
        lineBuffer = "";

        try
        {
            int read = stream.read();

            while (read != 10 && read != -1)
            {
                // Each byte rebuilds the whole string, so a line of n characters makes n copies.
                lineBuffer = new StringBuffer().append(lineBuffer).append((char) read).toString();
                read = stream.read();
            }

            // Integer.valueOf accepts a leading minus sign; the Integer is kept in parsedValue and
            // unboxed on return.
            parsedValue = Integer.valueOf(lineBuffer);
            return parsedValue;
        }
        catch (IOException ex)
        {
        }

        return result;
    }

    /**
     * Object values 15 to 14 + itemCount mark item (value - 15). An uncollected item records the
     * cell, and the value is cleared to 0 either way. On level 0, value 20 sets the suitcase cell
     * and is cleared too.
     */
    final void registerItems()
    {
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                if (state.grid[state.levelId][row][col] >= 15 && state.grid[state.levelId][row][col] < 15 + state.itemCount)
                {
                    if (!state.slotWaiting[state.grid[state.levelId][row][col] - 15])
                    {
                        state.itemRows[state.grid[state.levelId][row][col] - 15] = row;
                        state.itemCols[state.grid[state.levelId][row][col] - 15] = col;
                    }

                    state.grid[state.levelId][row][col] = 0;
                }

                // This test follows the item test, so with itemCount 6 a value 20 counts as item 5
                // and is already 0 here; the suitcase is set from 20 only when itemCount is 5 or
                // less.
                if (state.grid[state.levelId][row][col] == 20 && state.levelId == 0)
                {
                    state.suitcaseRow = row;
                    state.suitcaseCol = col;
                    state.grid[state.levelId][row][col] = 0;
                }
            }
        }
    }

    /**
     * Turns one randomly chosen cell with object value 11 into 12, the value isGoalTile and
     * drawDecor look for; the other 11s stay. With no 11 nothing changes.
     */
    final void placeRandomGoal()
    {
        int goalCount = 0;

        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                if (state.grid[state.levelId][row][col] == 11)
                {
                    ++goalCount;
                }
            }
        }

        if (goalCount > 0)
        {
            // Example: with 3 candidates and a random magnitude of 7, pick is 7 % 3 = 1, so the
            // second 11 in row-major order changes and the scan stops once seen passes 1.
            int pick = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % goalCount;
            int seen = 0;

            for (int scanRow = 0; seen <= pick && scanRow < rows; ++scanRow)
            {
                for (int scanCol = 0; seen <= pick && scanCol < cols; ++scanCol)
                {
                    if (state.grid[state.levelId][scanRow][scanCol] == 11)
                    {
                        if (seen == pick)
                        {
                            state.grid[state.levelId][scanRow][scanCol] = 12;
                        }

                        ++seen;
                    }
                }
            }
        }
    }

    /**
     * Rows fall as x grows and rise with y, while columns rise with both, so the smallest row
     * comes from the view's top-right corner, the smallest column from its top-left, the largest
     * row from its bottom-left and the largest column from its bottom-right.
     */
    final void updateVisibleRange()
    {
        int topRow;

        // The view rectangle is in screen terms, so the camera offsets turn it into world
        // coordinates; a corner off the map falls back to the viewport bounds from updateViewport.
        if ((topRow = toRow(state.camOffsetX + state.right, state.scrollOffset + state.top)) > -1 && topRow < rows)
        {
            startRow = topRow;
        }
        else
        {
            startRow = minRow;
        }

        int leftCol;

        if ((leftCol = toColumn(state.camOffsetX + state.left, state.scrollOffset + state.top)) > -1 && leftCol < cols)
        {
            startCol = leftCol;
        }
        else
        {
            startCol = minCol;
        }

        int bottomRow;

        // The ends reach two cells past the bottom corners; if that would reach rows or cols, the
        // viewport's lastRow or lastCol is used instead.
        if ((bottomRow = toRow(state.camOffsetX + state.left, state.scrollOffset + state.bottom)) > -1 && bottomRow + 2 < rows)
        {
            endRow = bottomRow + 2;
        }
        else
        {
            endRow = lastRow;
        }

        int rightCol;

        if ((rightCol = toColumn(state.camOffsetX + state.right, state.scrollOffset + state.bottom)) > -1 && rightCol + 2 < cols)
        {
            endCol = rightCol + 2;
        }
        else
        {
            endCol = lastCol;
        }

    }

    /**
     * Tests a box tileWidth wide and tileSpan tall at spriteX, drawY against the view rectangle,
     * whatever the image's real size; touching edges count as overlapping.
     */
    final boolean overlaps(GameCanvas view)
    {
        if (spriteX > view.right)
        {
            return false;
        }

        if (spriteX + tileWidth < view.left)
        {
            return false;
        }

        if (drawY > view.bottom)
        {
            return false;
        }

        if (drawY + tileSpan < view.top)
        {
            return false;
        }

        return true;
    }

    final boolean containsUnit(Mover unit)
    {
        // A unit off the map gives -1, which is below minRow and minCol, both at least 0, so it is
        // reported outside.
        return inViewport(toRow(unit.posX, unit.posY), toColumn(unit.posX, unit.posY));
    }

    /**
     * Checks against the bounds updateViewport set, not the draw range of updateVisibleRange.
     */
    final boolean inViewport(int row, int col)
    {
        if (row < minRow)
        {
            return false;
        }

        if (row > lastRow)
        {
            return false;
        }

        if (col < minCol)
        {
            return false;
        }

        if (col > lastCol)
        {
            return false;
        }

        return true;
    }

    final int findTileIndexAt(int row, int col)
    {
        // Returns the lowest item index whose recorded cell matches, or -1; the loop condition
        // stops at the first match.
        int foundIdx = -1;

        for (int itemIdx = 0; itemIdx < state.itemCount && foundIdx == -1; ++itemIdx)
        {
            if (state.itemRows[itemIdx] == row && state.itemCols[itemIdx] == col)
            {
                foundIdx = itemIdx;
            }
        }

        return foundIdx;
    }

    final boolean inBounds(int row, int col)
    {
        if (row < 0)
        {
            return false;
        }

        if (row > rows - 1)
        {
            return false;
        }

        if (col < 0)
        {
            return false;
        }

        if (col > cols - 1)
        {
            return false;
        }

        return true;
    }

    final boolean isTrapTile(int row, int col)
    {
        // Reads the object layer, not tiles; drawPitTile also draws value 10 as a hole.
        if (state.grid[state.levelId][row][col] == 10)
        {
            return true;
        }

        return false;
    }

    final boolean isGoalTile(int row, int col)
    {
        if (state.grid[state.levelId][row][col] == 12)
        {
            return true;
        }

        return false;
    }

    final boolean isSuitcaseAt(int row, int col)
    {
        if (state.suitcaseRow == row && state.suitcaseCol == col)
        {
            return true;
        }

        return false;
    }

    /**
     * Out-of-bounds cells count as blocked. Otherwise the result is false only when the tile type
     * does not block and the object value is not 48. tileType and tileValue stay set afterwards.
     */
    final boolean isBlocked(int row, int col)
    {
        if (!inBounds(row, col))
        {
            return true;
        }

        tileType = tiles[row][col];
        tileValue = state.grid[state.levelId][row][col];

        // tileBlocks is indexed by tile id, so every id in tiles must be below its length.
        if (!tileBlocks[tileType] && tileValue != 48)
        {
            return false;
        }

        return true;
    }

    /**
     * Saves the previous bounds and recomputes them from the camera rectangle's corners. It sets
     * state.viewChanged when any bound moved. Corners off the map fall back to the map edges.
     */
    final void updateViewport()
    {
        prevMinRow = minRow;
        prevMaxRow = lastRow;
        prevMinCol = minCol;
        prevMaxCol = lastCol;
        int topRow;

        // The smallest row comes from the top-right of the area viewW by viewH at the camera
        // origin and the smallest column from its top-left, as in updateVisibleRange.
        if ((topRow = toRow(state.camOffsetX + state.viewW, state.scrollOffset)) > -1 && topRow < rows)
        {
            minRow = topRow;
        }
        else
        {
            minRow = 0;
        }

        int leftCol;

        if ((leftCol = toColumn(state.camOffsetX, state.scrollOffset)) > -1 && leftCol < cols)
        {
            minCol = leftCol;
        }
        else
        {
            minCol = 0;
        }

        int bottomRow;

        // The +1 and -1 cancel out: with a bottom-left row of 5 and rows 10, lastRow is 6; a row
        // of 8 fails 8 + 2 < 10 and a row of -1 fails the first test, so both give rows - 1.
        if ((bottomRow = toRow(state.camOffsetX, state.scrollOffset + state.viewH) + 1) - 1 > -1 && bottomRow + 1 < rows)
        {
            lastRow = bottomRow;
        }
        else
        {
            lastRow = rows - 1;
        }

        int rightCol;

        // Columns follow the same rule from the bottom-right corner.
        if ((rightCol = toColumn(state.camOffsetX + state.viewW, state.scrollOffset + state.viewH) + 1) - 1 > -1 && rightCol + 1 < cols)
        {
            lastCol = rightCol;
        }
        else
        {
            lastCol = cols - 1;
        }

        // Compared against the values saved on entry; any moved bound sets the flag, and otherwise
        // it is cleared.
        state.viewChanged = prevMinRow != minRow || prevMaxRow != lastRow || prevMinCol != minCol || prevMaxCol != lastCol;
    }

    /**
     * bounds becomes left, top, right, bottom of the target image centred on the player, in
     * screen coordinates. drawUnit reads it in mode 3.
     */
    final void updateLabelBounds()
    {
        labelHalfWidth = state.slotWidth(state.slotCursor) >> 1;
        labelHalfHeight = state.getSpriteHeight(26) >> 1;
        // Same rectangle as drawTarget computes, without capping the bottom at viewH.
        state.bounds[0] = state.mainActor.posX - state.camOffsetX - labelHalfWidth;
        state.bounds[1] = state.mainActor.posY - state.scrollOffset - labelHalfHeight;
        state.bounds[2] = state.bounds[0] + 2 * labelHalfWidth;
        state.bounds[3] = state.bounds[1] + 2 * labelHalfHeight;
    }

    /**
     * Returns 0 for every tile, so drawSprite's tileWidth * columnOffset shift is 0 for both
     * callers.
     */
    final int zeroFrame(int tile)
    {
        return 0;
    }

    /**
     * Returns the largest item image height plus that item's animFrames entry at the index
     * adjustFrame gives for the current animation step. Item 0 is read before the loop, so
     * itemCount must be at least 1, and items are not filtered by busy.
     */
    final int computeMaxHeight()
    {
        int rowIdx = state.animOrder[0][state.animFrame];
        int colIdx = state.adjustFrame(rowIdx);
        int maxHeight = state.getSpriteHeight(22) + state.animFrames[0][colIdx];

        for (int frame = 1; frame < state.itemCount; ++frame) {
            int nextRowVal = state.animOrder[frame][state.animFrame];
            int nextColVal = state.adjustFrame(nextRowVal);

            if (state.getSpriteHeight(22 + frame) + state.animFrames[frame][nextColVal] > maxHeight)
            {
                maxHeight = state.getSpriteHeight(22 + frame) + state.animFrames[frame][nextColVal];
            }
        }

        return maxHeight;
    }

    /**
     * Widest frame among visible items for the player's facing, or 0 when none is visible.
     * propDirection is left set to that facing.
     */
    final int computeMaxSpan()
    {
        int maxSpan = 0;
        propDirection = state.mainActor.direction;

        for (int idx = 0; idx < state.itemCount; ++idx)
        {
            if (state.busy[idx])
            {
                propFrame = state.animOrder[idx][state.animFrame];
                // zeroOffset adds 0, so spanWidth is the frame width alone.
                spanWidth = propFrameWidth(propDirection, propFrame, idx) + zeroOffset(propDirection, idx, propFrame);

                if (spanWidth > maxSpan)
                {
                    maxSpan = spanWidth;
                }
            }
        }

        return maxSpan;
    }

    /**
     * Shared game state: this class reads and writes its grid, spriteList, bounds, item and
     * suitcase cells, and viewChanged.
     */
    GameCanvas state;
    /**
     * Maps each file tile code to a tile id; its first tileTypeCount entries also name the ids
     * whose blocking flags load reads.
     */
    int[] tileIds;
    String mapPath;
    String lineBuffer;
    int tileTypeCount;
    /**
     * Tile id per cell, drawn as sprites and read by isBlocked; object values live apart in
     * state.grid[state.levelId].
     */
    byte[][] tiles;
    int rows;
    int cols;
    /**
     * lastCol, lastRow, minCol and minRow are the viewport bounds set by updateViewport, read by
     * inViewport and used as fallbacks by updateVisibleRange.
     */
    int lastCol;
    int lastRow;
    int minCol;
    int minRow;
    /**
     * The inclusive draw range set by updateVisibleRange and walked by render and drawGrid.
     */
    int startRow;
    int startCol;
    int endRow;
    int endCol;
    /**
     * Bounds saved at the start of updateViewport to detect a change.
     */
    int prevMinRow;
    int prevMaxRow;
    int prevMinCol;
    int prevMaxCol;
    /**
     * tileSpan bounds the column axis in toColumn and sets the box height in overlaps; gridScale
     * feeds tileScreenX and halfWidth.
     */
    int tileSpan;
    int gridScale;
    /**
     * Weights toRow and toColumn apply to world points to project them onto the row and column
     * axes.
     */
    int isoX;
    int isoY;
    int halfWidth;
    int halfHeight;
    int halfTileWidth;
    int halfTileHeight;
    int arcWidth;
    int arcHeight;
    int halfShadowX;
    int halfShadowY;
    /**
     * Count of successful loads through loadFrame.
     */
    int loadedFrames;
    int rowOffset;
    int coneImage;
    int shadowStep;
    int labelLeft;
    int labelTop;
    int labelHalfWidth;
    int labelHalfHeight;
    /**
     * Scratch clip rectangle, overwritten by every draw method that sets a clip.
     */
    int clipLeft;
    int clipRight;
    int clipTop;
    int clipBottom;
    /**
     * Left by tryMove: the checked cell and the candidate point.
     */
    int curRow;
    int curCol;
    int nextX;
    int nextY;
    int nextRowIdx;
    int nextColIdx;
    int tileType;
    int tileValue;
    /**
     * Set by drawSprite and read by overlaps.
     */
    int drawY;
    int spriteX;
    int propDirection;
    int propFrame;
    int spanWidth;
    int labelX;
    int labelY;
    int spriteWidth;
    int labelHeight;
    int spriteFrame;
    /**
     * Shared across instances and set by load.
     */
    static int tileWidth;
    static int tileUnit;
    static boolean[] tileBlocks;
    /**
     * Holds the last number readInt parsed.
     */
    Integer parsedValue = new Integer(0);
    /**
     * Image names passed to loadImage for slot 50 + index; the table's length, 45, also sizes
     * tileBlocks.
     */
    static String[] frameNames =
    {
        "", "1", "2", "3", "4", "5", "", "7", "8", "", "", "", "", "13", "14", "15", "16", "17", "18",
        "19", "", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32",
        "33", "34", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44"
    };

    /**
     * tileBlocks, tileWidth and tileUnit are static, so every instance shares them and the last
     * load sets them for all. load overwrites only the flags of the ids it lists.
     */
    static
    {
        tileBlocks = new boolean[frameNames.length];
        tileWidth = 0;
        tileUnit = 0;
    }
}
