/*
 * Produces a drag shadow of a view, resized by a scale factor.
 */
package app.taptap.editor;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * A drag shadow of the view, drawn at the given scale.
 */
public class ScaledDragShadowBuilder extends View.DragShadowBuilder
{
	private final float scale;

	public ScaledDragShadowBuilder(View view, float scale)
	{
		super(view);
		this.scale = scale;
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch)
	{
		// The shadow is the view's size times scale, held at its centre: a 100 by 80 view at 1.5
		// gives 150 by 120, touched at 75,60.
		size.set((int) (getView().getWidth() * scale), (int) (getView().getHeight() * scale));
		touch.set(size.x / 2, size.y / 2);
	}

	@Override
	public void onDrawShadow(Canvas canvas)
	{
		// Scaling the canvas first makes the view's full-size drawing fit the scaled shadow.
		canvas.scale(scale, scale);
		getView().draw(canvas);
	}
}
