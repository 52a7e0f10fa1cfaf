/*
 * Callback that receives the MotionEvent of a detected long press.
 */
package app.taptap.editor;

import android.view.MotionEvent;

import java.util.EventListener;

public interface LongPressListener extends EventListener
{
	void onLongPress(MotionEvent event);
}
