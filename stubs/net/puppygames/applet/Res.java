/* Stand-in for the engine's Res, written from the game's calls. */
package net.puppygames.applet;

import com.shavenpuppy.jglib.Resources;

import net.puppygames.applet.screens.DialogScreen;

/** The engine's shared resources: fonts (nothing is drawn) and the dialogs. */
public final class Res {

	/** A font. The stand-in draws no text. */
	public static final class Font {
	}

	private static final Font BIG = new Font(), SMALL = new Font(), TINY = new Font();

	/** @return the big font */
	public static Font getBigFont() {
		return BIG;
	}

	/** @return the small font */
	public static Font getSmallFont() {
		return SMALL;
	}

	/** @return the tiny font */
	public static Font getTinyFont() {
		return TINY;
	}

	/** @return the yes/no/cancel dialog ("dialog.yesnocancel") */
	public static DialogScreen getYesNoCancelDialog() {
		return (DialogScreen) Resources.get("dialog.yesnocancel");
	}

	/** @return the error dialog ("dialog.error") */
	public static DialogScreen getErrorDialog() {
		return (DialogScreen) Resources.get("dialog.error");
	}
}
