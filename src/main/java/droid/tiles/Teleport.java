package droid.tiles;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

import droid.Action;
import droid.Entity;
import droid.GameMap;
import droid.Paradroid;
import droid.TeleportAction;
import droid.features.DecalFeature;
import droid.features.Tile;
import droid.screens.GameScreen;

import java.util.ArrayList;
import java.util.List;

import net.puppygames.applet.Screen;
import net.puppygames.applet.Tickable;

import org.w3c.dom.Element;

/**
 * Teleporters
 */
public class Teleport extends Tile {
	
	public Teleport() {
	}

	/**
	 * @param name
	 */
	public Teleport(String name) {
		super(name);
	}

	@Override
	public boolean isTeleport() {
		return true;
	}
	
	@Override
	public boolean hasAction() {
		return true;
	}

	/**
	 * @see droid.features.Tile#createAction()
	 */
	@Override
	public Action createAction() {
		return new TeleportAction(this);
	}
	
	@Override
	public void onSteppedOn(Entity entity, int heading) {
		// An inactive teleport ignores entities stepping on it, but stepping off is still
		// reported.
		if (!active) return;
		entity.onSteppedOnTeleport(this);
	}

	@Override
	public void onSteppedOff(Entity entity, int oldTileX, int oldTileY) {
		entity.onSteppedOffTeleport(this);
	}

	/**
	 * Clearing the tile removes its entry from the map's teleports.
	 */
	@Override
	public void onCleared(GameMap map, int x, int y) {
		map.removeTeleport(x, y);
	}
	
	@Override
	public boolean canStepOn(Entity entity, int heading) {
		return entity.canStepOnTeleport(this);
	}

	/**
	 * The teleport type
	 */
	private int type;
	
	/** The duration */
	private int duration;
	
	/** The step */
	private int step;
	
	/** The positions */
	private int pos[];
	
	/** The height above the floor */
	private int height;
	
	/** The decal list */
	private List<DecalFeature> activateDecals;
	
	/** The activation/replacement Teleport */
	private String activate;

	/** The replacement Teleport */
	private String replace;
	
	/** The corresponding teleporter */
	private String receiver;

	/** The corresponding teleport finish */
	private String finish;
	
	/** The corresponding teleporter to call when activated */
	private String call;
	
	/** The corresponding teleporter to reset after a while */
	private String reset;

	/**
	 * @return type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * @return duration
	 */
	public int getDuration() {
		return duration;
	}
	
	/**
	 * @return step
	 */
	public int getStep() {
		return step;
	}

	/**
	 * @param step
	 * @return position
	 */
	public int getPos(int step) {
		// step must lie from 0 to pos.length - 1, or an ArrayIndexOutOfBoundsException is thrown.
		return pos[step];
	}

	/** Active */
	private boolean active;
	
	/** Solid */
	private boolean solid;
	
	/**
	 * @return height off the floor
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return activateDecals
	 */
	public List<DecalFeature> getActivateDecals() {
		return activateDecals;
	}

	/** The activation Teleport */
	private transient Teleport activateResource;

	/** The replacement Teleport */
	private transient Teleport replaceResource;
	
	/** The corresponding teleporter */
	private transient Teleport receiverResource;

	/** The corresponding teleport finish */
	private transient Teleport finishResource;

	/** The corresponding teleporter to call when activated */
	private transient Teleport callResource;

	/** The corresponding teleporter to reset after a while */
	private transient Teleport resetResource;

	/**
	 * @return replacement
	 */
	public Teleport getReplacement() {
		return replaceResource;
	}

	/**
	 * @return active
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * @return receiver
	 */
	public Teleport getReceiver() {
		return receiverResource;
	}
	
	/**
	 * @return finish
	 */
	public Teleport getFinish() {
		return finishResource;
	}
	
	/** 
	 * @return activation/replacement
	 */
	public Teleport getActivate() {
		return activateResource;
	}
	
	/**
	 * @see droid.features.Tile#isImpassable()
	 */
	@Override
	public boolean isImpassable() {
		// Solid teleports block both movement and bullets; non-solid ones let both through.
		return solid;
	}
	
	/**
	 * @return !solid
	 */
	@Override
	public boolean isBulletThrough() {
		return !solid;
	}
	

	/**
	 * Puts the call tile here, then puts the reset tile back once duration ticks have passed
	 */
	@Override
	public void onPlayerAdjacent(final int x, final int y) {
		// Does nothing without a call tile. With one, the call tile replaces this tile at once,
		// and the reset tile goes in after duration ticks, so resetResource must then be non-null.
		if (callResource != null) {
			Paradroid.getGameState().getMap().forceSetTile(x, y, callResource.getLayer(), callResource);
			GameScreen.getPlayfield().addTickable(new Tickable() {
				
				int tick;
				
				@Override
				public void tick() {
					tick++;
					// Fires once, when tick reaches duration. With duration 3, the reset tile goes
					// in on the third tick. With duration 0 or less, isActive reports false from
					// the start.
					if (tick==duration) {
						Paradroid.getGameState().getMap().forceSetTile(x, y, resetResource.getLayer(), resetResource);
					}
				}
				
				@Override
				public void update() {
				}

				@Override
				public void remove() {
					// Jumping tick to duration makes isActive false. Any later tick lands past
					// duration, so the reset tile is not placed.
					tick = duration;
				}
				
				@Override
				public boolean isActive() {
					if (tick<duration) {
						return true;
					}
					return false;
				}

				@Override
				public void spawn(Screen screen) {
				}
				
			});
		}
	}


	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		// Base loading runs first; only the activate decals are read here.
		super.load(element, loader);
		
		// activateDecals stays null unless there is an activateDecals child holding at least one
		// decal, so callers of getActivateDecals must allow for null.
		Element activateChild = XMLUtil.getChild(element, "activateDecals");
		if (activateChild != null) {
			List<Element> activateDecalChildren = XMLUtil.getChildren(activateChild, "decal");
			if (activateDecalChildren.size() > 0) {
				activateDecals = new ArrayList<DecalFeature>(activateDecalChildren.size());
				for (Element decalChild : activateDecalChildren) {
					activateDecals.add((DecalFeature) loader.load(decalChild));
				}
			}
		}
		
	}

	private static final long serialVersionUID = 1L;

}
