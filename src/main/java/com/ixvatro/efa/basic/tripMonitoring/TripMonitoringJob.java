package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Encapsulates the relevant informations of one tripMonitorJob
 *
 */
public class TripMonitoringJob extends Connection implements Serializable, Cloneable {

    /**
     * A job holds its journeys, each with its own filter; push starts active.
     */
    private String id = null;
    private ArrayList<TripMonitoringJourney> journeys = new ArrayList<TripMonitoringJourney>();
    private boolean isPushActive = true;

    public TripMonitoringJob() {
        super();
    }

    /**
     * Stores the given list itself; a null list makes getJourneys and the checks below fail.
     */
    public TripMonitoringJob(String jobId, ArrayList<TripMonitoringJourney> journeys) {
        super();
        this.id = jobId;
        this.journeys = journeys;
    }

    public ArrayList<TripMonitoringJourney> getJourneys() {
        return journeys;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * checks which tripMonitorDisruptions are valid and returns them
     * the selectedWeekdays represent the weekday selection of the job
     * it is tried to change the day of the disruption to check if it is valid for the selected weekendays / time
     *
     * @param notesHashMap hashmap of all in this session already loaded disruptions
     * @return List of all disruptions for the given job which are valid
     */

    public ArrayList<TripMonitoringDisruption> getValidDisruptions(HashMap<String, Note> notesHashMap) {
        // Calendar.DAY_OF_WEEK runs from 1 to 7, so the weekday index wraps from 7 back to 1.
        int minWeedDayInDay = 1;
        int maxDayInWeek = 7;

        ArrayList<TripMonitoringDisruption> validDisruptions = new ArrayList<TripMonitoringDisruption>();
        if (notesHashMap != null) {
            for (TripMonitoringJourney journey : getJourneys()) {
                // A threshold of -1 means the journey is not monitored, so its disruptions are
                // skipped.
                if (journey.getFilter().getThreshold() != -1) {
                    for (TripMonitoringDisruption disruption : journey.getDisruptions()) {
                        if (notesHashMap.containsKey(disruption.getAddInfoId())) {
                            Note note = notesHashMap.get(disruption.getAddInfoId());
                            // Only the time of day from the filter is kept; the date is moved to
                            // today so that the window can be compared with the note's validity
                            // times.
                            Date from = new Date(journey.getFilter().getFromTime());
                            from.setDate(new Date(DateTimeHelper.now()).getDate());
                            from.setMonth(new Date(DateTimeHelper.now()).getMonth());
                            from.setYear(new Date(DateTimeHelper.now()).getYear());
                            Date to = new Date(journey.getFilter().getToTime());
                            to.setDate(new Date(DateTimeHelper.now()).getDate());
                            to.setMonth(new Date(DateTimeHelper.now()).getMonth());
                            to.setYear(new Date(DateTimeHelper.now()).getYear());
                            int currenctDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            // Tries up to seven days from today, shifting the window one day at a
                            // time, until a selected weekday overlaps the note. Example: today is
                            // 6 (Friday) and only 2 (Monday) is selected, so the match comes after
                            // three shifts: 7, 1, 2.
                            for (int i = 0; i < 7; i++) {
                                // check whether the disruption is valid for the job
                                if (!Boolean.FALSE.equals(journey.getFilter().getSelectedWeekdays().get(currenctDay))
                                        && note.getValidFrom() <= to.getTime() && note.getValidUntil() >= from.getTime()
                                        && note.getValidUntil() >= DateTimeHelper.now()) {
                                    // The break stops the same disruption from being added once
                                    // for each matching day.
                                    validDisruptions.add(disruption);
                                    break;
                                } else {
                                    Calendar fc = Calendar.getInstance();
                                    fc.setTime(from);
                                    fc.add(Calendar.DATE, 1);
                                    from = fc.getTime();
                                    Calendar tc = Calendar.getInstance();
                                    tc.setTime(to);
                                    tc.add(Calendar.DATE, 1);
                                    to = tc.getTime();
                                    if (currenctDay == maxDayInWeek) {
                                        currenctDay = minWeedDayInDay;
                                    } else {
                                        currenctDay += 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return validDisruptions;
    }

    /**
     * checks if the tripMonitoringJob has valid tripMonitoringDisruptions or tripMonitoringDelays
     *
     * @param notesHashMap hashmap of all in this session already loaded disruptions
     * @return true, if there are valid tripMonitoringDisruptions
     * OR
     * the current weekday is not deselected AND (tripMonitoringDelays >= threshold OR delay == -9999 OR realTimeStatus == 1)
     */

    public boolean hasValidDisruptionsOrDelays(HashMap<String, Note> notesHashMap) {
        if (getValidDisruptions(notesHashMap).size() == 0) {
            for (TripMonitoringJourney journey : this.getJourneys()) {
                // The journey passes when today is absent from the map or mapped to true. When
                // today is mapped to false, the whole method returns false at once, even if later
                // journeys would match.
                if (!journey.getFilter().getSelectedWeekdays().containsKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) || journey.getFilter().getSelectedWeekdays().get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
                    if (journey.getFilter().getThreshold() != -1) {
                        for (TripMonitoringDelay delay : journey.getDelays()) {
                            // -9999 and a real-time status of 1 count as reportable even when the
                            // delay is below the threshold.
                            if (delay.getDelay() >= journey.getFilter().getThreshold() || delay.getDelay() == -9999 || delay.getRealTimeStatus() == 1) {
                                return true;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public TripMonitoringJob clone() {
        TripMonitoringJob clone = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            clone = (TripMonitoringJob) (in.readObject());
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return clone;
    }

    public boolean isPushActive() {
        return isPushActive;
    }

    public void setPushActive(boolean pushActive) {
        isPushActive = pushActive;
    }
}
