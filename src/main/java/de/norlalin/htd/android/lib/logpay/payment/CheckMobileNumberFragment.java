/*
 * Screen that collects a mobile number and, when the user presses the button or the keyboard's
 * next action, starts a RegisterTask with that number while a working dialog is shown. The task
 * reports back through the TaskListener methods. These pass the entered number on to the
 * PaymentCallback given through setListener, or show a dialog for a redirect.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.task.TaskListener;

/**
 * CheckMobileNumberFragment lets the user enter a mobile number and submits it for registration
 */
public class CheckMobileNumberFragment extends BaseFragment implements TaskListener {

    private TextView numberError;
    private EditText numberInput;

    private PaymentCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.frag_check_mobilenumber, container, false);


        this.numberError = (TextView) result.findViewById(R.id.number_error);
        this.numberInput = (EditText) result.findViewById(R.id.htd_frag_request_pin_telefonnummer);

        // The keyboard action and the button both go through submit, so validation and starting
        // the task happen in one place.
        numberInput.setOnEditorActionListener(new MobileNumberEditorListener(this));

        result.findViewById(R.id.htd_frag_request_pin_btn).setOnClickListener(
                new SubmitClickListener(this));

        numberError.setVisibility(View.GONE);

        return result;

    }

    /**
     * Nothing is sent when the field is empty. The number is sent as plain text, exactly as typed.
     */
    final void submit() {
        if (validateInput()) {
            RegisterTask task = new RegisterTask(this,
                    numberInput.getText().toString(),
                    ProgressDialogs.showWorkingDialog(getContext())
            );
            task.execute();
        }
    }

    public void setListener(PaymentCallback listener) {
        this.listener = listener;
    }

    /**
     * Hides the error first, so an earlier error disappears once the field is filled. Only an
     * empty field fails; a field of spaces passes.
     */
    private boolean validateInput() {
        boolean ok = false;

        numberError.setVisibility(View.GONE);

        if (numberInput.getText().length() == 0)
            numberError.setVisibility(View.VISIBLE);
        else
            ok = true;

        return ok;

    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "CheckMobileNumber";
    }

    /**
     * listener is used without a null check here and in onSuccess, so setListener must be called
     * before the task finishes. The number is read from the field again at this point.
     */
    @Override
    public void onEmpty() {
        listener.onError(numberInput.getText().toString());

    }

    @Override
    public void onSuccess(String data) {

        listener.onSuccess(numberInput.getText().toString());

    }

    @Override
    public void onRedirect(String redirectUrl) {

        // The redirect URL is shown as the dialog message under the fixed title
        // web.RegisterProzess.
        ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                .setContext(getActivity())
                .setTitle("web.RegisterProzess")
                .setMessage(redirectUrl)
                .build());

    }

}
