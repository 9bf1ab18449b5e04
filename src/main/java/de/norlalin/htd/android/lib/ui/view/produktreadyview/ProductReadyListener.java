package de.norlalin.htd.android.lib.ui.view.produktreadyview;

/**
 * Receives action codes from ProduktReadyView: the buy-button tag, 1 for favourite, 2 for edit
 * payment.
 */
public interface ProductReadyListener {


    /**
     * Called with the action chosen in the product view.
     */
    void onActionSelected(int action);

}
