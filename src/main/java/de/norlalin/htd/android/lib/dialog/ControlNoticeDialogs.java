package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.sys4.lib.Md5Digest;

/*
 * Bundles ControlNoticeDialogs. 
 */
public final class ControlNoticeDialogs {

    /**
     * Shows a dialog with an anti-replay attack identifier that is shown to the control inspector.
     * 
     * @param context the Android Context
     * @param ticketNumber the ticket number for the identifier
     */
    public static AlertDialog showControlNotice(final Context context, final String ticketNumber) {
        // The message is computed on every call from the device serial number and the ticket
        // number.
        return AlertDialogs.showPositiveDialog(context, InfoDialogs.buildInfoModel()
                .setTitleRes(R.string.title_kontroll_hinweis)
                .setMessage(buildControlCode(context, ticketNumber))
                .build());
    }
    
    /**
     * Calculates the anti-replay attack identifier from an MD5 hash of the serial number of the device and the ticket number,
     * extended to at least 16 characters.
     * 
     * @param context the Android context as a container object.
     * @param ticketNumber the ticketNumber to be used for building the code.
     * @return the code as String.
     */
    private static String buildControlCode(final Context context, final String ticketNumber) {
        // Produces a numeric code of at least 16 digits from an MD5 digest of "serial.ticket".
        final StringBuilder appendingBuilder = new StringBuilder();
        final String seriennummer = DeviceInfo.getInstance(context).getSerialNumber();
        final String doppelterentwertungsschutzMd5Quellstring = seriennummer + "." + ticketNumber;
        final Md5Digest doppelterentwertungsschutzMd5 = new Md5Digest(doppelterentwertungsschutzMd5Quellstring);
        final byte[] md5Bytes = doppelterentwertungsschutzMd5.getBytes();
        // Multiplies the first seven signed digest bytes. Each byte has magnitude at most 128, so
        // the product is at most 2^49 and cannot overflow a long.
        long multiplication = 1L;
        for (int i = 0; i < 7; i++) {
            // If any of the seven bytes is 0, the product is 0 and the code consists only of
            // zeros.
            multiplication *= md5Bytes[i];
        }
        // Math.abs removes the sign that an odd number of negative bytes produces.
        appendingBuilder.append(Math.abs(multiplication));
        // appends "0" followed by the current content until at least 16 characters are reached
        while (appendingBuilder.length() < 16) {
            // The appended builder already contains the new "0", so each pass doubles the length
            // plus one. For example, "123" becomes "1230", then "12301230", then
            // "123012300123012300" (18 characters).
            appendingBuilder.append("0").append(appendingBuilder);
        }
        AppLog.debug("HtdDialog", "MD5 für MNO-Billing: " + appendingBuilder.toString());
        return appendingBuilder.toString();
    }

}
