package droid;

import droid.features.Tile;
import droid.tiles.Teleport;

import org.lwjgl.util.Point;
import org.lwjgl.util.ReadablePoint;

/**
 * The action of a teleport tile: where it leads. Immutable; stores the tile index, not the tile.
 */
public class TeleportAction implements Action {

	private static final long serialVersionUID = 1L;

	/** Index of the teleport tile */
	private final short tile;

	/** Destination in tiles, or null */
	private final Point destination;

	/**
	 * A teleport with no destination yet.
	 * @param t the teleport tile
	 */
	public TeleportAction(Teleport t) {
		this(t, null);
	}

	/**
	 * @param t the teleport tile
	 * @param dest the destination in tiles (may be null)
	 */
	public TeleportAction(Teleport t, ReadablePoint dest) {
		// Only the index is kept, so the tile is not serialized with the action; t must not be
		// null.
		tile = t.getIndex();
		// Copied, so later changes to the caller's point do not move the destination.
		destination = dest == null ? null : new Point(dest);
	}

	/** @return the teleport tile */
	public Teleport getTeleport() {
		Tile t = Tile.getTile(tile);
		// Null if the index no longer names a Teleport.
		return t instanceof Teleport ? (Teleport) t : null;
	}

	/** @return the destination in tiles, or null */
	public ReadablePoint getDestination() {
		return destination;
	}

	@Override
	public boolean isEmpty() {
		return destination == null;
	}

	@Override
	public void doAction(ActionListener listener) {
		// An action with no destination does nothing. The listener may still get a null teleport.
		if (destination != null) {
			listener.teleport(getTeleport(), destination);
		}
	}

}
