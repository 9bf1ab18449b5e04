/*
 * Holds one delay report of a monitored journey: the stop, trip key, line, a time value, and the
 * delay figure with its real-time status.
 */
package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;

/**
 * Encapsulates the relevant tripMonitor informations of one delay for one journey
 *
 */
public class TripMonitoringDelay implements Serializable {
    private Odv stop;
    private String tripKey;
    /**
     * Defaults to -1. TripMonitoringJob.hasValidDisruptionsOrDelays reports a delay when this is
     * at least the journey threshold or equals -9999, e.g. 7 against a threshold of 5.
     */
    private int delay = -1;
    private long dateTime;
    /**
     * A value of 1 alone is enough for hasValidDisruptionsOrDelays to report the job, whatever the
     * delay is.
     */
    private int realTimeStatus = -1;
    private Line line;

    public Odv getStop() {
        return stop;
    }

    public void setStop(Odv stop) {
        this.stop = stop;
    }

    public String getTripKey() {
        return tripKey;
    }

    public void setTripKey(String tripKey) {
        this.tripKey = tripKey;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getRealTimeStatus() {
        return realTimeStatus;
    }

    public void setRealTimeStatus(int realTimeStatus) {
        this.realTimeStatus = realTimeStatus;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }
}
