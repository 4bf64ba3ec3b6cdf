// Stand-in for the host platform's file upload item (kd.bos.fileservice), written for this project's callers.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * A file to upload: its name, the path it is stored under and its content.
 */
public class FileItem {

    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
