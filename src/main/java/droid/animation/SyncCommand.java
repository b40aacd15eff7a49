/*
 * Sprite animation command that holds the sprite on itself until a named level colour value equals
 * a fixed number, then steps to the next command. The colour source is one static reference shared
 * by every instance and set through setColors.
 */
package droid.animation;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.XMLResourceWriter;
import com.shavenpuppy.jglib.sprites.Command;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.XMLUtil;

import droid.features.LevelColorsFeature;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Sync command: waits until a level colour value matches
 */
public class SyncCommand extends Command {
	private static final long serialVersionUID = 1L;

	private static LevelColorsFeature colors;
	
	public static void setColors(LevelColorsFeature colors) {
		SyncCommand.colors = colors;
	}
	
	/** The colour value id */
	private String id;
	/** The value to wait for */
	private int i;
	
	@Override
	public boolean execute(Sprite target) {
		// Without a colour source, or until the value matches, the sequence is left unchanged and
		// false is returned.
		if (colors == null) return false;
		if (colors.getValue(id) == i) {
			target.setSequence(target.getSequence() + 1);
			return true;
		}
		return false;
	}
	
	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		id = XMLUtil.getString(element, "id");
		i = XMLUtil.getInt(element, "i");
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.sprites.Command#doToXML(com.shavenpuppy.jglib.XMLResourceWriter)
	 */
	@Override
	protected void doToXML(XMLResourceWriter writer) throws IOException {
		// Uses the same attribute names that load reads.
		writer.writeAttribute("id", id);
		writer.writeAttribute("i", i);
	}


}
