/*
 * A header widget inflated from a layout. bindViews looks up the title area, title text, bottom
 * section and region logo, and makes this view the click handler of the title area. Clicks on the
 * title are passed to an optional HeaderClickListener as position 0. The other methods style the
 * parts, show or hide the bottom section, set the title text and start the logo load. Most of them
 * use view fields set in bindViews, so they must run after it.
 */
package de.norlalin.htd.android.lib.ui.view.header;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.LogoLoader;

public class HeaderView extends InflatedFrameLayout implements View.OnClickListener {

    // views
    private View titleView;
    private View bottomView;
    private TextView titleText;
    private ImageView logoView;

    // Listener
    private HeaderClickListener clickListener;

    public HeaderView(@NonNull Context context) {
        super(context);
    }

    public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View view, AttributeSet attrs) {
        // The title area is the only view wired to this handler, so onClick only has to match its
        // id.
        this.titleView = view.findViewById(R.id.header_title);
        this.titleView.setOnClickListener(this);
        this.titleText = (TextView)view.findViewById(R.id.text_title);
        this.bottomView = view.findViewById(R.id.header_bottom);
        this.logoView = (ImageView)view.findViewById(R.id.region_Logo);
    }

    @Override
    public int getLayoutId() {
        return R.layout.header;
    }

    @Override
    public void onClick(View view) {
        // With no listener registered, clicks are dropped. The title id is the only one reported,
        // always as position 0.
        if (this.clickListener != null) {
            if (R.id.header_title == view.getId()) {
                this.clickListener.onHeaderClick(0);
            }
        }
    }

    /**
     * Passing null turns click reporting off, since onClick checks for null.
     */
    public void setHeaderClickListener(HeaderClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Applies shared StyleHelper styling to the title area, title text and bottom view. These
     * fields must already be set by bindViews.
     */
    public void applyTextStyles() {
        // Stylings
        StyleHelper.setButtonBackground(getContext(), this.titleView);
        StyleHelper.clearTextColor(getContext(), this.titleText);
        StyleHelper.clearBackground(getContext(), this.bottomView);
    }

    /**
     * Both shows and hides: true makes the bottom VISIBLE, and false makes it GONE, so it takes no
     * layout space.
     */
    public void setBottomVisible(boolean show) {
        bottomView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Only ever shows the bottom; false leaves the current visibility unchanged. Use hideBottom or
     * setBottomVisible(false) to hide it.
     */
    public void showBottom(boolean show) {
        if(show) {
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    public void hideBottom() {
        bottomView.setVisibility(View.GONE);
    }

    /**
     * Does nothing if the title text view is not set, as is the case before bindViews runs.
     */
    public void setTitleText(String title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Builds a new LogoLoader for the logo image on each call and starts its asynchronous load.
     */
    public void loadRegionLogo() {
        LogoLoader loader = new LogoLoader(getContext(), logoView);
        loader.loadLogoAsync();
    }
}
