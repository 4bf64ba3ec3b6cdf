// Stand-in for the host platform's file service factory (kd.bos.fileservice): files in a local folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * The attachment service keeps each file at {@code <folder>/<path>}; the folder is the system
 * property {@code fileservice.path}, else {@code <java.io.tmpdir>/kd-fileservice}.
 */
public class FileServiceFactory {

    private static final LocalFileService ATTACHMENT = new LocalFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /**
     * The local file behind an attachment url (it may not exist).
     */
    public static File getLocalFile(String url) {
        return ATTACHMENT.toFile(url);
    }

    private static final class LocalFileService implements FileService {

        private File root() {
            String path = System.getProperty("fileservice.path");
            File root = path == null || path.trim().isEmpty()
                    ? new File(System.getProperty("java.io.tmpdir"), "kd-fileservice") : new File(path.trim());
            if (!root.exists() && !root.mkdirs() && !root.exists()) {
                throw new UncheckedIOException(new IOException("cannot create file service folder " + root));
            }
            return root;
        }

        /**
         * Normalises a url to "/a/b/name": backslashes become slashes, empty, "." and ".." parts
         * are dropped so that no url leaves the folder.
         */
        private String normalise(String url) {
            StringBuilder sb = new StringBuilder();
            for (String part : url.replace('\\', '/').split("/")) {
                if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                    continue;
                }
                sb.append('/').append(part);
            }
            return sb.toString();
        }

        File toFile(String url) {
            if (url == null) {
                throw new IllegalArgumentException("file url is null");
            }
            String path = normalise(url);
            if (path.isEmpty()) {
                throw new IllegalArgumentException("file url is empty: " + url);
            }
            return new File(root(), path.substring(1));
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath();
            if (path == null || normalise(path).isEmpty()) {
                String name = item.getName() == null ? "file" : new File(item.getName()).getName();
                path = "/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
            }
            path = normalise(path);
            File file = toFile(path);
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParentFile().toPath());
                if (in == null) {
                    Files.write(file.toPath(), new byte[0]);
                } else {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String url) {
            File file = toFile(url);
            try {
                if (!file.isFile()) {
                    throw new FileNotFoundException("no file at " + url);
                }
                return Files.newInputStream(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String url) {
            File file = toFile(url);
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
