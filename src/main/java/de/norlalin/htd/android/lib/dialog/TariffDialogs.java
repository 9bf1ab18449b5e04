package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;

/*
 * Bundles dialogs related to Tariffs. 
 */
public final class TariffDialogs {

    /**
     * Shows a warning that the selected tariff is outdated.
     *
     * @param context the Android Context
     */
    public static void showOutdatedTariffWarning(final Context context) {
        // Combines the shared hint title and icon with the outdated-tariff message, shown with a
        // single positive button.
        AlertDialogs.showPositiveDialog(context, buildHintModel().setMessageRes(R.string.err_favorit_alte_tarifversion).build());
    }

    /**
     * Shared base for hint dialogs. Each caller adds its own message before build().
     */
    private static DialogModelBuilder buildHintModel() {
        return new DialogModelBuilder().setTitleRes(R.string.title_Hinweis).setIconRes(R.drawable.ic_info);
    }
}
