/* Stand-in for the engine's Animation, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.resources.Feature;

/** A list of commands that sprites run, one tick at a time. Every child element is a command. */
public class Animation extends Feature implements Appearance {
	private static final long serialVersionUID = 1L;

	/** The commands, in order */
	private List<Command> commands = new ArrayList<Command>();

	/** Makes a named animation. */
	public Animation(String name) {
		super(name);
	}

	/** @return the commands */
	List<Command> getCommands() {
		return commands;
	}

	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Resource r = loader.load((Element) n);
				if (!(r instanceof Command)) {
					throw new Exception("<animation name=\"" + getName() + "\">: child <" + ((Element) n).getTagName() + "> is not a Command");
				}
				commands.add((Command) r);
			}
		}
	}

	@Override
	protected void doCreate() {
		for (Command c : commands) {
			c.create();
		}
	}

	@Override
	public boolean toSprite(Sprite target) {
		target.setAnimation(this);
		return true;
	}
}
