/*
 * Abstract fragment base that fixes the select-all, share and delete actions each subclass must
 * provide and adds helpers to start an activity by class and show a short toast. showToast calls
 * getActivity, so it must only run while the fragment is attached to an activity.
 */
package com.bravetra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public abstract class XsBaseFragment extends Fragment {

    public abstract void onSelectAll(boolean select);

    public abstract void onShare();

    public abstract void onDelete();

    @Override
    public Context getContext() {
        return super.getContext();
    }

    public void startActivity(Class<? extends Activity> pClass) {
        Intent intent = new Intent(getContext(), pClass);
        startActivity(intent);
    }

    public void showToast(CharSequence text) {
        Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

}
