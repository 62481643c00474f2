package lanvitra.mobi.ringingflashlight.listener;

public interface EventListener {
    /**
     * Delivers one keyed boolean change together with a logo string.
     */
    void onEvent(String key, boolean value, String logo);
}
