/*
 * Groups a monitored line and its stops with the delays and disruptions reported for it, plus the
 * filter that decides which of those count. TripMonitoringJob reads the filter and both lists. The
 * getters for the filter and the lists create empty objects on demand, so those callers never see
 * null.
 */
package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * data structure for a journey
 */
public class TripMonitoringJourney implements Serializable {
    private Line line = null;
    /**
     * Has no setter; callers fill it through getStops, which returns this list itself.
     */
    private ArrayList<Odv> stops = new ArrayList<Odv>();
    private ArrayList<TripMonitoringDelay> delays;
    private ArrayList<TripMonitoringDisruption> disruptions;
    private TripMonitoringJourneyFilter filter = new TripMonitoringJourneyFilter();


    /**
     * Replaces a null filter, e.g. after setFilter(null), with a new one whose threshold is -1,
     * which makes TripMonitoringJob skip this journey.
     */
    public TripMonitoringJourneyFilter getFilter(){
        if(filter==null){
            filter = new TripMonitoringJourneyFilter();
        }
        return filter;
    }

    public void setFilter(TripMonitoringJourneyFilter filter) {
        this.filter = filter;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public ArrayList<Odv> getStops() {
        return stops;
    }

    public ArrayList<TripMonitoringDelay> getDelays() {
        if (delays == null) {
            delays = new ArrayList<TripMonitoringDelay>();
        }
        return delays;
    }

    public void setDelays(ArrayList<TripMonitoringDelay> delays) {
        this.delays = delays;
    }

    public ArrayList<TripMonitoringDisruption> getDisruptions() {
        if (disruptions == null) {
            disruptions = new ArrayList<TripMonitoringDisruption>();
        }
        return disruptions;
    }

    public void setDisruptions(ArrayList<TripMonitoringDisruption> disruptions) {
        this.disruptions = disruptions;
    }


    /**
     * As a non-static inner class, each filter keeps a reference to its enclosing journey, so
     * serialising a filter also writes that journey.
     */
    public class TripMonitoringJourneyFilter implements Serializable {

        /**
         * -1 switches monitoring off for the journey; otherwise a delay of this value or more
         * counts as reportable.
         */
        private int threshold = -1;
        /**
         * Only the time of day is used: getValidDisruptions moves both values to today's date and
         * shifts them one day at a time while checking the next seven days.
         */
        private long fromTime = -1;
        private long toTime = -1;
        /**
         * Keys are Calendar.DAY_OF_WEEK values from 1 to 7. A missing key counts as selected.
         */
        private LinkedHashMap<Integer, Boolean> selectedWeekdays = new LinkedHashMap<Integer, Boolean>();

        /**
         * Two filters are equal when the threshold, both times and the weekday maps match; the map
         * comparison ignores insertion order.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof TripMonitoringJourneyFilter)) {
                return false;
            }
            if (threshold != ((TripMonitoringJourneyFilter) other).threshold) {
                return false;
            } else if (fromTime != ((TripMonitoringJourneyFilter) other).fromTime) {
                return false;
            } else if (toTime != ((TripMonitoringJourneyFilter) other).toTime) {
                return false;
            } else {
                return selectedWeekdays.equals(((TripMonitoringJourneyFilter) other).selectedWeekdays);
            }
        }

        public LinkedHashMap<Integer, Boolean> getSelectedWeekdays() {
            return selectedWeekdays;
        }

        public void setSelectedWeekdays(LinkedHashMap<Integer, Boolean> selectedWeekdays) {
            this.selectedWeekdays = selectedWeekdays;
        }

        public long getFromTime() {
            return fromTime;
        }

        public void setFromTime(long fromTime) {
            this.fromTime = fromTime;
        }

        public long getToTime() {
            return toTime;
        }

        public void setToTime(long toTime) {
            this.toTime = toTime;
        }

        public int getThreshold() {
            return threshold;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }
    }
}
