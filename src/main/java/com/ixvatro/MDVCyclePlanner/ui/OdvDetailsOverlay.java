/*
 * Shows the details of one Odv (icon, name, description) in an overlay and turns button taps into
 * Command objects sent to the overlay listener. init inflates the layout, looks up the child views
 * and wires every button once. setOdv stores the Odv, sets the booking button's visibility and
 * then calls refreshView, which fills the views from that Odv. refreshView reads the Odv's icon
 * and type, so setOdv must have run first. Each routing or booking command carries the Odv held at
 * click time under the "ODV" parameter, and the back button only asks the listener to close the
 * overlay.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;

public class OdvDetailsOverlay extends OverlayView {
	/**
	 * Stays null until setOdv is called; a button clicked before that sends a command whose "ODV"
	 * parameter is null.
	 */
	private Odv odv = null;
	private Button backButton, bookingButton;
	private Button setAsOriginButton, setAsViaButton, setAsDestinationButton;
	private TextView odvDescription, odvName;
	private ImageView odvIcon;
	private TextView pointFromMapDescription1;
	private TextView pointFromMapDescription2;

	public OdvDetailsOverlay(Context context) {
		super(context);
		init(R.layout.odv_details_overlay);
	}

	public OdvDetailsOverlay(Context context, int layoutID) {
		super(context);
		// A custom layout must contain every id that init looks up, because init calls methods on
		// the back, booking, origin, destination and via buttons without checking them for null;
		// only the icon, name, description and point-from-map views are null-checked, in
		// refreshView.
		init(layoutID);
	}

	public OdvDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_details_overlay);
	}

	public OdvDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_details_overlay);
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.OdvDetails");
	}

	public Odv getOdv() {
		return odv;
	}

	private void init(int layoutID) {
		// The overlay fills its parent's width and takes only the height its content needs.
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the layout root's own layout_ attributes are not
		// applied; the inflated view is then added as the only child here.
		View v = inflater.inflate(layoutID, null);
		this.addView(v);

		backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener attached, the tap does nothing.
				if (getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(
							OdvDetailsOverlay.this);
			}
		});

		odvIcon = (ImageView) this.findViewById(R.id.odv_icon);
		odvName = (TextView) this.findViewById(R.id.odv_name);
		odvDescription = (TextView) this
				.findViewById(R.id.odv_description);

		pointFromMapDescription1 = (TextView) this
				.findViewById(R.id.point_from_map_description_1);

		pointFromMapDescription2 = (TextView) this
				.findViewById(R.id.point_from_map_description_2);

		bookingButton = (Button) this.findViewById(R.id.booking_button);
		bookingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("SHOW_BOOK_VEHICLE_VIEW");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(
							OdvDetailsOverlay.this, cmd);
				}
			}
		});

		setAsOriginButton =(Button) this.findViewById(R.id.odv_as_origin_button);
		setAsOriginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_FROM_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}		
			}
		});
		
		setAsDestinationButton = (Button) this.findViewById(R.id.odv_as_destination_button);
		setAsDestinationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_TO_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}		
			}
		});

		setAsViaButton = (Button) this.findViewById(R.id.odv_as_via_button);
		setAsViaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_VIA_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}		
			}
		});
		
		// Visibility is fixed once, at construction, so a later change to
		// TripCalculation_ViaEnabled does not affect an overlay that already exists.
		if(AppConfig.getInstance().TripCalculation_ViaEnabled)
			setAsViaButton.setVisibility(View.VISIBLE);
		else
			setAsViaButton.setVisibility(View.GONE);
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}

	@Override
	public void refreshView() {
		// The Odv's own bitmap is preferred; if it has none, ImageHelper supplies a bitmap chosen
		// by the Odv's type.
		if (odvIcon != null) {
			//get Bitmap from ImageHelper
			if(odv.getIcon() != null)
				odvIcon.setImageBitmap(this.odv.getIcon());
			else
				odvIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), odv.getType()));
		}
		if (odvName != null)
			odvName.setText(odv.getFullName());

		if (pointFromMapDescription1 != null) {
			// Stops and POIs of the six listed types hide the point-from-map text, and any other
			// type shows it. For example, TYPE_ODV_STOP gives GONE.
			if (odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
					|| odv.getType().equals(Odv.TYPE_ODV_STOP)
					|| odv.getType().equals(Odv.TYPE_ODV_ANY_POI)
					|| odv.getType().equals(Odv.TYPE_ODV_POI)
					|| odv.getType().equals(Odv.TYPE_ODV_POI_AREA)
					|| odv.getType().equals(Odv.TYPE_ODV_POI_POINT))
				pointFromMapDescription1.setVisibility(View.GONE);
			else
				pointFromMapDescription1.setVisibility(View.VISIBLE);
		}

		if (pointFromMapDescription2 != null) {
			if (odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
					|| odv.getType().equals(Odv.TYPE_ODV_STOP)
					|| odv.getType().equals(Odv.TYPE_ODV_ANY_POI)
					|| odv.getType().equals(Odv.TYPE_ODV_POI)
					|| odv.getType().equals(Odv.TYPE_ODV_POI_AREA)
					|| odv.getType().equals(Odv.TYPE_ODV_POI_POINT))
				pointFromMapDescription2.setVisibility(View.GONE);
			else
				pointFromMapDescription2.setVisibility(View.VISIBLE);
		}
		
		// Each line of the description becomes HTML: a "_" line is dropped to subscript without
		// its underscore, a "#" line uses its first seven characters as a font color, and any
		// other line is kept as is. Every line ends with a break. For example, "#FF0000Closed"
		// becomes the text "Closed" in color "#FF0000".
		if (odvDescription != null && odv != null && odv.getDescription() != null) {
			String[] lines = odv.getDescription().split("\n");
			String s = "";
			for (String line : lines) {
				if(line.startsWith("_"))
					s += "<sub>" + line.substring(1) + "</sub><br/>";
				else if(line.startsWith("#") && line.length() >= 7){
					// A "#" line shorter than seven characters is shown as plain text.
					String color = line.substring(0, 7);
					s += "<font color=\"" + color + "\">" + line.substring(7) + "</font><br/>";
				}else
					s += line + "<br/>";
				
			}	
			odvDescription.setText(Html.fromHtml(s));
		}
		
		// The base class refresh runs after the fields are filled.
		super.refreshView();
	}

	/**
	 * The booking button is shown here for types with sharing and hidden for all other types,
	 * so reusing the overlay always matches the current Odv.
	 */
	public void setOdv(Odv odv) {
		// odv.getType() is read at once, so the argument must not be null.
		this.odv = odv;
		
		//show booking button only if a vehicle sharing manager exists for this type
		if(VehicleSharing.hasVehicleSharingManagerForType(odv.getType()))
			bookingButton.setVisibility(View.VISIBLE);
		else
			bookingButton.setVisibility(View.GONE);

		// The views are redrawn right away, so the overlay never shows the previous Odv after a
		// new one is set.
		refreshView();
	}
}
