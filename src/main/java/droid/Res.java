package droid;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sound.SoundBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Appearance;
import com.shavenpuppy.jglib.sprites.SpriteImage;

import droid.features.GidrahFeature;
import droid.features.Tile;

import net.puppygames.applet.effects.EmitterFeature;

import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;

/**
 * The game's named resources (registered in resources.xml) and colours.
 */
public final class Res {

	/** Cyan, for friendly doors and turrets */
	public static final ReadableColor CYAN = ReadableColor.CYAN;

	/** Yellow-green, for score labels */
	public static final ReadableColor YELLOWGREEN = new Color(154, 205, 50);

	/**
	 * T is inferred from the caller's return type, so a resource of another type fails with
	 * ClassCastException at the caller.
	 */
	private static <T> T get(String name) {
		// Each name must match an entry registered in resources.xml; renaming one there means
		// renaming it here too.
		return Resources.get(name);
	}

	/** @return the wall tile, the editor's fill */
	public static Tile getWallTile() {
		// The editor fills new maps with this tile.
		return get("tile.wall");
	}

	/** @return the editor's marker for a tile with an empty action */
	public static Animation getEmptyIndicator() {
		return get("anim.indicator.empty");
	}

	/** @return the editor's marker for a tile with an action */
	public static Animation getActionIndicator() {
		return get("anim.indicator.action");
	}

	/** @return the editor's brush outline */
	public static Appearance getSelectionRectangle() {
		return get("image.rect.selection");
	}

	/** @return the brush outline with ctrl down */
	public static Appearance getCtrlDownRectangle() {
		return get("image.rect.ctrl");
	}

	/** @return the brush outline with shift down */
	public static Appearance getShiftDownRectangle() {
		return get("image.rect.shift");
	}

	/** @return the brush outline while shift-dragging */
	public static Appearance getShiftDownDragRectangle() {
		return get("image.rect.shiftdrag");
	}

	/** @return the brush outline with alt down */
	public static Appearance getAltDownRectangle() {
		return get("image.rect.alt");
	}

	/** @return the brush outline while erasing */
	public static Appearance getEraseRectangle() {
		return get("image.rect.erase");
	}

	/** @return the marker over friendly entities */
	public static Appearance getFriendlyIndicator() {
		return get("image.indicator.friendly");
	}

	/** @return the security badge of a clearance the player cannot afford (0..9) */
	public static SpriteImage getInvalidSecurityImage(int clearance) {
		// The clearance is clamped to 0..9, so 12 gives badge 9 and -1 gives badge 0; names ending
		// 0 to 9 must exist.
		return get("image.security.invalid." + Math.max(0, Math.min(9, clearance)));
	}

	/** @return the security badge of a clearance the player can afford (0..9) */
	public static SpriteImage getValidSecurityImage(int clearance) {
		// Clamped the same way as the invalid badges; both sets need all ten images.
		return get("image.security.valid." + Math.max(0, Math.min(9, clearance)));
	}

	/** @return the disruptor shield animation */
	public static Animation getDisruptorShieldAnimation() {
		return get("anim.disruptorshield");
	}

	/** @return the texture of crate blasts */
	public static SpriteImage getBlastTexture() {
		return get("image.blast");
	}

	/** @return the ricochet sound */
	public static SoundBuffer getRicochet() {
		return get("sound.ricochet");
	}

	/** @return the door opening sound */
	public static SoundBuffer getDoorOpenedSound() {
		return get("sound.door.opened");
	}

	/** @return the door closing sound */
	public static SoundBuffer getDoorClosedSound() {
		return get("sound.door.closed");
	}

	/** @return the emitter for a hurt droid */
	public static EmitterFeature getGidrahPainEmitter() {
		return get("emitter.gidrahpain");
	}

	/** @return the emitter for a badly damaged droid */
	public static EmitterFeature getDamagedEmitter() {
		return get("emitter.damaged");
	}

	/** @return the emitter for burnt remains */
	public static EmitterFeature getBurntEmitter() {
		return get("emitter.burnt");
	}

	/** @return the emitter for a stunned brain */
	public static EmitterFeature getBrainSparksEmitter() {
		return get("emitter.brainsparks");
	}

	/** @return the emitter for a droid beaming out */
	public static EmitterFeature getBeamoutEmitter() {
		return get("emitter.beamout");
	}

	/** @return the emitter for an exploding crate */
	public static EmitterFeature getCrateExplosionEmitter() {
		return get("emitter.crateexplosion");
	}

	/** @return the emitter for a burning entity */
	public static EmitterFeature getBurningEmitter() {
		return get("emitter.burning");
	}

	/** @return the emitter for an exploding turret */
	public static EmitterFeature getTurretExplosionEmitter() {
		return get("emitter.turretexplosion");
	}

	/** @return the droid a player starts in */
	public static GidrahFeature getDefaultGidrah() {
		// Players start in this droid feature.
		return get("gidrah.default");
	}
}
