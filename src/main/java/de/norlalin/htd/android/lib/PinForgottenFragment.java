/*
 * Lets a user request a new PIN by answering a control question. Once the activity is created it
 * fetches the control questions. onResume binds the views, prefills and locks a stored mobile
 * number, and wires the listeners. Tapping or focusing the question view opens a popup of the
 * questions held by ProcessDataHandler, and QuestionSelectListener stores the pick. Submitting
 * sends the mobile number, question and answer as XML. A successful reply shows an SMS info
 * dialog, logs the user out and records an analytics event.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItems;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

public class PinForgottenFragment extends BaseFragment
        implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, DataListener {
    /**
     * Package-visible, like answerInput and selectedQuestion, so QuestionSelectListener can update
     * them.
     */
    TextView questionView = null;
    private EditText mobileInput = null;
    EditText answerInput = null;
    private Button submitButton = null;
    /**
     * Id of the chosen control question; it stays null until a question is picked, and while null,
     * submission is blocked.
     */
    String selectedQuestion = null;

    @Override
    public BaseFragment reset() {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug( "PINVergessen", "onActivityCreated()");
        // The control question fetch is launched with this fragment as callback; the picker has
        // nothing to show until the questions are loaded.
        requestNewPin();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.debug( "PINVergessen", "onAttach()");
    }

    public void onResume() {
        super.onResume();
        AppLog.debug( "PINVergessen", "onResume");
        // Views are looked up again on each resume. A stored mobile number is filled in and the
        // field is disabled; with none stored, the field stays editable.
        String lastMob = GlobalSettings.getPrefs().getString("REG_MOB", "");
        this.mobileInput = (EditText)this.findViewById(R.id.inputMob);
        if (lastMob.length() != 0) {
            this.mobileInput.setText(lastMob);
        }
        
        this.mobileInput.setEnabled(lastMob.length() == 0);
        this.mobileInput.setOnKeyListener(this);
        this.answerInput = (EditText)this.findViewById(R.id.inputAntwort);
        this.answerInput.setOnKeyListener(this);
        this.questionView = (TextView)this.findViewById(R.id.tvFrage);
        this.questionView.setOnClickListener(this);
        this.questionView.setOnFocusChangeListener(this);
        this.submitButton = (Button)this.findViewById(R.id.btn_Submit);
        this.submitButton.setOnClickListener(this);
        this.updateHeader(getString(R.string.title_PIN_vergessen));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLog.debug( "PINVergessen", "onCreateView");
        return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
    }

    @Override
    public void onDataAvailable(String task) {
        // Consuming the error first means a failed fetch or PIN request only shows an error dialog
        // titled with the task name.
        String errorMessage=ProcessDataHandler.consumeErrorMessage();
        AppLog.debug( "PINVergessen", "onDataAvailable("+task+") = " + (TextUtils.isEmpty(errorMessage)?"OK":errorMessage));
        if (StringUtils.isNotEmpty(errorMessage)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(task)
                    .setMessage(errorMessage)
                    .build());
        }else if ( task.equals("web.RetrieveNewPinProzess")) {
            InfoDialogs.showPinPerSmsInfo(getActivity(),new PinResetPositiveListener(this));
            GlobalSettings.logout();
            AnalyticsEvents.sendViewItemEvent("request_new_pin");
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.tvFrage) {
            // With no questions loaded, either a null or an empty map, the tap does nothing.
            HashMap controlAnswers = ProcessDataHandler.getControlAnswers();
            if (controlAnswers != null && controlAnswers.size() > 0) {
                ListPopups.showListPopup(
                        getActivity(),
                        PopupItems.fromMap(controlAnswers),
                        new QuestionSelectListener(this));
            }
        } else if (TextUtils.isEmpty(this.selectedQuestion)) {
            ErrorDialogs.showChooseQuestionDialog(getActivity());
        } else {
            // Mobile number and answer are HTML-escaped, and the question id gets the prefix BF_.
            // Mobile 0151, question 3 and answer a<b give
            // <getNewPIN><mob>0151</mob><question>BF_3</question><answer>a&lt;b</answer></getNewPIN>.
            String request = "<getNewPIN><mob>" + TextUtils.htmlEncode(this.mobileInput.getText().toString()) + "</mob>";
            request = request + "<question>BF_" + this.selectedQuestion + "</question>";
            request = request + "<answer>" + TextUtils.htmlEncode(this.answerInput.getText().toString()) + "</answer>";
            request = request + "</getNewPIN>";
            NetworkTaskLauncher.launch(new RequestBuilder()
                    .withNetworkCallback(this)
                    .withProcess("web.RetrieveNewPinProzess")
                    .withPayload(request)
                    .enableOffline()
                    .withIdlingResource(getIdlingHandler())
                    .build());
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        AppLog.info( "PINVergessen", "onFocusChange: " + v.getId() + " / " + hasFocus);
        // Focus reaching the question view opens the picker just as a tap does.
        if (v == this.questionView && hasFocus) {
            this.onClick(v);
        }
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only key-down of Enter or Search acts, so the matching key-up does not fire again;
        // returning true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
            // Enter in the answer field submits, and Enter in the mobile field moves on to the
            // question picker.
            if (view.getId() == this.answerInput.getId()) {
                this.onClick(this.submitButton);
                ret = true;
            } else if (view.getId() == this.mobileInput.getId()) {
                this.onClick(this.questionView);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected String getTAG() {
        return "PINVergessen";
    }

    private void requestNewPin() {
        NetworkTaskLauncher.launch(RequestFactory.createFetchControlQuestion(this, getIdlingHandler()).build());
    }
}
