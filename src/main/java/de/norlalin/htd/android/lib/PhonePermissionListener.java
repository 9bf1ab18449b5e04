/*
 * Dialog listener used by BaseFragment.detectMobileNumber. When the explanation dialog is
 * confirmed, it asks through the fragment for READ_PHONE_STATE with request code 2.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class PhonePermissionListener extends DefaultDialogListener {
    final BaseFragment fragment;

    PhonePermissionListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void onPositiveClick() {
        this.fragment.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 2);
    }
}
