package lanvitra.mobi.ringingflashlight.listener;

public interface EventListener {
    /**
     * Reports a row's package, its enabled flag from before the tap, and its label.
     */
    void onEvent(String packageName, boolean enabled, String label);
}
