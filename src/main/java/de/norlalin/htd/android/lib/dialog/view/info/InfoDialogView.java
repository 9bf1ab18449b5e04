/*
 * Wraps an inflated info-dialog layout that holds an image and a "don't show again" check box.
 * getLayoutId names the layout resource, and bindViews looks up both child views in the inflated
 * result and keeps them in fields. setImage and isDontShowAgainChecked then change or read those
 * views, so they only work after bindViews has run, because both fields stay null until then.
 */
package de.norlalin.htd.android.lib.dialog.view.info;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class InfoDialogView extends InflatedFrameLayout {

    private ImageView imageView;
    private CheckBox dontShowAgainBox;

    public InfoDialogView(@NonNull Context context) {
        super(context);
    }

    public InfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_info_dialog;
    }

    @Override
    public void bindViews(View inflatedLayout, AttributeSet attrs) {
        // If a view of another type sits under either id, these casts throw ClassCastException.
        imageView = ((ImageView) inflatedLayout.findViewById(R.id.info_dialog_view_image));
        dontShowAgainBox =
                ((CheckBox) inflatedLayout.findViewById(R.id.info_dialog_view_dont_show_further));
    }

    public void setImage(@DrawableRes int drawable) {
        imageView.setImageResource(drawable);
    }

    public boolean isDontShowAgainChecked() {
        return dontShowAgainBox.isChecked();
    }
}
