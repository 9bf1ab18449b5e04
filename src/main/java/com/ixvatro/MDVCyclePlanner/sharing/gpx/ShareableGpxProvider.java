/*
 * Extends the common shareable content contract with GPX-specific calls for setting the tracks,
 * asking whether several are supported, and sharing from a named directory.
 */
package com.ixvatro.MDVCyclePlanner.sharing.gpx;

import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.sharing.ShareableContentProvider;

import java.util.List;

/**
 * Provides access to a GPX track
 */
public interface ShareableGpxProvider extends ShareableContentProvider {
    public boolean areMultipleGPXSupported();

    public void setGpxTracks(List<PersistentGpxTrack> gpxTracks);

    public boolean share(String gpxTracksDirectory);
}
