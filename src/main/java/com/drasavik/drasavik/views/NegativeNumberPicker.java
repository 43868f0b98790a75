/*
 * A NumberPicker that can show a range below zero. The base picker only accepts a minimum of 0 or
 * more, so the real range is shifted to start at 0, and _negativeMin is added back for display and
 * in getNegValue. With min -10 and max 10, the base range is 0 to 20 and base value 3 shows as
 * "-7".
 */
package com.drasavik.drasavik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NegativeNumberPicker extends NumberPicker implements NumberPicker.Formatter {

    public NegativeNumberPicker(Context context) {
        super(context);
        this.setFormatter(this);
    }

    public NegativeNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFormatter(this);
    }

    public NegativeNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setFormatter(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NegativeNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setFormatter(this);
    }
    private int _negativeMin = 0;



    @Override
    public void setMinValue(int minValue) {
        _negativeMin = minValue;
        // Displayed texts are cleared before the range changes, so the old array, sized for the
        // previous range, is never paired with the new one; showSigned then rebuilds it.
        setDisplayedValues(null);
        super.setMinValue(0);
        super.setMaxValue(this.getMaxValue() - minValue);
        showSigned();
    }

    @Override
    public void setMaxValue(int maxValue) {
        setDisplayedValues(null);
        super.setMaxValue(maxValue-_negativeMin);
        showSigned();
    }

    /**
     * The picker's text field keeps digits only, so the formatted middle row would lose its sign
     * ("-7" shown as "7"): the rows are given as texts instead.
     */
    private void showSigned() {
        String[] values = new String[getMaxValue() + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = format(i);
        }
        setDisplayedValues(values);
    }

    @Override
    public String format(int value) {
        return Integer.toString(_negativeMin + value);
    }


    @Override
    public void setValue(int value) {
        // Takes the signed value, e.g. -7 with min -10 stores 3; getValue() still returns the
        // shifted value, and getNegValue the signed one.
        super.setValue(value - _negativeMin);
    }
    public int getNegValue() {
        return this.getValue() + _negativeMin;
    }
}
