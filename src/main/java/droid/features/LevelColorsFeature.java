package droid.features;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.util.XMLUtil;

import droid.MapRenderer;
import droid.animation.SyncCommand;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

/**
 * A level's colour scheme: named colours, from {@code <color id=".." value="#RRGGBB"/>} children, and
 * named sync counters, from {@code <sync id=".." steps=".." ticks=".."/>} children (the value steps 0..steps-1,
 * one step every ticks ticks) that animations wait on.
 */
public class LevelColorsFeature extends Feature {

	private static final long serialVersionUID = 1L;

	/** Colours by key */
	private final Map<String, Color> colorMap = new HashMap<>();

	/** Sync counters by id: {steps, ticks} */
	private final Map<String, int[]> syncs = new HashMap<>();

	/** Ticks so far */
	private int tick;

	/** Public constructor */
	public LevelColorsFeature() {
	}

	/** @param name the resource name */
	public LevelColorsFeature(String name) {
		super(name);
	}

	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		for (Element e : XMLUtil.getChildren(element, "color")) {
			// The first character of value is dropped and the rest is read as hex, so "#FF8000"
			// gives red 255, green 128, blue 0.
			int rgb = Integer.parseInt(e.getAttribute("value").substring(1), 16);
			colorMap.put(e.getAttribute("id"), new Color(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255));
		}
		for (Element e : XMLUtil.getChildren(element, "sync")) {
			// ticks is raised to at least 1, so getValue never divides by zero.
			syncs.put(e.getAttribute("id"), new int[] {Integer.parseInt(e.getAttribute("steps")), Math.max(1, Integer.parseInt(e.getAttribute("ticks")))});
		}
	}

	/** @return the colours by key */
	public Map<String, Color> getColors() {
		return colorMap;
	}

	/** Use these colours in the renderer and for sync commands */
	public void init(MapRenderer r) {
		r.setColors(colorMap);
		// Sync commands read their counters from this feature.
		SyncCommand.setColors(this);
	}

	/** Advance the sync counters */
	public void tick() {
		tick++;
	}

	/** @return the current step of the sync counter, or 0 for an unknown id */
	public int getValue(String id) {
		int[] s = syncs.get(id);
		// The step is tick / ticks mod steps: with steps 4 and ticks 5, tick 23 gives 23 / 5 = 4,
		// then 4 % 4 = 0. A steps value of zero or less gives 0, which avoids taking a remainder
		// by zero.
		return s == null || s[0] <= 0 ? 0 : tick / s[1] % s[0];
	}

}
