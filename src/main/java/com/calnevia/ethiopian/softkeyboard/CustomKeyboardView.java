/*
 * Adds nothing to KeyboardView; the (Context, AttributeSet) constructor is the one layout
 * inflation calls.
 */
package com.calnevia.ethiopian.softkeyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The keyboard's view, inflated from layout/keyboard_layout.
 */
public class CustomKeyboardView extends KeyboardView
{
    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
