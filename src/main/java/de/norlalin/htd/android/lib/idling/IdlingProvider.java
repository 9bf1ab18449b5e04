package de.norlalin.htd.android.lib.idling;

/**
 * Interface to provide IDLE resources to the outside
 */
public interface IdlingProvider {

    /**
     * Provides the access to the boolean idling resource
     * @return the implementing resource object
     */
    BooleanIdlingResource getIdle();
}
