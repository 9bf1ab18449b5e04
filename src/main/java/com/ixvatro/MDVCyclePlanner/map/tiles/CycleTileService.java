/*
 * Bound Android service that owns one lazily created CycleTileManager, which does the tile
 * download and delete jobs for persistent cycle routes, and listens to that manager's events
 * itself. Clients bind through LocalBinder, set the three map configurations before their first
 * enqueue call, and register their own manager listeners. Listeners registered before the manager
 * exists wait in a set and are moved onto it when the first enqueue call creates it. When a
 * download, delete or cancel event arrives and the manager reports no active workers, the service
 * stops itself and informs its ServiceListener.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ServiceListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CycleTileService extends Service implements CycleTileManager.CycleTileManagerListener{
	private static final String LOG_TAG = "CycleTileDownloadService";
	/**
	 * The binder hands back this same service instance, so bound clients call its public methods
	 * directly in the same process.
	 */
	private final IBinder binder = new LocalBinder();
    private PendingIntent contentIntent;
    private CycleTileManager cycleTileManager;
    private static final int NOTIFICATION_ID = 42;
    
    protected MapConfiguration mapConfig;
    protected MapConfiguration hybridMapConfig;
    protected MapConfiguration satMapConfig;
    
	private ServiceListener listener;
	
	/**
	 * Holds listeners added while the manager is still null; as a HashSet it ignores duplicate
	 * registrations, and it is emptied once the manager is created.
	 */
	private Set<CycleTileManager.CycleTileManagerListener> managerListenersWaitingToBeAdded = new HashSet<CycleTileManager.CycleTileManagerListener>();
	
	public class LocalBinder extends Binder {
		public CycleTileService getService() {
			return CycleTileService.this;
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {	
		return binder;
	}

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	};
	
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// START_STICKY asks the system to recreate the service after it is killed; the intent is
    	// not read here.
    	return START_STICKY; 
    }
	
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		// The manager exists only after the first enqueue call, so a service that never received
		// work has nothing to shut down.
		if(cycleTileManager!= null)
			cycleTileManager.shutDown();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Only the service's own registration is dropped on unbind; listeners added by clients
		// stay attached to the manager.
		if(cycleTileManager != null)
			cycleTileManager.removeListener(this);
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDeleteProgress(PersistentCycleRoute trip, long progress,
			long total) {
		MDVLogger.d(LOG_TAG,"onDeleteProgress");
	}

	@Override
	public void onDeleteFinished(PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG,"onDeleteFinished");
		String msg = getString(R.string.map_deletion_finished);
		updateNotificationbar(msg);
		// Another running worker keeps the service alive; it stops only when the count is zero.
		int downloads = cycleTileManager.getActiveWorkers();
		if(downloads == 0){
			stopAndNotifyApp();
		}
	}

	@Override
	public void onDeleteStarted(PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG,"onDeleteStarted");
   		String msg = "Delete started#"; 
		updateNotificationbar(msg);
	}

	@Override
	public void onDownloadStarted(PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG,"onDownloadStarted");
   		String msg = "Download started#";
		updateNotificationbar(msg);
	}

	@Override
	public void onDownloadProgress(PersistentCycleRoute PersistentCycleRoute,
			long progress, long total) {
		MDVLogger.d(LOG_TAG,"onDownloadProgress");

	}

	@Override
	public void onDownloadFinished(PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG,"onDownloadFinished");
		String msg = getString(R.string.map_download_finished);
		updateNotificationbar(msg);
		int downloads = cycleTileManager.getActiveWorkers();
		if(downloads == 0){
			stopAndNotifyApp();
		}
	}

	@Override
	public void onDownloadPaused(PersistentCycleRoute trip) {
	
	}
	
	private void updateNotificationbar(String msg){
	}

	/**
	 * The first call creates the manager with the map configurations held at that moment;
	 * configurations set later are not passed to the existing manager.
	 */
	public void enqueueDownload(PersistentCycleRoute trip, boolean saveNow) {
		if(cycleTileManager == null){
			cycleTileManager = new CycleTileManager(mapConfig,satMapConfig,hybridMapConfig);
			// The service registers itself before any waiting client listeners.
			cycleTileManager.addListener(this);
			cycleTileManager.setContext(getApplicationContext());
			
			// The iterator's remove drains the waiting set while each listener is attached, so
			// none is attached twice.
			for (Iterator<CycleTileManager.CycleTileManagerListener> iter = managerListenersWaitingToBeAdded.iterator(); iter.hasNext(); ) {
				CycleTileManager.CycleTileManagerListener waiting = iter.next();
				cycleTileManager.addListener(waiting);
			    iter.remove();
			}
		}
		cycleTileManager.enqueueDownload(trip, saveNow);
	}
	
	public void enqueueDelete(PersistentCycleRoute trip){
		if(cycleTileManager == null){
			cycleTileManager = new CycleTileManager(mapConfig,satMapConfig,hybridMapConfig);
			cycleTileManager.addListener(this);
			cycleTileManager.setContext(getApplicationContext());
			// Same hand-over as in enqueueDownload, but the set is cleared after the loop instead
			// of during it.
			for (CycleTileManager.CycleTileManagerListener waiting : managerListenersWaitingToBeAdded)
				cycleTileManager.addListener(waiting);
			managerListenersWaitingToBeAdded.clear();
		}
		// Deletes are always enqueued with true as the second argument.
		cycleTileManager.enqueueDelete(trip, true);
	}

	
	@Override
	public void onDownloadError(PersistentCycleRoute trip, int lastErrorCode) {
		
	}
	
	public void addListener(CycleTileManager.CycleTileManagerListener listener) {
		// The manager may not exist yet; such listeners are attached once it is created
		if(cycleTileManager != null)
			cycleTileManager.addListener(listener);
		else
			this.managerListenersWaitingToBeAdded.add(listener);
	}

	/**
	 * Mirrors addListener: removes from the manager once it exists, otherwise from the waiting
	 * set.
	 */
	public void removeListener(CycleTileManager.CycleTileManagerListener listener) {
		if(cycleTileManager != null)
			cycleTileManager.removeListener(listener);
		else
			this.managerListenersWaitingToBeAdded.remove(listener);
	}


	@Override
	public void onDownloadCancelled(PersistentCycleRoute trip) {
		int downloads = cycleTileManager.getActiveWorkers();
		if(downloads == 0){
			stopAndNotifyApp();
		}
		
	}

	/**
	 * Stops the service first, then notifies the listener given to setListener, if any.
	 */
	protected void stopAndNotifyApp() {
		stopSelf();
		if(listener!= null){
			listener.onServiceStopped(this);
		}
	}

	public void setMapConfig(MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;
	}

	public void setSatMapConfig(MapConfiguration mapConfig) {
		this.satMapConfig = mapConfig;
	}

	public void setHybridMapConfig(MapConfiguration hybridMapConfig) {
		this.hybridMapConfig = hybridMapConfig;
	}
	
	public void setListener(ServiceListener listener) {
		this.listener = listener;
	}



}
