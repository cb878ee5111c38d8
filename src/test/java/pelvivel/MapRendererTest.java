package pelvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level data and movement rules, on a canvas of their own beside the running MIDlet. */
public class MapRendererTest {

    static GameCanvas canvas;
    static MapRenderer map;

    @BeforeClass
    public static void loadLevelZero() {
        canvas = new GameCanvas(Phone.start().midlet);
        map = new MapRenderer(canvas, "/res/levels/hyde.map", canvas.hydeTiles);
        map.load(true, true, true);
        canvas.currentLevel = map;
        canvas.mainActor = new Mover(canvas, 3);
        canvas.setStep(1);
    }

    @Test(timeout = 20000)
    public void headerTilesAndObjectLayer() {
        assertArrayEquals(new int[] {20, 30, 1, 2, 640, 512, 32, 16},
                new int[] {map.rows, map.cols, map.isoX, map.isoY, map.gridScale, map.tileSpan,
                    MapRenderer.tileWidth, MapRenderer.tileUnit});
        // Tile indices are mapped through the level's list: index 2 is id 14, flagged as blocking.
        assertEquals(14, map.tiles[7][0]);
        assertEquals(8, map.tiles[7][1]);
        assertTrue(MapRenderer.tileBlocks[14]);
        assertFalse(MapRenderer.tileBlocks[8]);
        assertEquals(127, canvas.grid[0][10][14]);
        assertEquals(20, canvas.grid[0][15][24]);
        // The last number of a file may end without a line feed.
        assertEquals(127, map.readInt(new ByteArrayInputStream("127".getBytes())));
    }

    @Test
    public void cellsOfPointsAndOffMap() {
        // An actor placed on a cell stands in the next row and column.
        canvas.mainActor.placeAtCell(map.gridScale, 14, 26);
        assertEquals(15, map.toRow(canvas.mainActor.posX, canvas.mainActor.posY));
        assertEquals(27, map.toColumn(canvas.mainActor.posX, canvas.mainActor.posY));
        assertEquals(-1, map.toColumn(0, 0));
        assertEquals(-1, map.toRow(map.gridScale, 0));
        assertEquals(-1, map.toColumn(map.gridScale, 2 * map.tileSpan));
        assertEquals(-1, map.toRow(0, map.tileSpan));
    }

    @Test
    public void blockedCellsAndWallEdges() {
        assertTrue(map.isBlocked(-1, 5));
        assertTrue(map.isBlocked(5, 30));
        assertTrue(map.isBlocked(5, 0));
        assertFalse(map.isBlocked(5, 1));
        canvas.grid[0][5][5] = 48;
        assertTrue(map.isBlocked(5, 5));
        canvas.grid[0][5][5] = 0;

        // Row 1 holds wall edge 7, on its side toward row 2. A step that stays inside a cell checks
        // no edge; one that leaves it checks the edges of both cells.
        Mover hero = canvas.mainActor;
        hero.placeAtCell(map.gridScale, 1, 3);
        assertEquals(2, map.toRow(hero.posX, hero.posY));
        assertFalse("up into row 1 across the wall", map.tryMove(0));
        assertTrue("right, inside the cell", map.tryMove(3));
        hero.setCell(hero.shiftX(0, canvas.stepX2), hero.shiftY(0, canvas.stepY2));
        assertEquals(1, map.toRow(hero.posX, hero.posY));
        assertFalse("down out of row 1 across the wall", map.tryMove(2));
        assertTrue("up, inside the cell", map.tryMove(0));
        hero.placeAtCell(map.gridScale, 4, 0);
        assertFalse("left onto the blocking tile", map.tryMove(1));
    }
}
