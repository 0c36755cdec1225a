/*
 * Shows and hides a loading overlay inside an activity and sets its message. The overlay frame,
 * its text view and the default text from resources are looked up lazily on the first show or hide
 * call, so a value passed to setDefaultText before that call is replaced by the resource text.
 */
package hds.aplications.com.mycasarenta.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.R;

public class LoadMask {

    private Activity activity;

    private RelativeLayout frame;
    private TextView textView;

    private String defaultText;

    public LoadMask(Activity activity) {
        this.activity = activity;
    }

    public LoadMask(Activity activity, RelativeLayout frame) {
        this.activity = activity;
        this.frame = frame;
    }

    /**
     * Runs on every call, but the null checks make each lookup happen only once. When no frame was
     * passed to the constructor, it is found in the activity's content by id.
     */
    private void inizializateLoadMask() {
        if (frame == null) {
            frame = (RelativeLayout) activity.findViewById(R.id.loading_mask);
        }
        if (textView == null) {
            textView = (TextView) frame.findViewById(R.id.loading_mask_text);
            defaultText = activity.getResources().getString(R.string.loading_mask_text);
        }
    }

    public void show(String text) {
        inizializateLoadMask();
        textView.setText(text);
        frame.setVisibility(View.VISIBLE);
    }

    public void show() {
        inizializateLoadMask();
        show(defaultText);
    }

    public void hide() {
        inizializateLoadMask();
        frame.setVisibility(View.INVISIBLE);
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }
}
