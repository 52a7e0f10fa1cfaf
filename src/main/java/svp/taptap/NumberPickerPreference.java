/*
 * Stores an int preference chosen on a NumberPicker. The constructor reads min and max from XML,
 * with 0 and 100 when absent. onSetInitialValue loads the stored or default value,
 * onCreateDialogView builds a picker at that value, and onDialogClosed saves the pick.
 */
package svp.taptap;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * An int preference picked in a dialog, between the min and max given in XML.
 */
public class NumberPickerPreference extends DialogPreference {
    private final int min;
    private final int max;
    private int value;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        min = a.getInt(R.styleable.NumberPickerPreference_min, 0);
        max = a.getInt(R.styleable.NumberPickerPreference_max, 100);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits a number still being typed into the picker's text field, so
            // getValue sees it.
            picker.clearFocus();
            int picked = picker.getValue();
            // A change listener that returns false vetoes the pick, leaving both the field and the
            // stored value unchanged.
            if (callChangeListener(picked)) {
                value = picked;
                persistInt(picked);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute that holds no int gives min.
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When nothing is stored yet, the value is min.
            value = getPersistedInt(min);
        } else {
            // defaultValue is what onGetDefaultValue returned, an Integer here; it is stored at
            // once so later reads find it.
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }
}
