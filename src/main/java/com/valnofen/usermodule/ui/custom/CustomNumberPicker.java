/*
 * A plain NumberPicker subclass that adds no behaviour; the AttributeSet constructor is the one
 * used by layout inflation.
 */
package com.valnofen.usermodule.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 年龄选择对话框里用的NumberPicker
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
