package com.ixvatro.MDVCyclePlanner.speedometer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * service, which constantly fetches the new location and saves every Location in a track for later use.
 */
public class SpeedometerService extends Service implements GlobalDataManager.CurrentOdvListener{
	private Location currentLocation; 
	private GPXTrackSegment currentTrack;
	private ArrayList<Integer> speedsForAverage = new ArrayList<Integer>();
	private int maxSpeed = 0;
	private int coveredDistance = 0;
	private double elevationUp = 0;
	private double elevationDown = 0;
	/**
	 * -1 means "no altitude yet", so a real altitude of exactly -1 m counts as unset.
	 */
	private double lastAltitude = -1;
	private long lastReset;
	
	public static String SEND_LAST_RESET = "SEND_LAST_RESET";
	public static String RESET = "RESET";
	
	private IBinder binder = new LocalBinder();
	
	public SpeedometerService() {
		lastReset = DateTimeHelper.now();
		currentTrack = new GPXTrackSegment(); 
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		IntentFilter filter = new IntentFilter(SEND_LAST_RESET);
		filter.addAction(RESET);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serviceReceiver, filter);
		}
		
		// Location listening and the receiver start at bind and stop at unbind. A second bind
		// registers serviceReceiver again.
		GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// if service is unbinded, no more locationlistener is needed
		GlobalDataManager.getInstance().removeLocationListener(this);
		unregisterReceiver(serviceReceiver);
		return super.onUnbind(intent);
	}
	
	/**
	 * Binder for communiction between service and caller
	 */
	public class LocalBinder extends Binder {
		public SpeedometerService getService() {
			return SpeedometerService.this;
		}
	}
	
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//when an activity send the broadcast the last reset will be send back to him
        	if(intent.getAction().equals(SEND_LAST_RESET)){
        		sendLastReset();
        	}
        	//when an activity send the broadcast to reset the speedOMeter then the speedOMeter will be reset
        	else if(intent.getAction().equals(RESET)){
        		reset();
        	}
        }
    };
	
	@Override
	public void onNewCurrentOdv(Odv current) {
		currentLocation = GlobalDataManager.getInstance().getCurrentLocation();
		
		// Fixes slower than 0.28 m/s (about 1 km/h) or with accuracy of 600 m or worse are
		// dropped. They are not added to the track or to any statistic.
		if(currentLocation == null || currentLocation.getSpeed() < 0.28 || currentLocation.getAccuracy() >= 600){
			// the location has a big inaccurence or null, so there will be no more estimatings and it will wait for the next location
			return;
		}
		
		currentTrack.addTrackPoint(new GPXWaypoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
		Bundle bundle = new Bundle();
		bundle.putSerializable("CURRENT_GPX_TRACK_SEGMENT", currentTrack);
		Intent i = new Intent();
	    i.setAction(SpeedometerOverlay.ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED);
	    i.setPackage(getPackageName());
	    i.putExtras(bundle);
	    sendBroadcast(i);
		
		estimateAverageSpeed();
		estimateCoveredDistance();
		estimateElevationUpDownMeters();
		estimateMaxSpeed();
	}
	
	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {}
	
	/**
	 * estimate the average speed from the collected speeds and broadcast it
	 */
	private void estimateAverageSpeed(){
		// m/s times 3.6 gives km/h, truncated. For example, 5.5 m/s gives 19 km/h.
		int currSpeed = (int) (currentLocation.getSpeed() * 3.6);
		int averageSpeed = 0;
		// zero speeds are not collected
		if(currSpeed != 0.0){
			speedsForAverage.add(currSpeed);
		}
		
		if(speedsForAverage.size() >= 1){
			int speedSum = 0; 
			for (int speed : speedsForAverage) {
				speedSum += speed;
			}
			// a zero sum keeps the average at 0
			if(speedSum != 0){
				// Integer division. For speeds 19, 20 and 22, the average is 61 / 3 = 20.
				averageSpeed = speedSum / (speedsForAverage.size());
			}
			
			// after 1000 entries in the list, the list will be cleared and the last result will be set as the new first entry
			if(speedsForAverage.size() == 1000){
				speedsForAverage.clear();
				speedsForAverage.add(averageSpeed);
			}
			
			Intent i = new Intent();
		    i.setAction("ACTION_NEW_AVERAGE_SPEED_CALCULATED");
		    i.setPackage(getPackageName());
		    i.putExtra("SPEEDOMETER_AVERAGE_SPEED", averageSpeed);
		    sendBroadcast(i);
		}
	}
	
	/**
	 * estimate maxSpeed with currSpeed.
	 * 
	 */
	private void estimateMaxSpeed(){
		int currSpeed = (int) (currentLocation.getSpeed() * 3.6);
		if(currSpeed > maxSpeed){
			maxSpeed = currSpeed;
		}
		
		Intent i = new Intent();
	    i.setAction("ACTION_NEW_MAX_SPEED_CALCULATED");
	    i.setPackage(getPackageName());
	    i.putExtra("SPEEDOMETER_MAX_SPEED", maxSpeed);
	    sendBroadcast(i);
	}
	
	/**
	 * estimate CoveredDistance with the coveredDistance in meters. Starts at 0.
	 * 
	 */
	private void estimateCoveredDistance(){
		// Recomputed over the whole track on each fix, so the cost grows with the track length.
		coveredDistance = (int) currentTrack.toRoute(AppConfig.getInstance().Map_Name).estimateLength(); 
		
		Intent i = new Intent();
	    i.setAction("ACTION_NEW_COVERED_DISTANCE_CALCULATED");
	    i.setPackage(getPackageName());
	    i.putExtra("SPEEDOMETER_COVERED_DISTANCE", coveredDistance);
	    sendBroadcast(i);
	}

	/**
	 * estimate elevationUpMeters and elevationDownMeters with currAltidude.
	 * 
	 */
	private void estimateElevationUpDownMeters(){
		double currentAltitude = currentLocation.getAltitude();
		
		// While no altitude is set, 0 is taken as "no altitude" and skipped. Ground truly at 0 m
		// is therefore ignored until another value arrives.
		if(lastAltitude == -1 && currentAltitude == 0){
			return;
		}
		else if(lastAltitude == -1){
			lastAltitude = currentAltitude;
		}
		else{
			if(currentAltitude > lastAltitude){
				elevationUp = elevationUp + (currentAltitude - lastAltitude);
				
				Intent i = new Intent();
			    i.setAction("ACTION_NEW_ELEVATION_UP_METERS_CALCULATED");
			    i.setPackage(getPackageName());
			    i.putExtra("SPEEDOMETER_ELEVATION_UP", (int) elevationUp);
			    sendBroadcast(i);
			}
			else if(currentAltitude < lastAltitude){
				elevationDown = elevationDown + (lastAltitude - currentAltitude);
				
				Intent i = new Intent();
			    i.setAction("ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED");
			    i.setPackage(getPackageName());
			    i.putExtra("SPEEDOMETER_ELEVATION_DOWN", (int) elevationDown);
			    sendBroadcast(i);
			}
			
			lastAltitude = currentAltitude;
		}	
	}
	
	/**
	 * reset all the data of the trackService.
	 */
	public void reset(){
		coveredDistance = 0;
		currentTrack = new GPXTrackSegment(); 
		maxSpeed = 0;
		lastAltitude = -1;
		elevationDown = 0;
		elevationUp = 0;
		speedsForAverage.clear();
		
		lastReset = DateTimeHelper.now();
		sendLastReset();
	}
	
	/**
	 * send the last reset to the overlay for displaying.
	 */
	private void sendLastReset(){
		Intent i = new Intent();
	    i.setAction("ACTION_LAST_SERVICE_RESET_CHANGED");
	    i.setPackage(getPackageName());
	    i.putExtra("LAST_RESET", lastReset);
	    sendBroadcast(i);
	}
}
