/*
 * Holds a box in map coordinates and prints it in the minx,miny,maxx,maxy order a WMS bbox takes.
 */
package com.jalrorio.gis.tiles;

import java.util.Locale;

public class Bound {
	private double minx;
	private double miny;
	private double maxx;
	private double maxy;

	public Bound(double minx, double miny, double maxx, double maxy) {
		this.minx = minx;
		this.miny = miny;
		this.maxx = maxx;
		this.maxy = maxy;
	}

	// WMS bbox: minx,miny,maxx,maxy
	@Override
	public String toString() {
		// Locale.ROOT keeps a dot as decimal point; six decimals, so 1.5 prints as 1.500000.
		return String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", minx, miny, maxx, maxy);
	}
}
