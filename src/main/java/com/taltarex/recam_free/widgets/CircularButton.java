package com.taltarex.recam_free.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The round add button; its look comes from the layout's background.
 */
public class CircularButton extends Button {

    public CircularButton(Context context) {
        super(context);
    }

    public CircularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
