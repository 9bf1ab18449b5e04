/*
 * Full-width overlay that shows a web page in a transparent WebView. init inflates the given
 * layout into the overlay and wires the back button, and setUrl loads a page. Pressing back asks
 * the overlay listener, if one is set, to close this overlay.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;

public class InformationOverlay extends OverlayView implements View.OnClickListener
{
    private WebView content;
    private Button backButton;



    public InformationOverlay(Context context)
    {
        super(context);
        init(R.layout.information_overlay);
    }

    /**
     * Lets a caller supply another layout; it must still contain the views html_content and
     * back_button, because init looks both up and uses them at once.
     */
    public InformationOverlay(Context context, int layoutID)
    {
        super(context);
        init(layoutID);
    }

    public InformationOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(R.layout.information_overlay);
    }

    public InformationOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.information_overlay);
    }

    public String getLabel()
    {
        return I18n.get("Overlay.Information");
    }

    private void init(int layoutID)
    {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        content = (WebView) findViewById(R.id.html_content);
        // A transparent background lets the overlay's own background show behind the page.
        content.setBackgroundColor(Color.TRANSPARENT);

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no overlay listener set, the back button does nothing.
                if (getOverlayListener() != null)
                {
                    getOverlayListener().onCloseOverlay(InformationOverlay.this);
                }
            }
        });


    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onComingToFront()
    {
        super.onComingToFront();
    }

    /**
     * The url is final so that the posted Runnable can still read it; the page loads when the
     * Runnable runs, not during this call.
     */
    public void setUrl(final String url)
    {
        UI.post(new Runnable(){
            @Override
            public void run(){
                content.loadUrl(url);
            }
        });
    }
}
