/*
 * Collects a chip card number, IBAN, birthday and tariff acceptance, then validates them and posts
 * them as JSON to the URL from the fragment arguments, using ActivateAboTask with the stored
 * token. ActivationResultHandler turns the outcome into dialogs. When the view is created, a
 * network process fetches the subscription texts, and onDataAvailable later fills and reveals the
 * intro and info views. The card number can also come from the barcode scanner through
 * onActivityResult. The birthday is picked in a date dialog opened on focus or click;
 * BirthdaySelectListener writes both birthDateView and birthday, and validateInput and
 * buildRequestBody read them afterwards.
 */
package de.norlalin.htd.android.lib.abo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.api.WebUrls;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.SubscriptionTexts;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AboRegisterFragment extends BaseFragment implements View.OnClickListener, DataListener {
    /**
     * Bearer token for the activation request, read from the arguments in onCreate.
     */
    private String token;
    private String url;
    private EditText cardNumberEdit;
    private EditText ibanEdit;
    /**
     * Package-private so BirthdaySelectListener can write the formatted date into it.
     */
    TextView birthDateView;
    private TextView cardErrorView;
    private TextView ibanErrorView;
    private TextView birthdayErrorView;
    private TextView agbErrorView;
    // contains the entered birthday
    Calendar birthday = Calendar.getInstance();
    private CheckBox acceptTariffBox;
    private ImageView chipCardImage;
    private TextView introText;
    private TextView infoText;

    /**
     * Token and URL go into the arguments bundle, which Android keeps when it recreates the
     * fragment, so onCreate can always read them back from there.
     */
    public static AboRegisterFragment newInstance(String token, String url) {
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("url", url);
        AboRegisterFragment fragment = new AboRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the values stored by newInstance; a missing key yields null.
        url = getArguments().getString("url");
        token = getArguments().getString("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.frag_register_user_abo, container, false);
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.lbl_activate_subscribtion));
    }

    @Override
    public String getTAG() {
        return "AboRegister";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardErrorView = view.findViewById(R.id.card_error);
        ibanErrorView = view.findViewById(R.id.iban_error);
        birthdayErrorView = view.findViewById(R.id.birthday_error);
        agbErrorView = view.findViewById(R.id.agb_error);
        cardNumberEdit = view.findViewById(R.id.edit_card_number);
        ibanEdit = view.findViewById(R.id.edit_iban);
        birthDateView = view.findViewById(R.id.edit_birth_date);
        acceptTariffBox = view.findViewById(R.id.htd_frag_request_pin_accept_tariff);
        chipCardImage = view.findViewById(R.id.img_chip_card);
        // Both focus and click open the picker, so the first tap (focus) and later taps (click)
        // each show the dialog.
        birthDateView.setOnFocusChangeListener(new DateFocusListener(this));
        birthDateView.setOnClickListener(this);
        introText = (TextView) findViewById(R.id.text_intro);
        infoText = (TextView) findViewById(R.id.text_info);
        // Both texts stay hidden until onDataAvailable runs, so nothing appears while the texts
        // are loading.
        introText.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);

        view.findViewById(R.id.scan_btn).setOnClickListener(this);
        view.findViewById(R.id.button_action).setOnClickListener(this);
        view.findViewById(R.id.htd_frag_request_pin_tariff_text).setOnClickListener(this);
        // The preference under REG_MOB is passed as the process token and falls back to an empty
        // string when unset.
        String prefReg = GlobalSettings.getPrefs().getString("REG_MOB", "");
        RequestBuilder requestBuilder = new RequestBuilder();
        // This fragment is the network callback, so the result arrives in onDataAvailable with
        // this process name.
        NetworkTaskLauncher.launch(
                requestBuilder
                .withNetworkCallback(this)
                .withProcess("web.FetchSubscriptionTextsProcess")
                .withSession(PinStorage.getStoredPin())
                .withToken(prefReg)
                        .withIdlingResource(getIdlingHandler())
                .build());
        // The image is fetched only when a reference URL is configured; otherwise the view keeps
        // what the layout gives it.
        String chipCardImageUrl = KvpConfig2.getInstance(AppContext.getContext()).getReferenceUrl("REFTYPE_CHIP_CARD_IMAGE");
        if (!TextUtils.isEmpty(chipCardImageUrl)) {

            // The bundled chip card drawable is decoded and handed to ChipCardImageTask along with
            // the target view.
            Bitmap autoHeight = BitmapFactory.decodeResource(getResources(), R.drawable.chip_card);
            new ChipCardImageTask(chipCardImageUrl, chipCardImage, autoHeight).execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the same request code the scan button passes to startActivityForResult; any
        // other code is left to the superclass.
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanned barcode is read from the Barcode extra, and its display value
                    // replaces any typed card number.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    cardNumberEdit.setText(barcode.displayValue);
                } else {
                    AppLog.debug(getTAG(), "No barcode captured, intent data is null");
                }
            } else {
                AppLog.debug(getTAG(), "err, result not success");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * validates the input and sets the error fields accordingly
     * returns true only if all fields are correct
     *
     * @return boolean state of validation
     */
    private boolean validateInput() {
        // All error views are hidden first, so errors from an earlier attempt disappear.
        boolean valid = false;
        cardErrorView.setVisibility(View.GONE);
        birthdayErrorView.setVisibility(View.GONE);
        ibanErrorView.setVisibility(View.GONE);
        agbErrorView.setVisibility(View.GONE);
        // Checks run in a fixed order and stop at the first failure, so at most one error shows;
        // with both the card and IBAN empty, only the card error appears.
        if (cardNumberEdit.getText().length() == 0) {
            cardErrorView.setText(R.string.err_feld_leer);
            cardErrorView.setVisibility(View.VISIBLE);
        } else if (ibanEdit.getText().length() == 0) {
            ibanErrorView.setText(R.string.err_feld_leer);
            ibanErrorView.setVisibility(View.VISIBLE);
        } else if (birthDateView.getText().length() == 0) {
            birthdayErrorView.setText(R.string.err_feld_leer);
            birthdayErrorView.setVisibility(View.VISIBLE);
        } else if (birthday == null || birthday.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            birthdayErrorView.setText(R.string.err_date_incorrect);
            birthdayErrorView.setVisibility(View.VISIBLE);
        } else if (!acceptTariffBox.isChecked()) {
            agbErrorView.setText(R.string.err_accept_agb);
            agbErrorView.setVisibility(View.VISIBLE);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Shared by the focus listener and the click handler; the chosen date comes back through
     * BirthdaySelectListener.
     */
    final void showBirthdayPicker() {
        DateDialogs.showDateDialog(getActivity(), 0, new BirthdaySelectListener(this));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scan_btn) {
            Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);
            // These extras configure the scanner: autofocus on, flash off, automatic capture on.
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("AutoCapture", true);
            startActivityForResult(intent, 9001);
        } else if (view.getId() == R.id.button_action) {
            if (validateInput()) {
                // The request is sent only after validation passes; the body is built from the
                // field values at the moment of the click, and the handler gets this fragment so
                // it can show dialogs.
                ActivateAboTask task = new ActivateAboTask(token, url, buildRequestBody(), new ActivationResultHandler(this));
                task.execute();
            }
        } else if (view.getId() == R.id.edit_birth_date) {
            showBirthdayPicker();
        } else if (view.getId() == R.id.htd_frag_request_pin_tariff_text) {
            // The terms URL opens in any app that handles VIEW; if no app can, a toast is shown
            // instead of throwing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebUrls.getTermsUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Builds the request body with chipCardNumber, iban, birthday as an ISO string from the stored
     * millis, and the device language code such as "de". On JSONException, the stack trace is
     * printed and the object built so far is returned.
     */
    private JSONObject buildRequestBody() {
        JSONObject result = new JSONObject();
        try {
            result.put("chipCardNumber", cardNumberEdit.getText().toString());
            result.put("iban", ibanEdit.getText().toString());
            result.put("birthday", DateUtil.formatIsoFromMillis(birthday.getTimeInMillis()));
            result.put("locale", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onDataAvailable(String processName) {
        // Any pending error message is read first; a message with text skips applying the fetched
        // texts.
        String message = ProcessDataHandler.consumeErrorMessage();
        // Texts are applied for the subscription texts process when no error came; either way both
        // views become visible afterwards.
        if (!StringUtils.hasText(message) && processName.equals("web.FetchSubscriptionTextsProcess")) {
            SubscriptionTexts texts = ProcessDataHandler.getSubscriptionTexts();
            WebUrls.setOverrideUrl(texts.getOverrideUrl());
            infoText.setText(texts.getInfoText());
            introText.setText(texts.getIntroText());
        }
        introText.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);
    }
}
