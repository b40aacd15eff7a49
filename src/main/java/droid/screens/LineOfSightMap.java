package droid.screens;

import droid.MapRenderer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Point;

import riven.classpath.math.Vec2;

/**
 * The shadows cast by the solid tiles the map renderer shows, seen from a view point: a grid of solid tiles, the
 * edges between solid and open tiles (occluders), those edges merged into runs, and the shadow triangles behind them.
 */
public class LineOfSightMap {

	private static final int T = MapRenderer.TILE_SIZE;

	/** How far beyond an occluder its shadow reaches, per unit of view radius (pixels) */
	private static final float SHADOW_LENGTH = 256;

	private MapRenderer renderer;
	private boolean[] solid;
	private int minX, minY, w, h, screenX0, screenY0;
	/** Occluder edges, x0, y0, x1, y1 in screen coordinates */
	private final List<float[]> occluders = new ArrayList<>();
	private final List<float[]> merged = new ArrayList<>();
	private FloatBuffer triangles = BufferUtils.createFloatBuffer(1024);
	private int vertices;

	/** Uses the renderer's visible tiles */
	public void init(MapRenderer r) {
		renderer = r;
	}

	/** Marks the solid tiles of the visible map */
	public void createBooleanGrid() {
		// The grid is the bounding box of the visible tile coordinates.
		minX = minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Point p : renderer.visibleMap.keySet()) {
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
		}
		w = Math.max(0, maxX - minX + 1);
		h = Math.max(0, maxY - minY + 1);
		solid = new boolean[w * h];
		for (Map.Entry<Point, MapRenderer.RenderedTile> e : renderer.visibleMap.entrySet()) {
			Point p = e.getKey();
			MapRenderer.RenderedTile rt = e.getValue();
			// All screen positions come from the tile at the grid's lowest corner, T pixels per
			// tile.
			if (p.getX() == minX && p.getY() == minY) {
				screenX0 = rt.screenx;
				screenY0 = rt.screeny;
			}
			// Row-major: a tile at grid (x, y) is at y * w + x.
			solid[(p.getY() - minY) * w + p.getX() - minX] = rt.solid;
		}
	}

	private boolean isSolid(int x, int y) {
		// Anything outside the grid reads as open.
		return x >= 0 && y >= 0 && x < w && y < h && solid[y * w + x];
	}

	/** Finds each edge between a solid and an open tile, ordered so that the open side is on its left */
	public void createOccluders() {
		occluders.clear();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!isSolid(x, y)) {
					continue;
				}
				float sx = screenX0 + x * T, sy = screenY0 + y * T;
				// The bounds tests mean a solid tile on the grid's border casts no edge outward,
				// though isSolid() counts outside as open.
				if (x > 0 && !isSolid(x - 1, y)) {
					occluders.add(new float[] {sx, sy, sx, sy + T});
				}
				if (x < w - 1 && !isSolid(x + 1, y)) {
					occluders.add(new float[] {sx + T, sy + T, sx + T, sy});
				}
				if (y > 0 && !isSolid(x, y - 1)) {
					occluders.add(new float[] {sx + T, sy, sx, sy});
				}
				if (y < h - 1 && !isSolid(x, y + 1)) {
					occluders.add(new float[] {sx, sy + T, sx + T, sy + T});
				}
			}
		}
	}

	/** Joins occluders that continue one another in a straight line */
	public void createMergedOccluders() {
		merged.clear();
		for (float[] o : occluders) {
			boolean joined = false;
			for (float[] m : merged) {
				// Only edges of the same orientation join. Joining end to start keeps their
				// direction, so edges running opposite ways never join.
				if ((m[0] == m[2]) != (o[0] == o[2])) {
					continue;
				}
				if (m[2] == o[0] && m[3] == o[1]) {
					m[2] = o[2];
					m[3] = o[3];
				} else if (m[0] == o[2] && m[1] == o[3]) {
					m[0] = o[0];
					m[1] = o[1];
				} else {
					// An edge joins at most one run, and runs are never joined to each other, so a
					// straight line can stay in several pieces depending on order.
					continue;
				}
				joined = true;
				break;
			}
			if (!joined) {
				// Cloned so that extending a run never alters the entry in occluders.
				merged.add(o.clone());
			}
		}
	}

	/** Builds the shadow behind each merged occluder that faces away from the view point */
	public void createTriangles(Vec2 viewPoint, float viewRadius) {
		float len = viewRadius * SHADOW_LENGTH;
		// Two triangles, three vertices each, two floats per vertex: 12 floats per occluder. The
		// buffer only ever grows.
		int floats = merged.size() * 12;
		if (triangles.capacity() < floats) {
			triangles = BufferUtils.createFloatBuffer(floats);
		}
		triangles.clear();
		for (float[] m : merged) {
			// Cross product of the edge and the view point. Zero, with the view point on the
			// edge's line, also casts no shadow.
			if ((m[2] - m[0]) * (viewPoint.y - m[1]) - (m[3] - m[1]) * (viewPoint.x - m[0]) >= 0) {
				continue; // Faces the view point: the wall itself is seen
			}
			float[] a = project(m[0], m[1], viewPoint, len), b = project(m[2], m[3], viewPoint, len);
			// The quad from the edge to its projected ends, as two triangles.
			triangles.put(m[0]).put(m[1]).put(m[2]).put(m[3]).put(b[0]).put(b[1]);
			triangles.put(m[0]).put(m[1]).put(b[0]).put(b[1]).put(a[0]).put(a[1]);
		}
		vertices = triangles.position() / 2;
		triangles.flip();
	}

	private static float[] project(float x, float y, Vec2 v, float len) {
		float dx = x - v.x, dy = y - v.y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		// Points within a pixel of the view point stay put, which avoids dividing by nearly zero.
		if (d < 1) {
			return new float[] {x, y};
		}
		return new float[] {x + dx / d * len, y + dy / d * len};
	}

	/** Draws the shadows in black */
	public void renderOcclusionsUsingVertexArrays() {
		if (vertices == 0) {
			return;
		}
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor3f(0, 0, 0);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		// Stride 0 is tightly packed. flip() in createTriangles() set the buffer to read from 0.
		GL11.glVertexPointer(2, 0, triangles);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
		// Leaves texturing off and the colour black for whatever draws next.
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}
}
