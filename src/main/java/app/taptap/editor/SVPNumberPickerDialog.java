/*
 * Wraps a single NumberPicker, built in the constructor, in an AlertDialog; callers reach it
 * through getNumberPicker to set its range and read the choice.
 */
package app.taptap.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

/**
 * A dialog holding one number picker.
 */
public class SVPNumberPickerDialog extends AlertDialog
{
	private final NumberPicker numberPicker;

	public SVPNumberPickerDialog(Context context)
	{
		super(context);
		numberPicker = new NumberPicker(context);
		setView(numberPicker);
	}

	public NumberPicker getNumberPicker()
	{
		return numberPicker;
	}
}
