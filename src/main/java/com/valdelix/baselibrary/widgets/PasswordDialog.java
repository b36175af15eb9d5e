/*
 * A modal dialog that asks for a password and hands the typed text to a listener. Its views are
 * inflated in onCreate, so they exist only once the dialog has been created, normally by show().
 * The confirm button is enabled only while the field holds text. Confirming passes the text to the
 * listener and closes the dialog. Cancel closes it without calling the listener.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valdelix.baselibrary.R;

public class PasswordDialog extends Dialog {

    /**
     * Kept because inflation waits until onCreate, after the constructor has returned.
     */
    private Context context;
    private View contentView;
    private OnInputListener onInputListener;
    private EditText contentEt;
    private Button cancelBtn;
    private Button confirmBtn;

    public PasswordDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
        this.setContentView(contentView);
        // The back key and taps outside do not close the dialog, so the two buttons are the only
        // way out.
        setCancelable(false);
        contentEt = contentView.findViewById(R.id.content_et);
        cancelBtn = contentView.findViewById(R.id.cancel_btn);
        confirmBtn = contentView.findViewById(R.id.confirm_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This fires only after an edit, so until the first keystroke the confirm button keeps
            // whatever enabled state the layout gives it.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    confirmBtn.setEnabled(true);
                else
                    confirmBtn.setEnabled(false);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = contentEt.getText().toString();
                // With no listener set, the click does nothing and the dialog stays open.
                if (onInputListener != null) {
                    onInputListener.onInput(s);
                    dismiss();
                }
            }
        });

    }

    /**
     * Returns this so it can be chained after the constructor; the listener is read at click time,
     * so it may be set before or after show().
     */
    public PasswordDialog setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
        return this;
    }

    /**
     * Receives the field's text exactly as typed; it is never empty, because confirm is disabled
     * while the field is empty.
     */
    public interface OnInputListener {
        void onInput(String password);
    }
}
