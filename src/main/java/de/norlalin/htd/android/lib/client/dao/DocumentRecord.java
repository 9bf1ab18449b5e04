package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.Ticket2;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * DAO for a stored document file.
 *
 * <p>Provides helpers for building display names, resolving paths, and checking existence.
 */
public class DocumentRecord {

    protected int sequence = 0;

    protected Date timestamp = new Date();

    /** Raw file name. */
    protected String name = "";

    /** File extension without leading dot. */
    protected String extension = "";

    /** Id of the tariff whose label is part of the file name. */
    protected int kvpId = 0;

    /** Result of the last {@link #checkExists()} call. */
    protected boolean exists = false;

    /**
     * Returns the sequential document identifier.
     *
     * @return sequence number
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Returns the raw file name.
     *
     * @return raw file name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a human-readable version of the file name: a two-digit numeric
     * prefix is stripped, encoded umlauts are restored and underscores become spaces.
     *
     * @return display name
     */
    public String getDisplayName() {
        String result = this.name;
        // The name is stripped only when index 2 is '_' and the first two characters parse as an
        // int, e.g. "03_Foo" gives "Foo".
        if (result.length() > 2 && result.charAt(2) == '_') {
            try {
                // Integer.parseInt also accepts a sign, so a prefix like "-1" is stripped as well.
                Integer.parseInt(result.substring(0, 2));
                result = result.substring(3);
            } catch (NumberFormatException e) {
                // Prefix is not a number; use name as-is
            }
        }
        // The encoded umlauts must be replaced before plain underscores are turned into spaces, or
        // their "__" markers would be lost.
        return result.replaceAll("__ae", "ä")
                .replaceAll("__oe", "ö")
                .replaceAll("__ue", "ü")
                .replaceAll("__Ae", "Ä")
                .replaceAll("__Oe", "Ö")
                .replaceAll("__Ue", "Ü")
                .replaceAll("__ss", "ß")
                .replaceAll("_", " ")
                .trim();
    }

    /**
     * Returns the file extension (without dot).
     *
     * @return extension string
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Returns the timestamp.
     *
     * @return timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Builds the file name from the display name, the parenthesized part of the
     * matching tariff label and the extension.
     *
     * @return full file name
     */
    public String buildFileName() {
        DbHandler db = DbHandler.getInstance(FragmentFactory.getAppContext());
        Vector<Ticket2> all = db.getAllTarife();
        String typeLabel = "";
        // The loop does not stop at the first hit, so with duplicate ids the last match wins; with
        // none the label stays empty.
        for (Ticket2 t : all) {
            if (t.getId() == this.kvpId) {
                // the organisation's name (getName holds its registration URL)
                typeLabel = t.getSortKey();
            }
        }
        // Keeps only the text from the first '(' onward, e.g. "Tag (Zone A)" gives "(Zone A)";
        // without '(' the whole label is used.
        String shortLabel = typeLabel.indexOf('(') != -1
                ? typeLabel.substring(typeLabel.indexOf('('))
                : typeLabel;
        return getDisplayName() + " " + shortLabel + "." + extension;
    }

    /**
     * Checks whether the corresponding file exists.
     *
     * @return true if the file is present on disk
     */
    public boolean checkExists() {
        File f = getFile();
        this.exists = f != null && f.exists();
        return this.exists;
    }

    /**
     * Returns the {@link File} handle for this document.
     *
     * @return file handle; may reference a missing file
     */
    public File getFile() {
        // Every call goes through buildFileName, which queries the database.
        return FileUtil.getHtdlibFile(FragmentFactory.getAppContext(), buildFileName());
    }
}
