/*
 * Lies over the editor's icons as a touch and drawing layer. Its GestureDetector turns a held
 * touch into a LongPressListener call. During a drag the owner picks an edge with the static
 * getSegmentAt and passes it to highlightSegment, which onDraw paints as a translucent band. The
 * band's extent comes from setContentSize (content size times scale), so nothing visible is drawn
 * until that has been called.
 */
package app.taptap.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view laid over the editor's icons. It reports long presses, and highlights the edge band of
 * the content that a drag is over.
 */
public class InteractiveLineGraphView extends View
{
	public enum Segment
	{
		None, Left, Top, Right, Bottom
	}

	// the width of the highlighted edge band, also the margin EditorFragment passes to getSegmentAt
	static final int BAND = 100;

	private final GestureDetector detector;
	private final Paint highlightPaint = new Paint();
	/**
	 * Null until set, and long presses are ignored while it is null.
	 */
	private LongPressListener longPressListener = null;
	private Segment highlighted = Segment.None;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private float contentScale = 1.0f;

	public InteractiveLineGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		highlightPaint.setColor(0x6633B5E5);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Claiming the down event lets the detector see the rest of the gesture; without
				// it onLongPress never fires.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				if (longPressListener != null)
				{
					longPressListener.onLongPress(e);
				}
			}
		});
	}

	public void setLongPressListener(LongPressListener listener)
	{
		longPressListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	public void setContentSize(int width, int height, float scale)
	{
		contentWidth = width;
		contentHeight = height;
		contentScale = scale;
		invalidate();
	}

	/**
	 * The edge band of rect, margin wide, that holds the point; None inside the bands or outside
	 * the rect.
	 */
	public static Segment getSegmentAt(Point point, Rect rect, int margin)
	{
		// Rect.contains counts the left and top edges as inside but the right and bottom edges as
		// outside.
		if (!rect.contains(point.x, point.y))
		{
			return Segment.None;
		}
		// The sides are tested before top and bottom, so corners go to Left or Right. With rect
		// 0,0,400,300 and margin 100: (50,50) is Left, (200,250) is Bottom since 250 >= 200, and
		// (200,150) is None.
		if (point.x < rect.left + margin)
		{
			return Segment.Left;
		}
		if (point.x >= rect.right - margin)
		{
			return Segment.Right;
		}
		if (point.y < rect.top + margin)
		{
			return Segment.Top;
		}
		if (point.y >= rect.bottom - margin)
		{
			return Segment.Bottom;
		}
		return Segment.None;
	}

	/**
	 * There is something to highlight once the content has a size.
	 */
	public boolean isHighlightEnabled()
	{
		return contentWidth > 0 && contentHeight > 0;
	}

	public void highlightSegment(Segment segment)
	{
		highlighted = segment;
		invalidate();
	}

	public void clearHighlight()
	{
		highlightSegment(Segment.None);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Uses the scaled content size, e.g. content 300 by 200 at scale 1.5 draws within 450 by
		// 300; the band width BAND itself is not scaled.
		int w = (int) (contentWidth * contentScale);
		int h = (int) (contentHeight * contentScale);
		switch (highlighted)
		{
			case Left:
				canvas.drawRect(0, 0, BAND, h, highlightPaint);
				break;
			case Top:
				canvas.drawRect(0, 0, w, BAND, highlightPaint);
				break;
			case Right:
				canvas.drawRect(w - BAND, 0, w, h, highlightPaint);
				break;
			case Bottom:
				canvas.drawRect(0, h - BAND, w, h, highlightPaint);
				break;
			default:
				break;
		}
	}
}
