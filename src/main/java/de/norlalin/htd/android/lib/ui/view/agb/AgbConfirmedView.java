/*
 * A compound view that inflates view_agb_confirm and exposes a message line and a confirmation
 * checkbox; isConfirmed reports the checkbox state.
 */
package de.norlalin.htd.android.lib.ui.view.agb;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class AgbConfirmedView extends InflatedFrameLayout {

    private TextView messageView;
    private CheckBox confirmedCheck;

    public AgbConfirmedView(@NonNull Context context) {
        super(context);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void bindViews(View rootView, AttributeSet set) {
        // Called from the base constructor, so these fields are set before any public method can
        // run.
        messageView = (TextView) rootView.findViewById(R.id.agb_message);
        confirmedCheck = (CheckBox) rootView.findViewById(R.id.agb_confirmed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_agb_confirm;
    }

    /**
     * Shows the text without link handling.
     */
    public void setMessage(CharSequence text) {
        this.messageView.setText(text);
    }

    /**
     * The LinkMovementMethod makes clickable spans in the text, such as CallbackSpan, respond to
     * taps; setMessage leaves them inert.
     */
    public void setClickableMessage(CharSequence text) {
        this.messageView.setText(text);
        this.messageView.setMovementMethod(new LinkMovementMethod());
    }
    public boolean isConfirmed() {
        return confirmedCheck.isChecked();
    }
}
