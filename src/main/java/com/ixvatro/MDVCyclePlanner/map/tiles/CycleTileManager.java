/*
 * Keeps map tiles for saved cycle routes on device storage. For each route it works out the tile
 * keys along the route's points at the persistent zoom levels. Tiles already in the standard,
 * satellite and hybrid caches are linked to the route, the rest are downloaded, and later the
 * route's tiles are removed again. enqueueDownload and enqueueDelete build a DownloadRunnable or
 * DeleteRunnable, record a state entry in a static map and submit the task to one lazily built
 * single-thread pool; enqueuing one kind of task for a route cancels the other kind. A download
 * requests the first key of each layer, each response callback stores that tile, requests the next
 * key and counts progress, and the worker thread waits on a lock until the count reaches the total
 * or the task is cancelled. The manager's on... methods pass progress, completion, errors and
 * cancellation to registered listeners and drop finished routes from the state maps.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import android.content.Context;
import android.os.SystemClock;

import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.efa.basic.RoutePoint;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CycleTileManager
{
    protected static final String LOG_TAG = "CycleTileDownloader";


    /**
     * Static, so every manager instance sees the same per-route download entries. An entry lives
     * from enqueueDownload until the route finishes, is cancelled or its submit is rejected; an
     * entry still present when the route is enqueued again makes the new runnable a resuming one.
     */
    static Map<PersistentCycleRoute, DownloadState> currentState = Collections.synchronizedMap(new HashMap<PersistentCycleRoute, DownloadState>());
    /**
     * Same bookkeeping for deletions, filled by enqueueDelete and cleared by onDeleteFinished,
     * cancelDelete or a rejected submit.
     */
    static Map<PersistentCycleRoute, DownloadState> currentDeletionState = Collections.synchronizedMap(new HashMap<PersistentCycleRoute, DownloadState>());


    Context context;
    /**
     * Copy-on-write, so the notify loops can iterate from worker and callback threads while a
     * listener is added or removed, without a lock.
     */
    private List<CycleTileManager.CycleTileManagerListener> listeners = new CopyOnWriteArrayList<CycleTileManagerListener>();
    /**
     * One core and one maximum thread. Each runnable blocks its thread until its route is done, so
     * queued routes are processed one after another.
     */
    int corePoolSize = 1;
    int maximumPoolSize = 1;
    long keepAliveTime = 10L;
    /**
     * Built on the first enqueueDownload or enqueueDelete. runDownloadTask and runDeleteTask
     * submit to it directly, so they need one of those calls to have happened first.
     */
    ThreadPoolExecutor threadPool = null;
    /**
     * Future returned by submit for each route's download, used by removeEnqueuedDownload to
     * cancel it; a ConcurrentHashMap because it is read outside the runnables lock.
     */
    Map<PersistentCycleRoute, Future<Runnable>> futures = new ConcurrentHashMap<PersistentCycleRoute, Future<Runnable>>();;
    /**
     * Plain HashMap, so each access shown here is made inside synchronized (runnables).
     */
    Map<PersistentCycleRoute, DownloadRunnable> runnables = new HashMap<PersistentCycleRoute, CycleTileManager.DownloadRunnable>();
    Map<PersistentCycleRoute, Future<Runnable>> deleteFutures = new ConcurrentHashMap<PersistentCycleRoute, Future<Runnable>>();;
    Map<PersistentCycleRoute, DeleteRunnable> deleteRunnables = new HashMap<PersistentCycleRoute, CycleTileManager.DeleteRunnable>();
    /**
     * Shared by the pool and by the remove methods, which take a cancelled task's future out of it
     * directly so it stops occupying a queue slot.
     */
    final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(8);

    /**
     * Tile grids used to turn route points into tile keys. The satellite and hybrid configs may be
     * null, and both runnables then leave that layer out.
     */
    private MapConfiguration mapConfig,satMapConfig,hybridMapConfig;
    /**
     * Each formatter takes its base URL and extension from AppConfig and is handed to the matching
     * layer's TileDownloader.
     */
    private ITiletStorageFormatter mapTilesFormatter,satTilesFormatter,hybridTilesFormatter;
    /**
     * Each cache is addressed by route id and tile key: downloads call writeFile or
     * increaseLinkCount with the route id, deletes call removeFile with it.
     */
    private LinkedMapTilesCache mapTilesCache;
    private LinkedSatMapTilesCache satTilesCache;
    private LinkedHybridMapTilesCache hybridTilesCache;


    /**
     * Each cache is looked up by class in ExternalStorageManager first. A new one is created under
     * its name and registered only when none exists, so managers built later get the same cache
     * instance per layer.
     */
    public CycleTileManager(MapConfiguration mapConfig,MapConfiguration satMapConfig,MapConfiguration hybridMapConfig)
    {
        this.mapConfig = mapConfig;
        this.satMapConfig = satMapConfig;
        this.hybridMapConfig = hybridMapConfig;

        // Standard - Tiles
        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String extension = AppConfig.getInstance().Map_Layer1_Extension;
        mapTilesFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

        // Satellite - Tiles
        baseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
        extension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
        satTilesFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

        // Hybrid - Tiles
        baseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
        extension = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
        hybridTilesFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);


        // Standard - Cache
        mapTilesCache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
        if (mapTilesCache == null)
        {
            mapTilesCache = (LinkedMapTilesCache) ExternalStorageManager.createCache("map",true);
            ExternalStorageManager.getInstance().registerCache(mapTilesCache);
        }

        // Satellite - Cache
        satTilesCache = (LinkedSatMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
        if (satTilesCache == null)
        {
            satTilesCache = (LinkedSatMapTilesCache) ExternalStorageManager.createCache("sat",true);
            ExternalStorageManager.getInstance().registerCache(satTilesCache);
        }

        // Hybrid - Cache
        hybridTilesCache = (LinkedHybridMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
        if (hybridTilesCache == null)
        {
            hybridTilesCache = (LinkedHybridMapTilesCache) ExternalStorageManager.createCache("hyb",true);
            ExternalStorageManager.getInstance().registerCache(hybridTilesCache);
        }
    }

    /**
     * Callbacks come from whichever thread triggers them: the pool worker, a tile request
     * callback, or the caller of an enqueue or cancel method.
     */
    public static interface CycleTileManagerListener
    {
        void onDownloadStarted(PersistentCycleRoute route);

        void onDownloadProgress(PersistentCycleRoute route, long progress, long total);

        void onDownloadFinished(PersistentCycleRoute route);

        /**
         * errorCode is the failed tile request's return code, or 9999 when a waiting download
         * worker is interrupted.
         */
        void onDownloadError(PersistentCycleRoute route, int errorCode);

        void onDownloadCancelled(PersistentCycleRoute route);

        /**
         * Sent right after onDownloadError, once the route's task has been cancelled while its
         * state entry is kept.
         */
        void onDownloadPaused(PersistentCycleRoute route);

        void onDeleteStarted(PersistentCycleRoute route);

        void onDeleteProgress(PersistentCycleRoute route, long progress, long total);

        void onDeleteFinished(PersistentCycleRoute route);
    }

    /**
     * The already registered classes are only logged. The list accepts the same listener twice,
     * and it is then notified twice.
     */
    public void addListener(CycleTileManagerListener listener)
    {
        MDVLogger.v(LOG_TAG,"Adding listener " + listener.getClass());
        for (CycleTileManagerListener l:listeners)
            MDVLogger.v(LOG_TAG,"Existing listeners: " + l.getClass());
        listeners.add(listener);
    }

    public void removeListener(CycleTileManagerListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Registers and submits under the deleteRunnables lock. On a rejected submit the route's
     * runnable and deletion state are dropped, so a later enqueueDelete starts the route fresh; no
     * listener is told.
     */
    public void runDeleteTask(DeleteRunnable task, PersistentCycleRoute trip)
    {
        synchronized (deleteRunnables)
        {
            try
            {
                deleteRunnables.put(trip, task);
                Future future = threadPool.submit(task);
                deleteFutures.put(trip, future);
            }
            catch (RejectedExecutionException e)
            {
                MDVLogger.e(LOG_TAG,"Can't add a new trip delete", e);
                e.printStackTrace();
                deleteRunnables.remove(trip);
                currentDeletionState.remove(trip);
            }
        }
    }

    /**
     * Called from enqueueDownload once the pool exists. A rejected route loses its state entry and
     * is reported to listeners through onDownloadCancelled.
     */
    public void runDownloadTask(DownloadRunnable task, PersistentCycleRoute trip)
    {
        synchronized (runnables)
        {
            try
            {
                // The runnable is registered before submit so it can be found for cancelling. If
                // submit is rejected, it is removed again along with its state entry.
                runnables.put(trip, task);
                // submit wraps the task in a FutureTask, and that same object is what waits in
                // workQueue. This is why removeEnqueuedDownload can pass the future to
                // workQueue.remove.
                Future future = threadPool.submit(task);
                futures.put(trip, future);
            }
            catch (RejectedExecutionException e)
            {
                MDVLogger.e(LOG_TAG,"Can't add a new cycle path download", e);
                e.printStackTrace();
                runnables.remove(trip);
                currentState.remove(trip);
                onDownloadCancelled(trip);
            }
        }
    }
    public void setContext(Context context)
    {
        this.context = context;
    }

    public void shutDown()
    {
    }


    /**
     * Cancels in three steps. cancel(true) keeps a queued task from starting and interrupts one
     * waiting in run; setCancelled stops the key loop and wakes the wait; removing the future from
     * workQueue frees its slot at once. A missing runnable is only logged together with the route
     * ids still registered.
     */
    protected void removeEnqueuedDeletion(PersistentCycleRoute trip)
    {
        SystemClock.elapsedRealtime();
        Future<Runnable> future = deleteFutures.get(trip);
        if (future != null)
        {
            future.cancel(true);
            deleteFutures.remove(trip);
        }

        synchronized (deleteRunnables)
        {
            MDVLogger.d(LOG_TAG, "removing from queue: deleteRunnables size: " + deleteRunnables.size());
            DeleteRunnable runnable = deleteRunnables.get(trip);
            if (runnable != null)
            {
                runnable.setCancelled(true);
                deleteRunnables.remove(trip);
            } else
            {
                MDVLogger.e(LOG_TAG, "Warning no runnable for trip " + trip.getId());
                for (Map.Entry<PersistentCycleRoute, DeleteRunnable> entry : deleteRunnables.entrySet())
                {
                    MDVLogger.d(LOG_TAG, "in runnables trip id " + entry.getKey().getId());
                }
            }
            // ArrayBlockingQueue.remove returns false for null, so a route without a future leaves
            // the queue unchanged.
            workQueue.remove(future);
        }
    }
    /**
     * Same three steps as removeEnqueuedDeletion. In addition, clearPendingDownloads empties the
     * remaining key sets, so a response still in flight finds no next key to request.
     */
    protected void removeEnqueuedDownload(PersistentCycleRoute trip)
    {
        SystemClock.elapsedRealtime();
        Future<Runnable> future = futures.get(trip);
        if (future != null)
        {
            future.cancel(true);
            futures.remove(trip);
        }

        synchronized (runnables)
        {
            MDVLogger.d(LOG_TAG, "removing from queue: runnables size: " + runnables.size());
            DownloadRunnable runnable = runnables.get(trip);
            if (runnable != null)
            {
                runnable.setCancelled(true);
                runnable.clearPendingDownloads();
                runnables.remove(trip);
            } else
            {
                MDVLogger.e(LOG_TAG, "Warning no runnable for trip " + trip.getId());
                for (Map.Entry<PersistentCycleRoute, DownloadRunnable> entry : runnables.entrySet())
                {
                    MDVLogger.d(LOG_TAG, "in runnables trip id " + entry.getKey().getId());
                }
            }
            workQueue.remove(future);
        }
    }

    /**
     * The state entry goes last. After this the route no longer counts in pendingWorkers, and the
     * next enqueueDelete starts it as a fresh, non-resuming delete.
     */
    public void cancelDelete(PersistentCycleRoute trip)
    {
        MDVLogger.d(LOG_TAG,"Cancel deletion : " + trip.getId() );
        removeEnqueuedDeletion(trip);
        currentDeletionState.remove(trip);
    }
    /**
     * Unlike onDownloadError, this drops the state entry and sends no listener callback. The next
     * enqueueDownload therefore builds a non-resuming runnable.
     */
    public void cancelDownload(PersistentCycleRoute trip)
    {
        MDVLogger.d(LOG_TAG,"Cancel download : " + trip.getId() );
        removeEnqueuedDownload(trip);
        currentState.remove(trip);
    }

    /**
     * Runs on the caller's thread and reports only through the listener. After each zoom level it
     * reports the running sum, in whole MB, of tile count times that zoom level's per-tile size
     * times the layer count. Example: 120 tiles at zoom 4 with satellite but no hybrid add 120 *
     * 30084 * 2 = 7,220,160, reported as 7.
     */
    public static void estimateSizeInMB(IGenericProgressListener listener, PersistentCycleRoute trip, MapConfiguration mapConfig)
    {
        // Indexed by zoom level, so every configured persistent zoom level must lie between 0 and
        // 9. The sums are divided by 1,000,000 to give MB.
        long[] sizes = new long[] {8072,7153,21361,28140,30084,31685,34230,27536,20046,20046};
        long result = 0;
        int[] zoomlevelsToDownload = getPersistentZoomLevels();
        // Layer count: 1 for the standard map, plus one each when the route supports satellite and
        // hybrid tiles.
        long factor = 1;
        if (trip.isSatelliteTilesSupport())
            factor++;
        if (trip.isHybridTilesSupport())
            factor++;

        List<RoutePoint> route = trip.getRoutePoints();
        for (int i = 0; i < zoomlevelsToDownload.length; i++)
        {
            {
                Set<String> tilesSet = TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]);
                // sizes is long[], so the product is computed in long even though the set size is
                // an int.
                result += tilesSet.size() * sizes[zoomlevelsToDownload[i]] * factor;

                long resultInMB = result / 1000000;
                if (listener != null)
                    listener.onProgress(resultInMB,0);
            }
        }
        if (listener != null)
            listener.onFinished(true,null);
    }

    /**
     * Synchronized on the manager, as enqueueDownload is, so two calls cannot interleave while
     * building the pool or choosing between a fresh and a resuming runnable. An existing deletion
     * entry makes the runnable resuming; otherwise a new DownloadState with state 2 is stored.
     */
    public synchronized void enqueueDelete(PersistentCycleRoute trip, final boolean startImmediatelly)
    {
        MDVLogger.d(LOG_TAG, "Enqueuing delete: " + trip.getId());

        // The pool is created lazily with one thread and an 8-slot queue. A ninth waiting task
        // makes submit throw RejectedExecutionException, on which runDownloadTask and runDeleteTask
        // drop the route's runnable and state entry again.
        if (threadPool == null)
        {
            MDVLogger.d(LOG_TAG,"create new thread pool");
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
        }
        DeleteRunnable dr = null;
        if (currentDeletionState.containsKey(trip)) // was paused before
        {
            dr = new DeleteRunnable(trip,this,true);
        }
        else
        {
            dr = new DeleteRunnable(trip,this,false);
            DownloadState ds = new DownloadState();
            ds.setState(2);
            currentDeletionState.put(trip,ds);
        }
        // Cancelled before submitting. With a single worker thread, a download left in place would
        // hold the thread, and the delete would wait behind it.
        if (currentState.containsKey(trip))
            cancelDownload(trip);
        runDeleteTask(dr,trip);
    }

    /**
     * Mirrors enqueueDelete. A route still in currentState, for example after onDownloadError kept
     * its entry, gets a resuming runnable that reports only progress beyond the stored value; any
     * other route gets a fresh entry.
     */
    public synchronized void enqueueDownload(PersistentCycleRoute trip, final boolean startImmediatelly)
    {
        MDVLogger.d(LOG_TAG, "Enqueuing download: " + trip.getId());

        if (threadPool == null)
        {
            MDVLogger.d(LOG_TAG,"create new thread pool");
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
        }
        DownloadRunnable wr = null;
        if (currentState.containsKey(trip)) // was paused before
        {
            wr = new DownloadRunnable(trip,this,true);
        }
        else
        {
            wr = new DownloadRunnable(trip,this,false);
            DownloadState ds = new DownloadState();
            ds.setState(2);
            currentState.put(trip,ds);
        }
        // A pending deletion of this route is cancelled so it does not run after the download.
        if (currentDeletionState.containsKey(trip))
            cancelDelete(trip);
        runDownloadTask(wr,trip);
    }
    public synchronized void pauseDownload(PersistentCycleRoute trip, IGenericProgressListener listener)
    {
    }

    /**
     * Reached when progress reaches total, from checkProgress, updateProgress or run. The state
     * entry is dropped before listeners are notified, so pendingWorkers already excludes the route
     * inside their callbacks.
     */
    protected void onDownloadFinished(PersistentCycleRoute trip)
    {
        MDVLogger.d(LOG_TAG, "onDownloadFinished: " + trip.toString());
        currentState.remove(trip);
        for (CycleTileManagerListener listener : listeners)
        {
            listener.onDownloadFinished(trip);
        }
    }

    /**
     * The listener class names are collected only for the debug line after the loop.
     */
    public void onDeleteProgress(PersistentCycleRoute trip, long progress, long total)
    {
        StringBuffer sb = new StringBuffer();
        MDVLogger.v(LOG_TAG, "number of listeners: " + listeners.size());
        for (CycleTileManagerListener listener : listeners)
        {
            sb.append(listener.getClass().toString()).append("  ");
            MDVLogger.v(LOG_TAG, "informing listener: " + listener.getClass());
            listener.onDeleteProgress(trip,progress,total);
        }
        MDVLogger.d(LOG_TAG, "onDeleteProgress progress,total, listeners: " + progress + " " + total + " " + sb.toString());
    }

    /**
     * Drops the deletion entry before notifying, as onDownloadFinished does for downloads.
     */
    public void onDeleteFinished(PersistentCycleRoute trip)
    {
        MDVLogger.d(LOG_TAG,"onDeleteFinished: " + trip.toString());
        currentDeletionState.remove(trip);
        for (CycleTileManagerListener listener:listeners)
        {
            listener.onDeleteFinished(trip);
        }
    }

    public void onDownloadProgress(PersistentCycleRoute trip, long progress, long total)
    {
        StringBuffer sb = new StringBuffer();
        MDVLogger.v(LOG_TAG, "number of listeners: " + listeners.size());
        for (CycleTileManagerListener listener:listeners)
        {
            sb.append(listener.getClass().toString()).append("  ");
            MDVLogger.v(LOG_TAG, "informing listener: " + listener.getClass());
            listener.onDownloadProgress(trip,progress,total);
        }
        MDVLogger.d(LOG_TAG, "onDownloadProgress progress,total, listeners: " + progress + " " + total + " " + sb.toString());
    }
    /**
     * Notifies listeners of the error, cancels the route's task, then reports it as paused.
     * currentState keeps its entry here, so the next enqueueDownload for this route builds a
     * resuming runnable.
     */
    public void onDownloadError(PersistentCycleRoute trip, int errorCode)
    {
        MDVLogger.d(LOG_TAG,"onDownloadError: errorCode: " + errorCode + " " + trip.toString());
        for (CycleTileManagerListener listener:listeners)
        {
            listener.onDownloadError(trip,errorCode);
        }
        // cancel(true) interrupts the worker if it is waiting in run. Its catch block then calls
        // this method again with code 9999, and by then the future and runnable are already gone.
        removeEnqueuedDownload(trip);
        for (CycleTileManagerListener listener:listeners)
        {
            listener.onDownloadPaused(trip);
        }
    }
    public void onDownloadStarted(PersistentCycleRoute trip)
    {
        MDVLogger.d(LOG_TAG,"onDownloadStarted: " + trip.toString());
        for (CycleTileManagerListener listener:listeners)
        {
            listener.onDownloadStarted(trip);
        }
    }
    public void onDownloadCancelled(PersistentCycleRoute trip)
    {
        for (CycleTileManagerListener listener:listeners)
        {
            listener.onDownloadCancelled(trip);
        }
    }

    /**
     * Counts download and deletion entries whose state is not 0. The enqueue methods store 2 and
     * run sets 1.
     */
    public int getActiveWorkers()
    {
        int result = 0;
        for (DownloadState ds : currentState.values())
            if (ds.getState() != 0)
                result ++;
        for (DownloadState ds : currentDeletionState.values())
            if (ds.getState() != 0)
                result ++;
        return result;
    }
    /**
     * Counts every entry in both static maps whatever its state, including routes kept after an
     * error; being static, it needs no manager instance.
     */
    public static int pendingWorkers()
    {
        return currentState.size() + currentDeletionState.size();
    }
    /**
     * Falls back to zoom levels 0 through 7 when AppConfig sets none. The AppConfig array itself
     * is returned, not a copy.
     */
    protected static int[] getPersistentZoomLevels()
    {
        int[] persistentZoomLevels = AppConfig.getInstance().CyclePath_PersistentZoomLevels;
        if (persistentZoomLevels == null)
        {
            persistentZoomLevels = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        return persistentZoomLevels;
    }

    /**
     * Removes a route's tiles from the three caches on the pool thread, counting each key as one
     * step of progress. All removals run synchronously inside run, with one updateProgress per
     * key.
     */
    class DeleteRunnable implements Runnable
    {
        private Set<String> mapTilesToDelete;
        private Set<String> satTilesToDelete;
        private Set<String> hybridTilesToDelete;
        private PersistentCycleRoute trip;
        private CycleTileManager listener;
        AtomicLong total = new AtomicLong(); //thread save from java.util.concurrent.atomic
        AtomicLong progress = new AtomicLong(); //thread save from java.util.concurrent.atomic
        AtomicInteger requestedMapTiles = new AtomicInteger(); //thread save from java.util.concurrent.atomic
        /**
         * Monitor that run waits on and that updateProgress or setCancelled notifies.
         */
        Object lock = new Object();
        private boolean resuming;
        private boolean isCancelled;


        /**
         * downloader is the owning manager, which receives the progress and finish calls. resuming
         * limits progress callbacks to counts beyond the route's stored progress.
         */
        public DeleteRunnable(PersistentCycleRoute trip, CycleTileManager downloader, boolean resuming)
        {
            this.trip = trip;
            listener = downloader;
            this.resuming = resuming;
        }

        /**
         * Collects each layer's keys over all persistent zoom levels into one sorted set, so a key
         * shared by two zoom levels counts once. All set sizes are added to total before anything
         * is removed, then removal goes layer by layer. A layer is left out when the route doesn't
         * support it or its config is null.
         */
        public void deleteMapTiles()
        {
            MDVLogger.d(LOG_TAG,"Deleting map tiles...");

            List<RoutePoint> route = trip.getRoutePoints();
            int[] zoomlevelsToDownload = getPersistentZoomLevels();
            {
                Set<String>[] data = new TreeSet[3];

                Set<String> tiles = new TreeSet<String>();
                for (int i = 0; i < zoomlevelsToDownload.length; i++)
                {
                    tiles.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
                }
                total.addAndGet(tiles.size());
                data[0] = tiles;

                if (trip.isSatelliteTilesSupport() && (satMapConfig!=null))
                {
                    Set<String> sat_tiles = new TreeSet<String>();
                    for (int i = 0; i < zoomlevelsToDownload.length; i++)
                    {
                        sat_tiles.addAll(TileDownloader.tilesForRoute(route, satMapConfig, zoomlevelsToDownload[i]));
                    }
                    total.addAndGet(sat_tiles.size());
                    data[1] = sat_tiles;
                }

                if (trip.isHybridTilesSupport() && (hybridMapConfig!=null))
                {
                    Set<String> hyb_tiles = new TreeSet<String>();
                    for (int i = 0; i < zoomlevelsToDownload.length; i++)
                    {
                        hyb_tiles.addAll(TileDownloader.tilesForRoute(route, hybridMapConfig, zoomlevelsToDownload[i]));
                    }
                    total.addAndGet(hyb_tiles.size());
                    data[2] = hyb_tiles;
                }


                // data[1] or data[2] stay null when their config is missing, and the null checks
                // below skip those layers.
                mapTilesToDelete = data[0];
                if (!((mapTilesToDelete == null) || (mapTilesToDelete.isEmpty())))
                    deleteLinkedTiles(mapTilesToDelete, mapTilesCache);

                if (trip.isSatelliteTilesSupport())
                {
                    satTilesToDelete = data[1];
                    if (!((satTilesToDelete == null) || (satTilesToDelete.isEmpty())))
                        deleteLinkedTiles(satTilesToDelete, satTilesCache);
                }

                if (trip.isHybridTilesSupport())
                {
                    hybridTilesToDelete = data[2];
                    if (!((hybridTilesToDelete == null) || (hybridTilesToDelete.isEmpty())))
                        deleteLinkedTiles(hybridTilesToDelete, hybridTilesCache);
                }

                // Only the array's references are dropped; the sets stay reachable through the
                // ...ToDelete fields.
                for (int i = 0; i < data.length; i++)
                    data[i] = null;
            }
            MDVLogger.v(LOG_TAG,"Deleting map tiles done.");
        }
        /**
         * Calls removeFile with the route id for each key, checking the cancel flag before every
         * key. A failed removal is only logged and still counts as progress, so the delete can
         * still reach its total and finish.
         */
        protected void deleteLinkedTiles(Set<String> tiles, LinkedCache cache)
        {
            MDVLogger.d(LOG_TAG,"deleteLinkedTiles...");
            for (String key: tiles)
            {
                if (isCancelled)
                    return;
                MDVLogger.v(LOG_TAG,"cache: " + "\t" + cache.getClass().toString() + " in-Cache: " + cache.inCache(key));
                try
                {
                    cache.removeFile(trip.getId(),key);
                } catch (IOException e)
                {
                    MDVLogger.w(LOG_TAG,"Error during tile deletion!");
                }
                updateProgress();
            }
            MDVLogger.d(LOG_TAG,"deleteLinkedTiles done");
        }
        /**
         * Setting the flag and notifying under the lock wakes a waiting run. deleteLinkedTiles
         * sees the flag before its next key.
         */
        public void setCancelled(boolean cancelled)
        {
            MDVLogger.d(LOG_TAG,"setCancelled " + cancelled);
            isCancelled = cancelled;
            if (isCancelled)
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        }

        /**
         * Increments progress and finishes the route once progress reaches total. Below total, a
         * resuming delete reports only counts above the stored progress. A missing state entry,
         * e.g. after cancelDelete, raises a NullPointerException that is caught and logged.
         */
        public void updateProgress()
        {
            MDVLogger.v(LOG_TAG, "Updating delete progress: " + progress.get() + " total: " + total.get() + " resuming: " + resuming);
            progress.getAndIncrement();
            if (progress.get() >= total.get())
            {
                listener.onDeleteFinished(trip);
                // end thread
                synchronized (lock)
                {
                    lock.notify();
                }
            } else
            {
                if (resuming)
                {
                    try
                    {
                        if (progress.get() > currentDeletionState.get(trip).getProgress())
                        {
                            listener.onDeleteProgress(trip, progress.get(), total.get());
                        }
                    }
                    catch(NullPointerException e)
                    {
                        MDVLogger.e(LOG_TAG, "ERROR: currentDeletionState doesn't have trip to resume: " + trip.getId());
                    }
                }
                else
                    listener.onDeleteProgress(trip,progress.get(),total.get());
            }
            MDVLogger.v(LOG_TAG, "Updating delete progress done");
        }

        /**
         * Marks the route's deletion state 1, removes all tiles, and finishes at once if the route
         * had no keys at all.
         */
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            currentDeletionState.get(trip).setState(1);
            deleteMapTiles();
            // With no keys, updateProgress never runs, so finishing is triggered here instead.
            if (total.get() == 0)
                onDeleteFinished(trip);
            try
            {
                // The thread waits here until the final updateProgress or setCancelled notifies
                // the lock (unless that came already, on this thread); until then it holds the
                // only pool thread.
                synchronized (lock)
                {
                    if (progress.get() < total.get() && !isCancelled)
                        lock.wait();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            MDVLogger.d(LOG_TAG,"***************************************************************************************** shouldn't be here");
            MDVLogger.d(LOG_TAG, "Executing done: " + trip.getId());
        }
    }


    /**
     * Fetches a route's tiles. Cached tiles are linked to the route, and missing ones are
     * requested one at a time per layer. Each response callback writes the tile, requests that
     * layer's next key and counts progress, while the worker thread only sets this up and then
     * waits in run.
     */
    class DownloadRunnable implements Runnable
    {
        private Set<String> mapTilesToDownload;
        private Set<String> satTilesToDownload;
        private Set<String> hybridTilesToDownload;
        private PersistentCycleRoute trip;
        private CycleTileManager listener;
        AtomicLong total = new AtomicLong(); //thread save from java.util.concurrent.atomic
        AtomicLong progress = new AtomicLong(); //thread save from java.util.concurrent.atomic
        AtomicInteger requestedMapTiles = new AtomicInteger(); //thread save from java.util.concurrent.atomic
        Object lock = new Object();
        /**
         * One downloader per layer, each with its own listener tagged map, sat or hyb. Its
         * responses therefore go to the matching cache and continue the matching key set.
         */
        private TileDownloader mapTileDownloader,satTileDownloader,hybridTileDownloader;
        private boolean resuming;
        private boolean isCancelled;


        public DownloadRunnable(PersistentCycleRoute trip, CycleTileManager downloader, boolean resuming)
        {
            this.trip = trip;
            listener = downloader;
            this.resuming = resuming;

            // A local class, so its callbacks can read isCancelled and call the enclosing
            // runnable's downloadSucceeded and downloadFailed. Once the runnable is cancelled,
            // responses and aborts are ignored, which stops that layer's request chain.
            class TileDownloaderListener implements IHttpListener
            {
                private String type;

                public TileDownloaderListener(String type)
                {
                    this.type = type;
                }

                @Override
                public void onResponseReceived(HttpRequest request)
                {
                    MDVLogger.v(LOG_TAG, "onResponseReceived cancelled: " + isCancelled);
                    if (!isCancelled)
                    {
                        if (request instanceof TileRequest)
                        {
                            TileRequest req = (TileRequest) request;
                            // The key travels with the TileRequest, so the bytes are written under
                            // the key that was actually answered.
                            downloadSucceeded(type, req.getKey(), HttpRequest.readStreamToArray(req.getInputStream()));
                        }
                    }
                }

                @Override
                public void onContentUpdate(HttpRequest request)
                {

                }

                @Override
                public void onAborted(HttpRequest request)
                {
                    if (!isCancelled)
                    {
                        // Any return code other than 404 reports an error, and onDownloadError
                        // then cancels the whole route.
                        if (request.getReturnCode() != 404)
                            downloadFailed(request.getReturnCode());
                        else
                        {
                            // 404: skip the missing tile and continue with the next one
                            if (request instanceof TileRequest)
                            {
                                TileRequest req = (TileRequest) request;
                                downloadSucceeded(type, req.getKey(), null);
                            }
                        }
                    }
                }
            }

            mapTileDownloader = new TileDownloader(new TileDownloaderListener("map"), mapTilesFormatter);
            satTileDownloader = new TileDownloader(new TileDownloaderListener("sat"), satTilesFormatter);
            hybridTileDownloader = new TileDownloader(new TileDownloaderListener("hyb"), hybridTilesFormatter);
        }

        /**
         * Emptying the key sets makes the next downloadSucceeded find nothing to request, so each
         * in-flight chain ends after its current tile.
         */
        public void clearPendingDownloads()
        {
            synchronized (this)
            {
                if (mapTilesToDownload != null)
                    mapTilesToDownload.clear();
                if (satTilesToDownload != null)
                    satTilesToDownload.clear();
                if (hybridTilesToDownload != null)
                    hybridTilesToDownload.clear();
            }
        }

        public void setCancelled(boolean cancelled)
        {
            MDVLogger.d(LOG_TAG,"setCancelled " + cancelled);
            isCancelled = cancelled;
            if (isCancelled)
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        }

        /**
         * Reports the error first, then counts the failed tile as a step. No next key is requested
         * here, so that layer's chain ends at this tile.
         */
        protected void downloadFailed(int returnCode)
        {
            listener.onDownloadError(trip, returnCode);
            updateProgress();
        }

        /**
         * A null response, the 404 case, writes nothing but still advances the chain. Each
         * response removes and requests exactly one next key, so each layer has at most one
         * request in flight, and the tile is counted last through updateProgress.
         */
        protected void downloadSucceeded(String type, String key, byte[] response)
        {
            if (response != null)
            {
                MDVLogger.v(LOG_TAG, "downloadSucceeded ....");
                try
                {
                    if (type == "map")
                        mapTilesCache.writeFile(trip.getId(),key,response);
                    else if (type == "sat")
                        satTilesCache.writeFile(trip.getId(),key,response);
                    else if (type == "hyb")
                        hybridTilesCache.writeFile(trip.getId(),key,response);
                } catch (IOException e)
                {
                    // A failed write is only logged. The tile still counts as done, and the next
                    // key is still requested.
                    MDVLogger.e(LOG_TAG,"Couldn't write to file: " + key  + " " +  e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            else
                MDVLogger.v(LOG_TAG, "downloadFailed....but skip to next tile");

            String nextKey = null;
            if (("map").equals(type))
            {
                if (mapTilesToDownload != null && !mapTilesToDownload.isEmpty())
                {
                    nextKey = mapTilesToDownload.iterator().next();
                    mapTilesToDownload.remove(nextKey);
                    mapTileDownloader.requestTile(nextKey,false);
                    MDVLogger.v(LOG_TAG,"next tile requested: " + nextKey);
                }
            }
            else if (("sat").equals(type))
            {
                if (satTilesToDownload != null && !satTilesToDownload.isEmpty())
                {
                    nextKey = satTilesToDownload.iterator().next();
                    satTilesToDownload.remove(nextKey);
                    satTileDownloader.requestTile(nextKey,false);
                    MDVLogger.v(LOG_TAG,"next tile requested: " + nextKey);
                }
            }
            else if (("hyb").equals(type))
            {
                if (hybridTilesToDownload != null && !hybridTilesToDownload.isEmpty())
                {
                    nextKey = hybridTilesToDownload.iterator().next();
                    hybridTilesToDownload.remove(nextKey);
                    hybridTileDownloader.requestTile(nextKey,false);
                    MDVLogger.v(LOG_TAG,"next tile requested: " + nextKey);
                }
            }
            MDVLogger.v(LOG_TAG,"downloadSucceeded done");

            updateProgress();
        }


        /**
         * Reports the start, marks the route's state 1, then builds the key sets and sends the
         * first request per layer; the remaining work happens in the download callbacks.
         */
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            if (listener != null)
                listener.onDownloadStarted(trip);

            MDVLogger.d(LOG_TAG, "Executing: " + trip.getId());
            currentState.get(trip).setState(1);
            downloadAndSaveMapTiles();

            if (total.get() == 0)
            {
                onDownloadFinished(trip);
            }
            // The worker thread parks here until updateProgress, checkProgress or setCancelled
            // notifies the lock (unless every tile was done already, e.g. all cached); the tile
            // requests complete on the downloader's own callbacks, not on this thread. Because of
            // this a single-thread pool runs only one route at a time.
            try
            {
                synchronized (lock)
                {
                    if (progress.get() < total.get() && !isCancelled)
                        lock.wait();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Only a route that had tiles reports the interruption as an error; with total 0
                // it has already finished above.
                if (total.get() != 0)
                    onDownloadError(trip,9999); // User cancel download
            }

            MDVLogger.d(LOG_TAG, "***************************************************************************************** shouldn't be here");
            MDVLogger.d(LOG_TAG,"Executing done: " + trip.getId());
        }

        /**
         * total first holds the size of all layers' key sets together. Cached keys of every layer
         * advance progress through checkProgress instead of being downloaded.
         */
        public void downloadAndSaveMapTiles()
        {
            MDVLogger.d(LOG_TAG,"Downloading map tiles...");

            List<RoutePoint> route = trip.getRoutePoints();
            int[] zoomlevelsToDownload = getPersistentZoomLevels();
            // all set into one requestlist
            {
                // Index 0 is the standard layer, 1 satellite, 2 hybrid; the slot of a layer left
                // out stays null.
                Set<String>[] data = new TreeSet[3];

                Set<String> tiles = new TreeSet<String>();
                for (int i = 0; i < zoomlevelsToDownload.length; i++)
                {
                    tiles.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
                }
                total.addAndGet(tiles.size());
                data[0] = tiles;

                if (trip.isSatelliteTilesSupport() && (satMapConfig!=null))
                {
                    Set<String> sat_tiles = new TreeSet<String>();
                    for (int i = 0; i < zoomlevelsToDownload.length; i++)
                    {
                        sat_tiles.addAll(TileDownloader.tilesForRoute(route, satMapConfig, zoomlevelsToDownload[i]));
                    }
                    total.addAndGet(sat_tiles.size());
                    data[1] = sat_tiles;
                }

                if (trip.isHybridTilesSupport() && (hybridMapConfig!=null))
                {
                    Set<String> hyb_tiles = new TreeSet<String>();
                    for (int i = 0; i < zoomlevelsToDownload.length; i++)
                    {
                        hyb_tiles.addAll(TileDownloader.tilesForRoute(route, hybridMapConfig, zoomlevelsToDownload[i]));
                    }
                    total.addAndGet(hyb_tiles.size());
                    data[2] = hyb_tiles;
                }

                mapTilesToDownload = linkOrDownloadTiles(data[0], mapTileDownloader, mapTilesCache);
                if (!((mapTilesToDownload == null) || (mapTilesToDownload.isEmpty())))
                {
                    // When standard tiles must be downloaded, the cached count so far is taken out
                    // of total and progress restarts at 0. Example: 100 map and 50 satellite keys
                    // give total 150; 30 cached map keys make progress 30, so total becomes 120
                    // with progress 0. The 70 map downloads and the 50 satellite links or
                    // downloads then count toward 120.
                    total.set(total.get() - progress.get());
                    progress.set(0);
                    // Only the first key is requested here; each response callback requests the
                    // next one.
                    String key = mapTilesToDownload.iterator().next();
                    mapTilesToDownload.remove(key);
                    mapTileDownloader.requestTile(key, false);
                }

                // data[1] is null when satMapConfig is null, so the support flag alone would not
                // be enough.
                if (trip.isSatelliteTilesSupport() && (data[1] != null))
                {
                    satTilesToDownload = linkOrDownloadTiles(data[1], satTileDownloader, satTilesCache);
                    if (!((satTilesToDownload == null) || (satTilesToDownload.isEmpty())))
                    {
                        String key = satTilesToDownload.iterator().next();
                        satTilesToDownload.remove(key);
                        satTileDownloader.requestTile(key, false);
                    }
                }

                if (trip.isHybridTilesSupport() && (data[2] != null))
                {
                    hybridTilesToDownload = linkOrDownloadTiles(data[2], hybridTileDownloader, hybridTilesCache);
                    if (!((hybridTilesToDownload == null) || (hybridTilesToDownload.isEmpty())))
                    {
                        String key = hybridTilesToDownload.iterator().next();
                        hybridTilesToDownload.remove(key);
                        hybridTileDownloader.requestTile(key, false);
                    }
                }

                for (int i = 0; i < data.length; i++)
                    data[i] = null;
            }

            MDVLogger.v(LOG_TAG,"Downloading map tiles done.");
        }
        /**
         * Splits the keys into cached ones and missing ones. Cached keys count as progress and are
         * passed together to one increaseLinkCount call for this route; missing keys are returned
         * as a sorted set to download. Returns null if cancelled part-way, before any link counts
         * are changed.
         */
        protected Set<String> linkOrDownloadTiles(Set<String> tiles, TileDownloader downloader, LinkedCache cache)
        {
            Set<String> tilesToDownload = new TreeSet<String>();
            MDVLogger.d(LOG_TAG,"linkOrDownloadTiles...");
            Set<String> links = new HashSet<String>();
            for (String key: tiles)
            {
                if (isCancelled)
                {
                    MDVLogger.d(LOG_TAG, "downloadAndSaveMapTiles#isCancelled");
                    tilesToDownload = null;
                    return tilesToDownload;
                }
                MDVLogger.v(LOG_TAG,"cache: " + "\t" + cache.getClass().toString() + " in-Cache: " + cache.inCache(key));
                if (cache.inCache(key))
                {
                    checkProgress();
                    links.add(key);
                }
                else
                {
                    tilesToDownload.add(key);
                }
            }
            // A failed link update is only logged; the cached tiles have already been counted as
            // progress.
            try {
                cache.increaseLinkCount(trip.getId(),links);
            } catch (IOException e) {
                MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
            MDVLogger.d(LOG_TAG,"linkOrDownloadTiles done");
            return tilesToDownload;
        }

        /**
         * Like updateProgress but without progress callbacks: cached tiles advance the count
         * silently, and reaching total still finishes the route and wakes run.
         */
        private void checkProgress()
        {
            progress.getAndIncrement();
            if (progress.get() >= total.get())
            {
                listener.onDownloadFinished(trip);
                // end thread
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        }

        /**
         * Called once for each answered, skipped or failed tile. Reaching total finishes the route
         * and wakes run. Below total, a resuming runnable reports only counts above the progress
         * stored in the route's state, and a fresh one reports every step. Example: stored
         * progress 40 means steps 35 and 40 stay silent and 41 is reported.
         */
        public void updateProgress()
        {
            MDVLogger.v(LOG_TAG, "Updating progress: " + progress.get() + " total: " + total.get() + " resuming: " + resuming);
            progress.getAndIncrement();
            if (progress.get() >= total.get())
            {
                listener.onDownloadFinished(trip);
                // end thread
                synchronized (lock)
                {
                    lock.notify();
                }
            } else
            {
                if (resuming)
                {
                    try
                    {
                        if (progress.get() > currentState.get(trip).getProgress())
                        {
                            listener.onDownloadProgress(trip, progress.get(), total.get());
                        }
                    }
                    catch(NullPointerException e)
                    {
                        MDVLogger.e(LOG_TAG, "ERROR: currentState doesn't have cycle path to resume: " + trip.getId());
                        e.printStackTrace();
                    }
                }
                else
                    listener.onDownloadProgress(trip,progress.get(),total.get());
            }
            MDVLogger.v(LOG_TAG, "Updating progress done");
        }

        /**
         * Returns the standard-layer downloader only; the satellite and hybrid downloaders have no
         * accessor.
         */
        public TileDownloader getTileDownloader()
        {
            return mapTileDownloader;
        }
        /**
         * The next standard-layer request, from downloadAndSaveMapTiles or downloadSucceeded, goes
         * through whatever downloader this field holds at that moment.
         */
        public void setTileDownloader(TileDownloader tileDownloader)
        {
            this.mapTileDownloader = tileDownloader;
        }
    }


}
