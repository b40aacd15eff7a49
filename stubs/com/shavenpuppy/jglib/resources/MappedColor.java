/* Stand-in for the engine's MappedColor, written from the game's calls. */
package com.shavenpuppy.jglib.resources;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.lwjgl.util.ReadableColor;

/** A serializable colour that can be read as a ReadableColor. */
public class MappedColor implements ReadableColor, Serializable {
	private static final long serialVersionUID = 1L;

	/** The colour components */
	private final byte r, g, b, a;

	/** Makes a copy of the given colour. */
	public MappedColor(ReadableColor color) {
		r = color.getRedByte();
		g = color.getGreenByte();
		b = color.getBlueByte();
		a = color.getAlphaByte();
	}

	@Override
	public int getRed() {
		return r & 255;
	}

	@Override
	public int getGreen() {
		return g & 255;
	}

	@Override
	public int getBlue() {
		return b & 255;
	}

	@Override
	public int getAlpha() {
		return a & 255;
	}

	@Override
	public byte getRedByte() {
		return r;
	}

	@Override
	public byte getGreenByte() {
		return g;
	}

	@Override
	public byte getBlueByte() {
		return b;
	}

	@Override
	public byte getAlphaByte() {
		return a;
	}

	@Override
	public void writeRGBA(ByteBuffer dest) {
		dest.put(r).put(g).put(b).put(a);
	}

	@Override
	public void writeRGB(ByteBuffer dest) {
		dest.put(r).put(g).put(b);
	}

	@Override
	public void writeABGR(ByteBuffer dest) {
		dest.put(a).put(b).put(g).put(r);
	}

	@Override
	public void writeBGR(ByteBuffer dest) {
		dest.put(b).put(g).put(r);
	}

	@Override
	public void writeBGRA(ByteBuffer dest) {
		dest.put(b).put(g).put(r).put(a);
	}

	@Override
	public void writeARGB(ByteBuffer dest) {
		dest.put(a).put(r).put(g).put(b);
	}
}
