package com.melbelor.reporting.chart;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * Series colours and marker shapes of the charts: small markers for charts without a legend,
 * larger ones where a legend shows them.
 */
public class SizedDrawingSupplierFactory {

	public static final Paint[] DEFAULT_COLORS = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;

	public static final Shape[] SMALL_SHAPE_LIST = createShapes(0.7);

	public static final Shape[] LARGE_SHAPE_LIST = createShapes(1.4);

	private SizedDrawingSupplierFactory() {}

	private static Shape[] createShapes(double scale) {
		Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();
		AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
		for (int i = 0; i < shapes.length; i++) {
			shapes[i] = t.createTransformedShape(shapes[i]);
		}
		return shapes;
	}
}
