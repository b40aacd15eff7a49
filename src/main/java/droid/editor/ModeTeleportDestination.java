package droid.editor;

import droid.Action;
import droid.GameMap;
import droid.TeleportAction;
import droid.tiles.Teleport;

import net.puppygames.applet.Game;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.Point;

/**
 * The editor mode that sets where the teleport at the target leads: click the destination tile (Escape cancels),
 * then it is back to draw mode.
 */
class ModeTeleportDestination extends Mode {

	/** True once the mouse was pressed in this mode, after the click that chose the teleport was released */
	private boolean pressed, ready;

	ModeTeleportDestination(EditorScreen editorScreen) {
		super(editorScreen, "info_mode_teleport");
	}

	@Override
	void init() {
		getRenderer().setVisible(true);
		getEditorScreen().getArea("info_mode_teleport").setText("CLICK ON THE TELEPORT'S DESTINATION");
		pressed = ready = false;
	}

	@Override
	void updateControls() {
	}

	@Override
	void tick() {
		if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			setDrawMode();
			return;
		}
		handleScrolling();
		// ready stays false until a tick sees the button up. So a button still held from the click
		// that chose the teleport leaves pressed false. Only a press begun after a release counts,
		// and the destination is set when that press is let go.
		if (Mouse.isButtonDown(0)) {
			pressed = ready;
		} else if (pressed) {
			setDestination(screenXtoTileX(getMouseX()), screenYtoTileY(getMouseY()));
			setDrawMode();
		} else {
			ready = true;
		}
	}

	/** Points the teleport at the target to the destination tile */
	void setDestination(int dx, int dy) {
		GameMap map = getMap();
		int tx = getTargetX(), ty = getTargetY();
		Teleport teleport = null;
		Action a = map.getAction(tx, ty);
		if (a instanceof TeleportAction) {
			teleport = ((TeleportAction) a).getTeleport();
		}
		// Only when the target's action is not a TeleportAction: look for a teleport tile, from
		// the top layer down.
		for (int z = GameMap.LAYERS; teleport == null && --z >= 0;) {
			if (map.getTile(tx, ty, z) instanceof Teleport) {
				teleport = (Teleport) map.getTile(tx, ty, z);
			}
		}
		// With no teleport at the target, or a destination off the map, nothing changes and no
		// undo step is added.
		if (teleport == null || dx < 0 || dy < 0 || dx >= map.getWidth() || dy >= map.getHeight()) {
			return;
		}
		// The target's old teleport entry goes before the new action and link are set.
		map.removeTeleport(tx, ty);
		map.setAction(tx, ty, new TeleportAction(teleport, new Point(dx, dy)));
		map.addTeleport(dx, dy, tx, ty);
		addUndoAction(map.getUndoAction());
		setModified(true);
	}

	@Override
	void onClicked(String id) {
	}

	@Override
	void render() {
		EditorRenderer r = getEditorRenderer();
		getRenderer().setOrigin(-r.getWidth() / 2 - 64, -r.getHeight() / 2 - 64);
		getRenderer().render(getPosX() - r.getWidth() / 2, getPosY() - r.getHeight() / 2);
	}
}
