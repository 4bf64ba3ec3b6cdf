// Stand-in for the host platform's file service (kd.bos.fileservice), written for this project's callers.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stores files under paths; the path returned by upload is the file's url.
 */
public interface FileService {

    /**
     * Stores the item's content under its path (a new path when it has none) and returns the url.
     */
    String upload(FileItem item);

    /**
     * Opens the file behind the url; fails when there is none.
     */
    InputStream getInputStream(String url);

    void delete(String url);
}
