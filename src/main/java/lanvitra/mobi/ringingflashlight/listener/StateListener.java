/*
 * Callback reporting an integer state together with an active flag.
 */
package lanvitra.mobi.ringingflashlight.listener;

public interface StateListener {
    void onStateChanged(int state, boolean active);
}
