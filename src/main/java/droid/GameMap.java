package droid;

import com.shavenpuppy.jglib.util.IntList;

import droid.features.Tile;
import droid.util.IntGrid;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.lwjgl.util.Point;
import org.lwjgl.util.ReadablePoint;
import org.lwjgl.util.Rectangle;

/**
 * A layered tile map with extended info, undo support, and area information.
 */
public class GameMap implements Serializable {

    /*
     * ========================================================================
     * Constants
     * ========================================================================
     */
    private static final long serialVersionUID = 1L;

    /** The Constant LAYERS - the number of tile layers in a game map. */
    public static final int LAYERS = 3;

    /** The Constant DEFAULT_SIZE - the default map size, in tiles. */
    public static final int DEFAULT_SIZE = 256;

    /** The classes that a stored map holds: reading a map refuses any other. */
    public static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
            "droid.*;org.lwjgl.util.Point;java.util.ArrayList;java.util.LinkedList;java.util.Collections$Unmodifiable*;java.lang.Object;!*");

    /** my start location. */
    private int startX;

    /** The start y. */
    private int startY;

    /** The tile to fill the map with if empty */
    private final short fill;

    /** a list of all the exits on this map */
    private ArrayList<ReadablePoint> exits;

    /** a list of spawn points on this map */
    private ArrayList<ReadablePoint> spawnPoints;

    /** a list of boss spawn points on this map */
    private ArrayList<ReadablePoint> bossSpawnPoints;

    /** a list of all the portals on this map */
    private ArrayList<ReadablePoint> portals;

    /** The map of all my tiles. */
    private transient MapStorage map;

    /** The area int grid. This is stored in a similar fashion to the map. */
    private transient IntGrid area;

    /** The undo actions. */
    private transient Stack<UndoAction> undoActions;

    /** Whether undo actions are recorded */
    private transient boolean undoEnabled;

    /** The listener. */
    private transient MapListener listener;

    /*
     * ========================================================================
     * Constructor
     * ========================================================================
     */
    /**
     * Creates a new, blank GameMap.
     *
     * @param gridWidth
     *            the grid width
     * @param gridHeight
     *            the grid height
     * @param fill
     *            the fill
     */
    public GameMap(int gridWidth, int gridHeight, short fill) {
        this.fill = fill;
        map = new MapStorage(gridWidth, gridHeight, LAYERS, fill);
    }

    /**
     * Sets the listener.
     *
     * @param listener
     *            the new listener
     */
    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the width of this map, in tiles.
     *
     * @return the width
     */
    public int getWidth() {
        return map.getWidth();
    }

    /**
     * Gets the height of this map, in tiles.
     *
     * @return the height
     */
    public int getHeight() {
        return map.getHeight();
    }

    /**
     * Set the start position for this map, in tiles.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void setStart(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    /**
     * Return the predifined start X position.
     *
     * @return the start x
     */
    public int getStartX() {
        return startX;
    }

    /**
     * Return the predefined start Y position.
     *
     * @return the start y
     */
    public int getStartY() {
        return startY;
    }

    /**
     * Return the exits. NULL if no exits on this map.
     *
     * @return the exits
     */
    public ArrayList<ReadablePoint> getExits() {
        return exits;
    }

    /**
     * Get the portals.
     *
     * @return the portals. NULL if no portals on this map.
     */
    public ArrayList<ReadablePoint> getPortals() {
        return portals;
    }

    /**
     * Get a list of the spawn points. NULL if no spawn points on this map.
     *
     * @return the spawn points
     */
    public List<ReadablePoint> getSpawnPoints() {
        // The spawn lists are returned as read-only views, while getExits and getPortals return
        // the live lists.
        return spawnPoints == null ? null : Collections.unmodifiableList(spawnPoints);
    }

    /**
     * Get a list of the boss spawn points. NULL if no boss spawn points on this
     * map.
     *
     * @return the boss spawn points
     */
    public List<ReadablePoint> getBossSpawnPoints() {
        return bossSpawnPoints == null ? null : Collections.unmodifiableList(bossSpawnPoints);
    }

    /**
     * Get the tiles and extended info at the specified location.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param ti
     *            the dest TileInfo
     * @return the tile info
     */
    public TileInfo toTileInfo(int x, int y, TileInfo ti) {
        if (ti == null) {
            ti = new TileInfo();
        }
        // The array inside ti is reused as the destination, so the same TileInfo can be passed
        // again without allocating.
        ti.set(getTile(x, y, ti.get()), map.getExtendedInfo(x, y));

        return ti;
    }

    /**
     * Get the tile at the specified location.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param tiles
     *            the tiles array to fill
     * @return the tile
     */
    public Tile[] getTile(int x, int y, Tile[] tiles) {
        if (tiles == null) {
            // A supplied array must have at least LAYERS entries.
            tiles = new Tile[LAYERS];
        }
        for (int i = 0; i < LAYERS; i++) {
            tiles[i] = map.getTile(x, y, i);
        }

        return tiles;
    }

    /**
     * Get the specified tile.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param z
     *            the z
     * @return the tile
     */
    public Tile getTile(int x, int y, int z) {
        return map.getTile(x, y, z);
    }

    /**
     * Force the tile on the map to the new tile, without the checks, undo
     * recording and neighbour updates of setTile. The listener is notified.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param z
     *            the z
     * @param n
     *            the new tile
     */
    public void forceSetTile(int x, int y, int z, Tile n) {
        // Unlike setTile, this does no bounds check.
        map.setTile(x, y, z, n);
        if (listener != null) {
            listener.onChanged(x, y);
        }
    }

    /**
     * Place a new tile on the map, updating all neighbour info as appropriate.
     * If the tile was already there, or the draw is otherwise invalid, nothing
     * happens.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param z
     *            the z
     * @param n
     *            the new tile
     */
    public void setTile(int x, int y, int z, Tile n) {
        // Check for validity of the draw
        if (!isValidDraw(x, y, z, n)) {
            // This covers out-of-bounds coordinates and redraws of the same tile, so neither of
            // them records an undo step.
            return;
        }

        // Write this to the undo thing, if we have undos enabled
        if (undoEnabled) {
            if (undoActions == null) {
                undoActions = new Stack<>();
            }
            // The fields of this anonymous class are initialised when it is created, before the
            // map below changes, so they hold the state to restore.
            undoActions.add(new UndoAction() {
                Tile oldTile = map.getTile(x, y, z);

                ExtendedInfo oldInfo = map.getExtendedInfo(x, y);

                @Override
                public void doUndo() {
                    // Undo is turned off while restoring, so the restoring setTile and
                    // setExtendedInfo calls push no new entries. The previous setting is put back
                    // afterwards.
                    boolean oldUndoEnabled = undoEnabled;
                    undoEnabled = false;
                    setTile(x, y, z, oldTile);
                    setExtendedInfo(x, y, oldInfo);
                    undoEnabled = oldUndoEnabled;
                }
            });
        }
        
        // get the old tile
        Tile oldTile = map.getTile(x, y, z);

        // call onCleared for the old tile
        oldTile.onCleared(this, x, y);

        // set the new tile
        map.setTile(x, y, z, n);

        // call onDrawn for the new tile
        n.onDrawn(this, x, y);


        // set the action, if necessary
        if (n.hasAction()) {
            // An action tile always gets a freshly created action, replacing any action the old
            // tile had.
            setAction(x, y, n.createAction());
        } else if (oldTile.hasAction()) {
            // it can't be this one any more, since we just cleared the tile..
            setAction(x, y, null);
        }

        // update the listener
        if (listener != null) {
            listener.onChanged(x, y);
        }

        // update the neighbours, if we need to
        if (z == 0 && groupChanged(n.getGroup(), oldTile.getGroup())) {
            // Neighbour updates are not recorded as their own undo steps. Undoing this change
            // calls setTile again, which recalculates the neighbours when the group changes back.
            // Only layer 0 triggers this.
            boolean oldUndoEnabled = undoEnabled;
            undoEnabled = false;
            recalculateNeighbours(x, y);
            undoEnabled = oldUndoEnabled;
        }
    }

    /**
     * Set the action for the tile. The action is either added or replaces a
     * previous action at that location
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param newAction
     *            the new action
     */
    public void setAction(int x, int y, Action newAction) {
        // ExtendedInfo is immutable, so the changed copy must be stored back.
        ExtendedInfo i = map.getExtendedInfo(x, y);
        if (i == null) {
            i = new ExtendedInfo();
        }
        i = i.setAction(newAction);
        setExtendedInfo(x, y, i);
    }

    /**
     * Get the action for the tile.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the action. Can be null.
     */
    public Action getAction(int x, int y) {
        ExtendedInfo i = map.getExtendedInfo(x, y);
        if (i == null) {
            return null;
        }
        return i.getAction();
    }

    /**
     * Set a new ExtendedInfo object in the destination grid, overwriting the
     * current info.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param newInfo
     *            the new info
     */
    private void setExtendedInfo(int x, int y, ExtendedInfo newInfo) {
        // A reference comparison is enough because ExtendedInfo never changes after construction.
        // An unchanged result, such as a duplicate teleport, records no undo step.
        if (map.getExtendedInfo(x, y) == newInfo) {
            // same info already set, no-op
            return;
        }

        if (undoEnabled) {
            if (undoActions == null) {
                undoActions = new Stack<>();
            }
            undoActions.add(new UndoAction() {
                // This is captured before map.setExtendedInfo below runs.
                ExtendedInfo oldInfo = map.getExtendedInfo(x, y);

                @Override
                public void doUndo() {
                    boolean oldUndoEnabled = undoEnabled;
                    undoEnabled = false;
                    map.setExtendedInfo(x, y, oldInfo);
                    undoEnabled = oldUndoEnabled;
                }
            });
        }
        
        map.setExtendedInfo(x, y, newInfo);
    }

    /**
     * Returns whether the specified point is in bounds.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return true, if is in bounds
     */
    private boolean isInBounds(int x, int y) {
        // Valid coordinates are 0 to width-1 and 0 to height-1; a 256-wide map accepts x from 0 to
        // 255.
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether setTile is a valid operation. This method simply
     * determines if it is OK to call 'setTile' with the passed parameters.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param z
     *            the z
     * @param n
     *            the n
     * @return true, if is valid draw
     */
    private boolean isValidDraw(int x, int y, int z, Tile n) {
        // bounds checking
        if (!isInBounds(x, y)) {
            return false;
        }

        // get the old tile
        Tile oldTile = map.getTile(x, y, z);

        // nop draws get ignored
        if (oldTile == n) {
            // Tiles are compared as instances, not by value.
            return false;
        }

        // non-empty draws onto solid tiles get ignored
        if (map.getTile(x, y, 0).isSolid() && z > 0 && n != Tile.getEmptyTile()) {
            // Over solid terrain, layers above 0 only accept the empty tile, so items can be
            // erased there but not drawn.
            return false;
        }

        return true;
    }

    /**
     * Removes the item at the specified location. Does NOT delete the map
     * terrain (i.e. the first entry of Tile[]).
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void clearItem(int x, int y) {
        // The loop starts at layer 1 so the terrain in layer 0 stays. With LAYERS = 3 this empties
        // layers 1 and 2.
        for (int i = 1; i < LAYERS; i++) {
            setTile(x, y, i, Tile.getEmptyTile());
        }
    }

    /**
     * Return 'true' if group g1 is different to group g2.
     *
     * @param g1
     *            the g1
     * @param g2
     *            the g2
     * @return true, if successful
     */
    private boolean groupChanged(String g1, String g2) {
        if (g1 == g2) {
            // this covers the null/null case
            return false;
        }
        // One group null and the other not counts as a change.
        if (g1 == null || g2 == null) {
            return true;
        }
        return !g1.equals(g2);
    }

    /**
     * Calculate neighbours for tiles adjacent to the specified location.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    private void recalculateNeighbours(int x, int y) {
        // Only the four orthogonal neighbours on layer 0 are redrawn; a null tile is skipped.
        Tile t;
        
        t = map.getTile(x, y + 1, 0);
        if (t != null) {
            t.toMap(this, x, y + 1, false);
        }
        
        t = map.getTile(x + 1, y, 0);
        if (t != null) {
            t.toMap(this, x + 1, y, false);
        }
        
        t = map.getTile(x, y - 1, 0);
        if (t != null) {
            t.toMap(this, x, y - 1, false);
        }
        
        t = map.getTile(x - 1, y, 0);
        if (t != null) {
            t.toMap(this, x - 1, y, false);
        }
    }

    /**
     * Return all the undo actions accumulated so far since the last getUndo
     * call. Set 'enableUndo' first, obviously.
     *
     * @return the undo action
     */
    public UndoAction getUndoAction() {
        if (undoActions == null || undoActions.isEmpty()) {
            return null;
        }

        // The actions are copied and the field cleared, so later changes start a new batch and the
        // returned action owns its own stack.
        final Stack<UndoAction> undos = new Stack<>();
        undos.addAll(undoActions);
        undoActions = null; 

        return new UndoAction() {

            @Override
            public void doUndo() {
                // Popping undoes the latest change first. For two draws on one cell, the second
                // draw is reverted to the first tile, then the first draw restores the original.
                while (!undos.isEmpty()) {
                    UndoAction undo = undos.pop();
                    undo.doUndo();
                }
            }

        };
    }

    /**
     * Sets the undo enabled.
     *
     * @param enable
     *            the new undo enabled
     */
    public void setUndoEnabled(boolean enable) {
        undoEnabled = enable;
    }

    /**
     * Returns whether undo is enabled.
     *
     * @return true, if is undo enabled
     */
    public boolean isUndoEnabled() {
        return undoEnabled;
    }

    /*
     * ====================================================================
     * Cut/copy/paste
     * ====================================================================
     */
    /**
     * Copies out the specified rectangle from the map.
     *
     * @param r
     *            the r
     * @param fill
     *            The fill value (this should be a Tile id)
     * @return a new map
     */
    public MapStorage copy(Rectangle r, short fill) {
        return map.getSubSection(r, fill);
    }

    /**
     * Cuts out the specified rectangle from the map. This copies the tiles
     * and then replaces them in the current map with the fill tile.
     *
     * @param r
     *            the r
     * @param fill
     *            The fill value (this should be a Tile id)
     * @return the map storage
     */
    public MapStorage cut(Rectangle r, short fill) {
        MapStorage clip = copy(r, fill);

        // Erase
        for (int y = 0; y < r.getHeight(); y++) {
            for (int x = 0; x < r.getWidth(); x++) {
                // The loop runs from 0, so r's origin is added back to reach map coordinates.
                Tile.getTile(fill).toMap(this, x + r.getX(), y + r.getY(), false);
            }
        }
        return clip;
    }

    /**
     * Pastes a map into this one at location xx,yy.
     *
     * @param clip
     *            The clip
     * @param xx
     *            the xx
     * @param yy
     *            the yy
     */
    public void paste(MapStorage clip, int xx, int yy) {
        clip = clip.setOrigin(xx, yy);
        for (int y = 0; y < clip.getHeight(); y++) {
            for (int x = 0; x < clip.getWidth(); x++) {
                // Layers 1 and up are cleared first, so a pasted cell never keeps items from the
                // target.
                clearItem(x + xx, y + yy);
                for (int l = 0; l < clip.getLayers(); l++) {
                    Tile t = clip.getTile(x, y, l);
                    t.toMap(this, x + xx, y + yy, false);

                    ExtendedInfo i = clip.getExtendedInfo(x,y);
                    if (i != null) {
                        i.onPaste(this, x + xx, y + yy);
                    }
                    // A null info clears any info the target cell had. From the second layer on,
                    // the reference is the same and setExtendedInfo does nothing.
                    setExtendedInfo(x + xx, y + yy, i);
                }
            }
        }

    }

    // End cut/copy/paste

    /*
     * ====================================================================
     * IO
     * ====================================================================
     */
    /**
     * Writes the object to a stream.
     *
     * @param stream
     *            the stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        // The non-transient fields (start, fill and the point lists) come first. readObject must
        // read them in the same order, before the gzip section.
        stream.defaultWriteObject();

        // Use gzip
        java.util.zip.GZIPOutputStream gzos = new GZIPOutputStream(stream);
        ObjectOutputStream oos = new ObjectOutputStream(gzos);
        oos.writeObject(map);
        oos.flush();
        // finish() writes the gzip trailer without closing the underlying stream, which the caller
        // still owns.
        gzos.finish();
    }

    /**
     * Initializes the object from a stream.
     *
     * @param stream
     *            the stream
     * @throws ClassNotFoundException
     *             the class not found exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The gzip reader below uses a 1024 * 1024 = 1,048,576-byte input buffer.
        stream.defaultReadObject();

        // Use gzip
        java.util.zip.GZIPInputStream gzis = new GZIPInputStream(stream, 1024 * 1024);
        ObjectInputStream ois = new ObjectInputStream(gzis);
        // The filter limits which classes the nested stream may create; anything outside CLASSES
        // makes reading fail.
        ois.setObjectInputFilter(CLASSES);
        MapStorage tempMap = (MapStorage) ois.readObject();

        // A stored map with a different layer count is converted to LAYERS layers.
        if (tempMap.getLayers() != LAYERS) {
            map = tempMap.setLayers(LAYERS);
        } else {
            map = tempMap;
        }

        // Every loaded map is resized to 256 x 256 tiles, whatever size it was stored at.
        map = map.setSize(DEFAULT_SIZE, DEFAULT_SIZE);

        // Calculate areas
        try {
            // Areas must be ready before calculatePortals, which compares area numbers. Exceptions
            // are wrapped because readObject may only throw IOException and
            // ClassNotFoundException.
            calculateAreas();
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }

        // Calculate the portals list.
        calculatePortals();
    }

    /*
     * ========================================================================
     * Internal
     * ========================================================================
     */
    /**
     * Work out all the portals (teleports that lead to another area).
     */
    private void calculatePortals() {
        // The list is rebuilt from scratch and stays null when the map has no portals.
        portals = null;

        // Calculate the portals list
        int h = getHeight();
        int w = getWidth();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Action action = getAction(x, y);
                if (action instanceof TeleportAction) {
                    TeleportAction ta = (TeleportAction) action;
                    // A teleport is a portal only when its destination lies in a different area; a
                    // null destination is skipped.
                    if (ta.getDestination() != null
                            && getArea(ta.getDestination().getX(), ta.getDestination().getY()) != getArea(x, y)) {
                        if (portals == null) {
                            portals = new ArrayList<>(1);
                        }
                        portals.add(new Point(x, y));
                    }
                }
            }
        }
    }

    /**
     * Pre-calculate the areas of the map, separated by boundary tiles.
     *
     * @throws Exception
     *             Says it can throw an exception but doesn't seem to
     */
    private void calculateAreas() throws Exception {
        // Area values: -1 marks a boundary during the first pass, 0 means not yet assigned, and
        // areas are numbered from 1.
        int h = getHeight();
        int w = getWidth();

        // Create the area array, if it isn't already created.
        if (area == null) {
            area = null;
            area = new IntGrid(w, h);
        } else {
            // Just clear it
            area.fill(0);
        }

        // Fill in with boundaries
        Tile[] temp = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {

                // Copy the tiles in
                temp = getTile(x, y, temp);

                // Do boundary calculation
                for (int z = 0; z < temp.length; z++) {

                    // Boundary tiles are marked -1
                    if (temp[z] != null && temp[z].isBoundary()) {
                        // One boundary tile on any layer is enough to mark the cell.
                        area.setValue(x, y, -1);
                        break;
                    }
                }
            }
        }

        // Fill each empty space
        int current = 0;
        // The two lists are used as parallel stacks. They are reused across fills, and each fill
        // empties them before returning.
        IntList x_stack = new IntList(1024);
        IntList y_stack = new IntList(1024);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {

                // Found a new one
                if (area.getValue(x, y) == 0) {
                    // Numbering starts at 1 so that 0 keeps meaning "unassigned".
                    current++;

                    // Fill using 8-connectivity
                    floodFillArea(x_stack, y_stack, x, y, current);
                }
            }
        }
    }

    /**
     * Floods the map with the new area.
     *
     * @param x_stack
     *            the x_stack
     * @param y_stack
     *            the y_stack
     * @param x
     *            the x
     * @param y
     *            the y
     * @param n
     *            the n
     * @throws Exception
     *             the exception
     */
    private void floodFillArea(IntList x_stack, IntList y_stack, int x, int y, int n) throws Exception {
        int w = getWidth();
        int h = getHeight();

        // Put into the stacks
        x_stack.add(x);
        y_stack.add(y);

        int xx, yy;
        while (x_stack.size() > 0) {
            // Both lists are popped from the end, so each x stays paired with its y.
            xx = x_stack.remove(x_stack.size() - 1);
            yy = y_stack.remove(y_stack.size() - 1);

            // Set to the current area
            area.setValue(xx, yy, n);

            // 4 way fill
            if (xx > 0 && area.getValue(xx - 1, yy) == 0) {
                // Only unassigned orthogonal cells spread the area; boundary cells (-1) stop it.
                x_stack.add(xx - 1);
                y_stack.add(yy);
            }
            if (yy > 0 && area.getValue(xx, yy - 1) == 0) {
                x_stack.add(xx);
                y_stack.add(yy - 1);
            }
            if (xx < w - 1 && area.getValue(xx + 1, yy) == 0) {
                x_stack.add(xx + 1);
                y_stack.add(yy);
            }
            if (yy < h - 1 && area.getValue(xx, yy + 1) == 0) {
                x_stack.add(xx);
                y_stack.add(yy + 1);
            }

            // Complete the ones that didn't connect orthogonally
            for (int yyy = yy - 1; yyy <= yy + 1; yyy++) {
                // Boundary cells in the surrounding 3x3 block are claimed by this area. With a
                // wall one tile thick between areas 1 and 2, area 1 claims the wall, then area 2
                // finds 1 there and the clash is printed. A wall two tiles thick gives each area
                // its own side.
                for (int xxx = xx - 1; xxx <= xx + 1; xxx++) {
                    int current = area.getValue(xxx, yyy);
                    if (current == -1) {
                        area.setValue(xxx, yyy, n);
                    } else if (current != 0 && current != n) {
                        System.err.println("Areas clash: area boundaries must be two tiles wide " + current + " " + n
                                + " @ " + xxx + "," + yyy);
                    }
                }
            }

        }
    }

    /**
     * Adds an exit at the specified location.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void addExit(int x, int y) {
        Point p = new Point(x, y);
        if (exits == null) {
            exits = new ArrayList<>(4);
        }
        // Points compare by coordinates, so each location is listed only once.
        if (!exits.contains(p)) {
            exits.add(p);
        }
    }

    /**
     * Removes the exit at the specified location.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void clearExit(int x, int y) {
        if (exits == null) {
            return;
        }
        Point p = new Point(x, y);
        // A location that is not listed is ignored.
        exits.remove(p);
    }

    /**
     * Return the area this point is in.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the area.
     */
    public int getArea(int x, int y) {
        // The area grid is built only by readObject; a map made with the constructor has no area
        // grid.
        return area.getValue(x, y);
    }

    /**
     * Adds a spawn point.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void addSpawnPoint(int x, int y) {
        Point p = new Point(x, y);
        if (spawnPoints == null) {
            spawnPoints = new ArrayList<>(4);
        }
        if (!spawnPoints.contains(p)) {
            spawnPoints.add(p);
        }
    }

    /**
     * Clears the specified spawn point. Has no effect if 'no spawn points here'.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void clearSpawnPoint(int x, int y) {
        if (spawnPoints == null) {
            return;
        }
        Point p = new Point(x, y);
        spawnPoints.remove(p);
    }

    /**
     * Adds a boss spawn point.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void addBossSpawnPoint(int x, int y) {
        Point p = new Point(x, y);
        if (bossSpawnPoints == null) {
            bossSpawnPoints = new ArrayList<>(4);
        }
        if (!bossSpawnPoints.contains(p)) {
            bossSpawnPoints.add(p);
        }
    }

    /**
     * Clears the specified boss spawn point. Has no effect if 'no spawn points here'.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void clearBossSpawnPoint(int x, int y) {
        if (bossSpawnPoints == null) {
            return;
        }
        Point p = new Point(x, y);
        bossSpawnPoints.remove(p);
    }

    /**
     * Adds a teleport.
     *
     * @param destx
     *            the destx
     * @param desty
     *            the desty
     * @param srcx
     *            the srcx
     * @param srcy
     *            the srcy
     */
    public void addTeleport(int destx, int desty, int srcx, int srcy) {

        // Teleports are stored on the destination tile, as a list of the source points that lead
        // there.
        ExtendedInfo info = map.getExtendedInfo(destx, desty);
        if (info == null) {
            info = new ExtendedInfo();
        }
        info = info.addTeleport(new Point(srcx, srcy));

        setExtendedInfo(destx, desty, info);
    }

    /**
     * Removes the teleport from srcx, srcy.
     *
     * @param srcx
     *            the srcx
     * @param srcy
     *            the srcy
     */
    public void removeTeleport(int srcx, int srcy) {
        // first, go to srcx, srcy, and get the teleport action
        ExtendedInfo srcInfo = map.getExtendedInfo(srcx, srcy);
        if (srcInfo == null) {
            return;
        }

        // Any action at the source is assumed to be a TeleportAction.
        TeleportAction action = (TeleportAction) srcInfo.getAction();
        if (action == null || action.isEmpty()) {
            // if there's no action here or it is empty, get out
            return;
        }

        // get the destination coordinates
        int destx = action.getDestination().getX();
        int desty = action.getDestination().getY();

        // get the destination extendedinfo object
        ExtendedInfo info = map.getExtendedInfo(destx, desty);
        // With no info at the destination there is nothing to remove.
        if (info == null) {

            return;
        }

        // remove the teleport from srcx, srcy
        info = info.removeTeleport(new Point(srcx, srcy));
        setExtendedInfo(destx, desty, info);
    }

}
