package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The library's image button: an ImageView that takes clicks (trim buttons, the control screen's
 * gesture and tracking buttons, the help pages' back button).
 */
public class CustomButton extends ImageView {

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
