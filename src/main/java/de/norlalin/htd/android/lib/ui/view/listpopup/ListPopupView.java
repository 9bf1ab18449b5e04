/*
 * Popup widget with an optional title and a vertical list of items to choose from. bindViews finds
 * the title and list views. setItems then installs a new ListPopupAdapter and a linear layout
 * manager, and setTitle shows the title and fills it in.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

public final class ListPopupView extends InflatedFrameLayout {

    // Views
    private RecyclerView itemList;
    private TextView titleView;


    public ListPopupView(@NonNull Context context) {
        super(context);
    }

    public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View view, AttributeSet attrs) {
        this.titleView = view.findViewById(R.id.popup_title);
        this.itemList = view.findViewById(R.id.popup_list);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_list_popup;
    }

    /**
     * Replaces any earlier adapter on each call. A choice is reported to the given listener with
     * the item's key and value, and every element must be a PopupItem.
     */
    public void setItems(List item, PopupSelectListener listener) {
        itemList.setAdapter(new ListPopupAdapter(item, listener));
        itemList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    /**
     * The title is only made visible here, so a popup that never calls setTitle keeps the
     * visibility its layout gives it.
     */
    public void setTitle(String title) {
        this.titleView.setVisibility(VISIBLE);
        this.titleView.setText(title);
    }
}
