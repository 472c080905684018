/*
 * Stand-in for the in-house network-callback handle: ComponentListActivity keeps a field of this
 * type (never assigned) and calls unregister() on it when set.
 */
package lib.common.android.net;

public interface NetworkCallbacks {
    void unregister();
}
