/*
 * Displays one ticket as a compact row: its name, fare, an optional units suffix and a purchase
 * button, all inside a layout inflated at construction. Each constructor ends in init, which
 * inflates the chosen layout and looks up whichever child views it contains. setTicket stores the
 * ticket and calls refreshView, which writes the ticket's data into those children. Global
 * AppConfig flags and the per-view hideTicketUnits flag decide whether units appear as a label
 * prefix, as a separate suffix, or not at all.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

public class TicketView extends FrameLayout
{
    @Deprecated
    private boolean expandPrice = false;
    /**
     * Per-view override; units are shown only when both this flag and the global Ticket_HideUnits
     * are false.
     */
    private boolean hideTicketUnits = false;
    private Ticket ticket = null;

    private ImageButton purchaseButton;
    private TextView ticketLabel;
    private TextView ticketLabelSuffix;
    private TextView ticketPrice;
    /**
     * Receives this TicketView, not the inner button, when the purchase button is tapped.
     */
    private OnClickListener purchaseOnClickListener;

    /**
     * Fills the localized units template, putting the units value into its <value> placeholder and
     * the translated unit name into <unitName>.
     */
    public static String getUnitsString(String units, String unitName)
    {
        String unitsTemplate = I18n.get("Ticket.UnitsTemplate");
        String s = unitsTemplate;

        if (units != null) s = s.replaceAll("<value>", units); else s = s.replaceAll("<units>", "");
        String translatedUnitsName = I18n.get(unitName);
        if (unitName != null) s = s.replaceAll("<unitName>", translatedUnitsName); else s = s.replaceAll("<unitName>", "");

        return s;
    }

    public TicketView(Context context, int defStyle)
    {
        this(context, defStyle, R.layout.ticket_view);
    }

    public TicketView(Context context, int defStyle, int ticketViewLayoutID)
    {
        super(context, null, defStyle);
        init(ticketViewLayoutID);
    }

    public TicketView(Context context, int defStyle, Layout.Alignment alignment)
    {
        this(context, defStyle);
    }

    public TicketView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(R.layout.ticket_view);
    }

    public TicketView(Context context, int defStyle, boolean hideTicketUnits)
    {
        this(context, defStyle);

        this.hideTicketUnits = hideTicketUnits;

        init(R.layout.ticket_view);
    }

    public TicketView(Context context, int defStyle, boolean hideTicketUnits, int ticketViewLayoutID)
    {
        this(context, defStyle);
        this.hideTicketUnits = hideTicketUnits;

        init(ticketViewLayoutID);
    }

    public Ticket getTicket()
    {
        return ticket;
    }

    public void init(int layoutID)
    {
        // Clearing first means a repeated call replaces the earlier layout instead of stacking a
        // second one.
        removeAllViews();
        View v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID,null);
        // A FlowLayout root is right-aligned when the app runs in right-to-left mode.
        if (v instanceof FlowLayout) {
            ((FlowLayout)v).setRightAligned(AppConfig.getInstance().Layout_RTL);
        }
        addView(v);

        // Child views are resolved by name, so a layout may leave any of them out
        int resID = getResources().getIdentifier("ticket_label", "id", getContext().getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing id leaves the field null and
        // refreshView skips that part.
        if (resID > 0) {
            ticketLabel = (TextView) v.findViewById(resID);
        }

        resID = getResources().getIdentifier("ticket_price", "id", getContext().getPackageName());
        if (resID > 0) {
            ticketPrice = (TextView) v.findViewById(resID);
        }

        resID = getResources().getIdentifier("ticket_label_suffix", "id", getContext().getPackageName());
        if (resID > 0) {
            ticketLabelSuffix = (TextView) v.findViewById(resID);
        }

        resID = getResources().getIdentifier("purchase_button", "id", getContext().getPackageName());
        if (resID > 0) {
            purchaseButton = (ImageButton) v.findViewById(resID);
        }
    }

    @Deprecated
    public boolean isExpandPrice()
    {
        return expandPrice;
    }

    /**
     * Dereferences ticket whenever any child view exists, so it needs a non-null ticket set
     * through setTicket.
     */
    private void refreshView()
    {
        if (ticketPrice != null) {

            // A zero or negative fare leaves whatever text the price view already shows.
            if (ticket.getFare() > 0)
            {
                ticketPrice.setText(ticket.getFormattedFare());
            }
        }

        if (ticketLabel != null) {
            String text = "";

            // With units as prefix, units "2" and name "Zone A" produce the label "2/Zone A";
            // otherwise the label is just the name.
            if (AppConfig.getInstance().TicketView_UnitsAsPrefix)
            {
                if (!AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits) {
                    if (ticket.getUnits() != null) {
                        text = ticket.getUnits() + "/";
                    }
                }
            }

            text += ticket.getName();
            ticketLabel.setText(text);
        }

        if (ticketLabelSuffix != null) {
            ticketLabelSuffix.setText("");
            ticketLabelSuffix.setVisibility(View.GONE);

            if (!AppConfig.getInstance().TicketView_UnitsAsPrefix) {
                if (!AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits) {
                    // A units value of "0" counts as no units, so the suffix stays hidden.
                    if (ticket.getUnits() != null && !ticket.getUnits().equals("0")) {
                        // The trailing space passed with the units is trimmed off the whole string
                        // at the end.
                        String or = (I18n.get("or") + " " + getUnitsString(ticket.getUnits() + " ", ticket.getUnitName())).trim();
                        ticketLabelSuffix.setText(or);
                        // This is the only place the suffix is made visible; otherwise it stays
                        // hidden and empty.
                        ticketLabelSuffix.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (purchaseButton != null)
        {
            if (ticket.isPurchasable())
            {
                purchaseButton.setVisibility(View.VISIBLE);
                // The listener is replaced on each refresh; it reads purchaseOnClickListener when
                // tapped, so setPurchaseOnClickListener may be called before or after setTicket.
                purchaseButton.setOnClickListener(
                        new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (purchaseOnClickListener != null) purchaseOnClickListener.onClick(TicketView.this);
                            }
                        });
            }
            else
            {
                purchaseButton.setVisibility(View.GONE);
            }
        }
    }

    @Deprecated
    public void setExpandPrice(boolean expandPrice)
    {
        this.expandPrice = expandPrice;
    }

    public void setPurchaseOnClickListener(OnClickListener purchaseOnClickListener)
    {
        this.purchaseOnClickListener = purchaseOnClickListener;
    }

    /**
     * Every call redraws the view at once from the new ticket.
     */
    public void setTicket(Ticket ticket)
    {
        this.ticket = ticket;
        refreshView();
    }
}
