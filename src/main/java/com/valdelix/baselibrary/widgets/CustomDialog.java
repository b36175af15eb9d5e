/*
 * Shows a dialog with a transparent window background and a single message line, and hides that
 * line whenever the message is empty. The message can be set before or after the dialog is
 * created. setMessage always stores the text, and onCreate applies the stored value once the view
 * exists.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.bravetra.utils.ObjectUtils;

/**
 * Despriction: 自定义的Dialog，可设置提示文本
 */
public class CustomDialog extends Dialog {

    private String message;
    private TextView titleTv;

    public CustomDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleTv = findViewById(R.id.title_tv);
        if (ObjectUtils.isEmpty(message)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(message);
        }
    }


    public void setMessage(String message) {
        this.message = message;
        // Before onCreate, titleTv is still null, so only the field is stored and onCreate shows
        // it later.
        if (titleTv != null) {
            titleTv.setVisibility(ObjectUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            titleTv.setText(message);
        }

    }

    public void setMessage(@StringRes int id) {
        // Resolves the string resource through the dialog's context and goes through the same path
        // as a plain string.
        setMessage(getContext().getString(id));

    }


}
