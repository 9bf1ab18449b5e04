/*
 * Lets the user type a place name and pick an Odv, either from live search matches or from the
 * recent-place history. Typing goes through OdvTextWatcher, which waits 600 ms and then runs
 * requestMatches; that clears the list and asks OdvSuggestHelper for matches. Each match comes
 * back through onOdvSuggestNewMatch and is added only if the input text is still the one that was
 * searched. An empty input shows the history from ProfileManager instead. Tapping an OdvView row
 * passes the Odv and the current purpose to the OdvSelectionListener. The purpose also picks which
 * global value fills the input when the view comes to the front.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

public class OdvSuggestView extends OverlayView implements OdvSuggestHelper.OdvSuggestListener, View.OnClickListener {

	public interface OdvSelectionListener{
		/**
		 * purpose is whatever string was last passed to setPurpose.
		 */
		public void onOdvSelected(String purpose, Odv odv);
	}

	private Button backButton;
	private View root;
	private EditText odvInput;
	private ImageView clearInput;
	private ListView odvList;
	private TextView listLabel;
	private OdvListAdapter odvListAdapter;
	private Runnable requestMatches = null;
	private OdvSelectionListener listener = null;
	/**
	 * The helper reports matches and errors back to this view.
	 */
	OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	/**
	 * Besides "origin", onComingToFront recognises "destination" and "via"; any other value leaves
	 * the input unfilled.
	 */
	private String purpose = "origin";

	public OdvSuggestView(Context context) {
		super(context);
		init(R.layout.odv_suggest_view);
	}

	public OdvSuggestView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public OdvSuggestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_suggest_view);
	}

	public OdvSuggestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_suggest_view);
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.OdvSuggest");
	}

	public OdvSelectionListener getListener() {
		return listener;
	}

	public String getPurpose() {
		return purpose;
	}

	private void init(int layoutID) {		
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		this.addView(v);

		root = this.findViewById(R.id.root);
		backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(OdvSuggestView.this);
			}
		});

		odvInput = (EditText) this.findViewById(R.id.odv_box);
		OdvTextWatcher watcher = new OdvTextWatcher();
		odvInput.addTextChangedListener(watcher);	

		clearInput = (ImageView) this.findViewById(R.id.clear_odv_input);
		clearInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				odvInput.setText("");
				showHistory();
			}
		});

		listLabel = (TextView) this.findViewById(R.id.odv_list_label);

		odvListAdapter = new OdvListAdapter(getContext());
		// Row clicks from the adapter arrive in this view's onClick.
		odvListAdapter.setViewOnClickListener(this);
		odvList = (ListView) this.findViewById(R.id.odv_list);
		odvList.setAdapter(odvListAdapter);		
		// Touching the list hides the keyboard, and returning false still lets the list scroll and
		// handle clicks.
		odvList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeSoftKeyboard();
				return false;
			}
		});

		// The input text is read when the Runnable runs, not when it is scheduled, so the search
		// always uses the latest text.
		requestMatches = new Runnable() {
			@Override
			public void run() {
				odvListAdapter.clear();
				listLabel.setText(I18n.get("OdvSuggest.Matches"));
				// Matches use the configured sort order, while showHistory switches to
				// SERVER_ORDER.
				odvListAdapter.setSortOder(AppConfig.getInstance().OdvSuggest_SortedBy);
				odvSuggest.requestMatches(odvInput.getText().toString());
			}
		};
		
		odvInput.performClick();
	}

	@Override
	public void onClick(View v) {
		// Only OdvView rows count as a selection, and the keyboard is closed only when a listener
		// received the Odv.
		if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			if (listener != null) {
				listener.onOdvSelected(getPurpose(), odv);
				closeSoftKeyboard();
			}
		}
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
		Odv odv = null;

		if(this.purpose.equals("origin"))
			odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		else if(purpose.equals("destination"))
			odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(purpose.equals("via"))
			odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
		
		// setText fires the text watcher and schedules a search. The history shown just below is
		// therefore replaced by matches for the prefilled name 600 ms later.
		if(odv != null)
			odvInput.setText(odv.getFullName());
		
		odvInput.requestFocus();
		showHistory();		
		openSoftKeyboard();
	}

	@Override
	public void onGoingInBackground() {
		super.onGoingInBackground();
		closeSoftKeyboard();
	}

	@Override
	public void onOdvSuggestError(String searchString, String errorMessage) {

	}

	@Override
	public void onOdvSuggestFinished() {

	}

	@Override
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
		// Results for an older search string are dropped. For example, matches for "Ber" that
		// arrive after the input has become "Berl" are ignored.
		if (odvInput.getText().toString().equals(searchString))
			UI.post(new Runnable() {
				public void run() {
					odvListAdapter.add(odv);
				}
			});
	}

	public void setListener(OdvSelectionListener listener) {
		this.listener = listener;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	/**
	 * Every history Odv gets its icon replaced by the type-based bitmap before it is added,
	 * whatever icon it had before.
	 */
	protected void showHistory() {
		odvListAdapter.clear();
		ArrayList<Odv> odvs = ProfileManager.getInstance().getLastOdvs();
		odvListAdapter.setSortOder("SERVER_ORDER");
		for(Odv odv : odvs){
			odv.setIcon(ImageHelper.getBitmap(this.getContext(), odv.getType()));
			odvListAdapter.add(odv);
		}
		listLabel.setText(I18n.get("OdvSuggest.History"));
	}

	public class OdvTextWatcher implements TextWatcher {
		/**
		 * Removing the pending Runnable before posting it again means only the last change within
		 * 600 ms starts a search. For example, typing "abc" quickly gives one search for "abc",
		 * 600 ms after the "c".
		 */
		Handler requester = new Handler();

		@Override
		public void afterTextChanged(Editable s) {
			if (odvInput.getText().toString().length() == 0) {
				// a search still waiting for its 600 ms would replace the history with no matches
				requester.removeCallbacks(requestMatches);
				showHistory();
			} else
				if(requestMatches != null){
					requester.removeCallbacks(requestMatches);
					requester.postDelayed(requestMatches,  600);
				}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
