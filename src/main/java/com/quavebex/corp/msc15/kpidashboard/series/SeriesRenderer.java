/*
 * Contract for plotting a series onto float points within the given axis limits.
 */
package com.quavebex.corp.msc15.kpidashboard.series;

import java.util.ArrayList;

public interface SeriesRenderer {

	public void plot(ArrayList<?> series, float[] points, double minX,
			double maxX, double minY);

}
