// Stand-in for the Espresso idling-resource interface (android.support.test.espresso), which is
// not served under this package name; only the members the app uses.
package android.support.test.espresso;

public interface IdlingResource {

    String getName();

    boolean isIdleNow();

    void registerIdleTransitionCallback(ResourceCallback callback);

    interface ResourceCallback {
        void onTransitionToIdle();
    }
}
