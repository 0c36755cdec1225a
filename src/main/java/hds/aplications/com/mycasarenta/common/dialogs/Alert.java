/*
 * Shows a one-button dialog whose message, optional title, button label and background are set
 * through chained setters before it is shown. The setters only store values in fields, and
 * onCreateView reads them when it inflates the layout. They must therefore be called before the
 * view is created, and calling them later does not change a view already built.
 */
package hds.aplications.com.mycasarenta.common.dialogs;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.R;

public class Alert extends DialogFragment {

    private View.OnClickListener onClickAccept;
    private String info;
    private String title;
    private String titleAcceptBnt;
    private Integer background;

    /**
     * Returns this so calls can be chained. The listener is the only click handling on the accept
     * button; nothing here dismisses the dialog.
     */
    public Alert setOnClickAccept(View.OnClickListener onClickAccept) {
        this.onClickAccept = onClickAccept;
        return this;
    }

    public Alert setInfo(String info) {
        this.info = info;
        return this;
    }

    public Alert setTitleAcceptBnt(String titleAcceptBnt) {
        this.titleAcceptBnt = titleAcceptBnt;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Alert setTitle(String title) {
        this.title = title;
        return this;
    }

    public Alert setBackground(@DrawableRes Integer background) {
        this.background = background;
        return this;
    }

    public Alert() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // None of the fields go into the saved Bundle, so retaining the instance is what keeps
        // them, listener included, when the activity is recreated. STYLE_NO_TITLE drops the window
        // title, leaving the layout's own title view.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_alert, container, false);
        if(background != null) {
            view.setBackgroundResource(background);
        }
        RelativeLayout buttonYes = (RelativeLayout) view.findViewById(R.id.alert_accept);
        buttonYes.setOnClickListener(onClickAccept);
        ((TextView)view.findViewById(R.id.question_text)).setText(info);

        // A null or empty title or button label leaves the layout's text in place, while the
        // message is set even when null.
        if(title != null && !title.isEmpty()) {
            ((TextView)view.findViewById(R.id.confirmation_title)).setText(title);
        }
        if(titleAcceptBnt != null && !titleAcceptBnt.isEmpty()) {
            ((TextView)view.findViewById(R.id.btn_alert_accept)).setText(titleAcceptBnt);
        }
        return view;
    }

}
