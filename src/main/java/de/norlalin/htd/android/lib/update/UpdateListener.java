package de.norlalin.htd.android.lib.update;

/**
 * Told by {@link TarifUpdateManager} when a tariff update has finished, with what started it.
 */
public interface UpdateListener {
    /**
     * The trigger tells the listener which kind of update has just ended.
     */
    void onUpdateStateChanged(UpdateTrigger trigger);
}
