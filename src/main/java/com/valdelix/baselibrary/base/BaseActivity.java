/*
 * Base activity offering helpers shared by subclasses: fullscreen window setup, starting another
 * activity by class, short toasts from text or a string resource, and one reused dialog showing
 * the device-check message that can be shown and dismissed repeatedly.
 */
package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.widgets.CustomDialog;

public class BaseActivity extends AppCompatActivity {

    private CustomDialog customDialog;

    /**
     * Call this before the content view is set, since requestWindowFeature is rejected once
     * content has been added; it also keeps the screen on while this window is shown.
     */
    public void setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除ActionBar
        //去除顶部状态栏,设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    public void showToast(String info) {
        Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置无法返回的提示弹窗.
     *
     * @param cancelable：true 可以取消，false 不可以取消
     */
    public void showCheckDialog(boolean cancelable) {
        // The dialog is created once and reused, so later calls only update its message and cancel
        // flags.
        if (customDialog == null) {
            customDialog = new CustomDialog(getContext());
        }
        customDialog.setMessage(R.string.check_device);
        customDialog.setCanceledOnTouchOutside(cancelable);
        customDialog.setCancelable(cancelable);
        customDialog.show();
    }

    /**
     * 取消设备链接提示弹窗.
     */
    public void dismissCheckDialog() {
        if (customDialog != null) {
            customDialog.dismiss();
        }
    }

    public Context getContext() {
        return this;
    }
}
