/*
 * Shares stored GPX tracks through an Android send chooser. A caller sets the context and the
 * track list first; share() then builds a subject from the track names, looks up each track's file
 * under the app's external files directory, and exposes it through a FileProvider URI. Any
 * exception while sharing is caught and reported as a false result.
 */
package com.ixvatro.MDVCyclePlanner.sharing.gpx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;

import java.io.File;
import java.util.List;

/**
 * Default methods for the GPX tracks content providers
 */
public class GpxDefaultProvider implements ShareableGpxProvider {
    private Context context;
    private List<PersistentGpxTrack> tracks;

    /**
     * Joins the non-empty track names, each followed by a space, so tracks named A and B give "A B
     * "; returns null when the list is null or empty.
     */
    private String createContent()
    {
        String content = null;

        if (tracks != null && tracks.size() != 0) {
            content = "";
            for (PersistentGpxTrack gpxTrack : tracks) {
                if (gpxTrack.getGpxTrack() != null && gpxTrack.getGpxTrack().getName() != null && !gpxTrack.getGpxTrack().getName().equals("")) {
                    content += gpxTrack.getGpxTrack().getName() + " ";
                }
            }
        }

        return content;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getLabel() {
        return "ShareTripEmail";
    }

    public List<PersistentGpxTrack> getTracks() {
        return tracks;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean share() {
        // Uses the default folder name, so a track with id 42 resolves to
        // persistentGpxTracks/42/42.gpx under the external files directory.
        return share("persistentGpxTracks");
    }

    @Override
    public boolean share(final String gpxTracksDirectory) {
        boolean success = true;

        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("file/*");

            // Use the track names as the subject
            intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(createContent()));

            final File directory = new File(getContext().getExternalFilesDir(null), gpxTracksDirectory);
            for (PersistentGpxTrack gpxTrack : tracks) {
                File gpxFile = new File(directory, gpxTrack.getId() + "/" + gpxTrack.getId() + ".gpx");
                if (gpxFile.exists() && gpxFile.canRead()) {
                    // The authority must match a FileProvider declared for this app, otherwise
                    // getUriForFile throws and share returns false.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".gpx", gpxFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Each readable file replaces the previous EXTRA_STREAM, so the intent carries
                    // at most one attachment: the last readable track in list order.
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }

            context.startActivity(Intent.createChooser(intent, ""));
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    @Override
    public boolean areMultipleGPXSupported() {
        return false;
    }

    @Override
    public void setGpxTracks(List<PersistentGpxTrack> gpxTracks) {
        this.tracks = gpxTracks;
    }
}
