/*
 * Launcher that builds its layout in code: a vertical, centred LinearLayout holding three buttons,
 * each of which starts its own fixed Intent for the control screen, the help pages or the album
 * opened on MyApplication.SAVE_PATH.
 */
package et.song;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bravetra.activity.MediaActivity;

import et.song.vspfv.R;

/**
 * The app's start: one button for each screen it opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        addButton(layout, R.string.launcher_control, new Intent(this, ControlActivity.class));
        addButton(layout, R.string.launcher_help, new Intent(this, HelpImagePageActivity.class));
        addButton(layout, R.string.launcher_album, MediaActivity.intent(this, MyApplication.SAVE_PATH));
        setContentView(layout);
    }

    /**
     * The text is a string resource id; the one Intent built in onCreate is captured and started
     * again on every tap.
     */
    private void addButton(LinearLayout layout, int text, final Intent intent) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        layout.addView(button);
    }
}
