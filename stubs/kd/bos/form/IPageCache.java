// Stand-in for the host platform's page cache interface (kd.bos.form), written for this project's callers.
package kd.bos.form;

import java.util.Collection;

/**
 * String values kept per page id.
 */
public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(Collection<String> keys);

    /**
     * Makes the writes visible to other holders of the page; writes are immediate here.
     */
    void saveChanges();
}
