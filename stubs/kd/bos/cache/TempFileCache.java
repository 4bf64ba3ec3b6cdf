// Stand-in for the host platform's temporary file cache (kd.bos.cache), written for this project's callers.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

/**
 * Keeps files for a limited time and hands out a url for each one.
 */
public interface TempFileCache {

    /**
     * Stores the stream's bytes under the file name for timeout seconds and returns the url.
     */
    String saveAsUrl(String fileName, InputStream in, int timeout);

    /**
     * Stores the bytes under the file name for timeout seconds and returns the url.
     */
    String saveAsUrl(String fileName, byte[] data, int timeout);

    /**
     * Stores the bytes and returns the file's settings: "id", "configKey", "name" and "url".
     */
    Map<String, String> save(String fileName, byte[] data, int timeout);

    /**
     * Opens a stored file by its url (or by its bare id); null when there is none or it expired.
     */
    InputStream getInputStream(String url);

    void remove(String url);
}
