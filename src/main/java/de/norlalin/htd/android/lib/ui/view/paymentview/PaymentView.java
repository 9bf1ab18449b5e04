/*
 * Payment panel that switches between a login and registration prompt and a list of payment
 * methods, and slides in and out with animations. bindViews gives the list a vertical layout
 * manager and makes this view the click handler of the add, login and registration buttons.
 * onClick turns those clicks into action codes 0, 1 and 2 for the PaymentActionListener.
 * setPaymentMethodsAdapters must run before showMethods, which fills the adapter and flips the
 * ViewSwitcher to its second child. slideIn and slideOut change visibility through
 * ShowAnimationListener and HideAnimationListener.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PaymentSettingsCallback;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

public class PaymentView extends InflatedFrameLayout implements View.OnClickListener {

    // Listener
    private PaymentActionListener actionListener;

    // Views
    private ViewSwitcher switcher;

    private View loginContainer;
    private View addButton;

    private RecyclerView methodsList;

    // Data
    private PaymentMethodsAdapter methodsAdapter;


    public PaymentView(@NonNull Context context) {
        super(context);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View view, @Nullable AttributeSet attrs) {
        this.methodsList = view.findViewById(R.id.payment_methods_list);
        methodsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        this.switcher = view.findViewById(R.id.view_switcher);
        this.loginContainer = view.findViewById(R.id.login_button_container);
        this.addButton = view.findViewById(R.id.add_payment_method);
        this.addButton.setOnClickListener(this);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_to_reg).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until setActions(true, ...) registers a listener. Codes: add payment
        // method 0, login 1, registration 2.
        if (this.actionListener != null) {
            if (R.id.add_payment_method == view.getId()) {
                this.actionListener.onAction(0);
            } else if (R.id.btn_login == view.getId()) {
                this.actionListener.onAction(1);
            } else if (R.id.btn_to_reg == view.getId()) {
                this.actionListener.onAction(2);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_payment;
    }

    /**
     * Does nothing when enabled is false, leaving the listener and button visibility unchanged.
     * When enabled, a logged-in user sees the add button and no login container; a logged-out user
     * sees the reverse.
     */
    public void setActions(boolean enabled, boolean isLoggedIn, PaymentActionListener listener) {
        if (enabled) {
            actionListener = listener;
            loginContainer.setVisibility(isLoggedIn ? GONE : VISIBLE);
            addButton.setVisibility(isLoggedIn ? VISIBLE : GONE);
        }
    }

    /**
     * Creates a new empty adapter on each call, so methods shown by an earlier adapter are gone.
     */
    public void setPaymentMethodsAdapters(PaymentSettingsCallback listener) {

        methodsAdapter = new PaymentMethodsAdapter(listener);
        methodsList.setAdapter(methodsAdapter);
    }

    /**
     * An empty list skips the adapter but still switches to child index 1. For a non-empty list,
     * setPaymentMethodsAdapters must have run first so methodsAdapter is set.
     */
    public void showMethods(List list) {
        if (list.size() > 0) {
            methodsAdapter.addPaymentMethods(list);
        }
        switcher.setDisplayedChild(1);
    }

    public void slideIn() {
        // Only animates from GONE, so calling it again while visible does not restart the
        // slide-in.
        if (getVisibility() == GONE) {

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_in_up);
            anim.setAnimationListener(new ShowAnimationListener(this));
            // Made visible before starting, because a GONE view is not drawn and the animation
            // would not show.
            setVisibility(VISIBLE);
            startAnimation(anim);
        }
    }

    /**
     * Has no visibility guard, unlike slideIn. Fill-after holds the view at its slid-out position
     * until HideAnimationListener sets it GONE.
     */
    public void slideOut() {

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_out_down);
        anim.setFillAfter(true);
        anim.setAnimationListener(new HideAnimationListener(this));
        startAnimation(anim);
    }
}
