// Stand-in for the host platform's application cache (kd.bos.entity.cache), written for this project's callers.
package kd.bos.entity.cache;

/**
 * A cache shared by every thread of the process for one application.
 */
public interface IAppCache {

    void put(String key, Object value);

    /**
     * The value under the key as the given type (converted when stored as another type), or null.
     */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
