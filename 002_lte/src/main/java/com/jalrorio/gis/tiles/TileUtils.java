package com.jalrorio.gis.tiles;

public class TileUtils {
	// half the EPSG:3857 world width in metres
	private static final double ORIGIN = 20037508.342789244;

	// bounds of slippy-map tile z/x/y in EPSG:3857 metres
	public static Bound tile2Bounds(int x, int y, int z) {
		double size = 2 * ORIGIN / Math.pow(2, z);
		double minx = -ORIGIN + x * size;
		double maxy = ORIGIN - y * size;
		return new Bound(minx, maxy - size, minx + size, maxy);
	}
}
