/*
 * Links one disruption note, found by its addInfoId, to the journey it affects.
 */
package com.ixvatro.efa.basic.tripMonitoring;

import java.io.Serializable;

/**
 * Encapsulates the relevant tripMonitor informations of one disruption for one journey
 *
 */
public class TripMonitoringDisruption implements Serializable {
    /**
     * Used as the key into the notes map in getValidDisruptions; a disruption whose id has no
     * entry there is never counted as valid.
     */
    private String addInfoId = null;
    private String sequenceId = null;

    private TripMonitoringJourney journey = null;

    public String getAddInfoId() {
        return addInfoId;
    }

    public void setAddInfoId(String addInfoId) {
        this.addInfoId = addInfoId;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public TripMonitoringJourney getJourney() {
        return journey;
    }

    public void setJourney(TripMonitoringJourney journey) {
        this.journey = journey;
    }
}
