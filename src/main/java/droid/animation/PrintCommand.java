/*
 * Sprite animation command that keeps a msg string read from its XML but does nothing with it when
 * run: it only steps the sprite to the next command and returns true.
 */
package droid.animation;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.sprites.Command;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Carries a message; only advances the sequence
 */
public class PrintCommand extends Command {
	private static final long serialVersionUID = 1L;

	private String msg;
	
	@Override
	public boolean execute(Sprite target) {
		target.setSequence(target.getSequence() + 1);
		return true;
	}
	
	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		msg = XMLUtil.getString(element, "msg");
	}

}
