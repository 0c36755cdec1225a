/*
 * Shows a yes/no dialog whose question, title, button labels and background are set through
 * chained setters that only store fields. onCreateView reads those fields when it inflates the
 * layout and wires the yes listener to one button and the no listener to the other. Every setter
 * must therefore run before the view is created. Retaining the instance keeps the fields and
 * listeners across activity recreation, since none of them is saved to the Bundle.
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

public class Question extends DialogFragment {

    private View.OnClickListener onClickYes ;
    private View.OnClickListener onClickNo ;

    private String question;
    private String titleYesBnt;
    private String titleNoBnt;
    private String title;
    private Integer background;

    /**
     * Returns this for chaining. Neither button dismisses the dialog here, so each listener must
     * do whatever closing is needed.
     */
    public Question setOnClickYes(View.OnClickListener onClickYes) {
        this.onClickYes = onClickYes;
        return this;
    }

    public Question setOnClickNo(View.OnClickListener onClickNo) {
        this.onClickNo = onClickNo;
        return this;
    }

    public Question setQuestion(String question) {
        this.question = question;
        return this;
    }

    public Question setTitleYesBnt(String titleYesBnt) {
        this.titleYesBnt = titleYesBnt;
        return this;
    }

    public Question setTitleNoBnt(String titleNoBnt) {
        this.titleNoBnt = titleNoBnt;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Question setTitle(String title) {
        this.title = title;
        return this;
    }

    public Question setBackground(@DrawableRes Integer background) {
        this.background = background;
        return this;
    }

    public Question() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setRetainInstance keeps this object, and with it the unsaved fields and listeners, when
        // the activity is recreated. STYLE_NO_TITLE removes the window title, so the layout's
        // title view is the only one.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_question, container, false);
        if(background != null) {
            view.setBackgroundResource(background);
        }
        RelativeLayout buttonYes = (RelativeLayout) view.findViewById(R.id.question_yes);
        RelativeLayout buttonNo = (RelativeLayout) view.findViewById(R.id.question_no);
        buttonYes.setOnClickListener(onClickYes);
        buttonNo.setOnClickListener(onClickNo);
        ((TextView)view.findViewById(R.id.question_text)).setText(question);

        // A null or empty title or label keeps the text from the layout, while the question text
        // is set even when null.
        if(title != null && !title.isEmpty()) {
            ((TextView)view.findViewById(R.id.confirmation_title)).setText(title);
        }
        if(titleYesBnt != null && !titleYesBnt.isEmpty()) {
            ((TextView)view.findViewById(R.id.btn_question_yes)).setText(titleYesBnt);
        }
        if(titleNoBnt != null && !titleNoBnt.isEmpty()) {
            ((TextView)view.findViewById(R.id.btn_question_no)).setText(titleNoBnt);
        }
        return view;
    }
}
