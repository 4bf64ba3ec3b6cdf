// Stand-in for the host platform's disk temp-file cache (kd.bos.cache): files in a local temp folder.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import kd.bos.cache.TempFileCache;

/**
 * Each file is kept as {@code <folder>/<id>/<file name>}. The folder is the system property
 * {@code diskcache.path}, else {@code <java.io.tmpdir>/kd-tempfile}. The url is
 * {@code tempfile/download.do?configKey=<key>&id=<id>}; a file past its timeout reads as missing and
 * is deleted.
 */
public class DiskTempFileCache implements TempFileCache {

    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    private final String configKey;

    public DiskTempFileCache() {
        this("tempfile.disk");
    }

    public DiskTempFileCache(String configKey) {
        this.configKey = configKey;
    }

    public static File getRootFolder() {
        String path = System.getProperty("diskcache.path");
        File root = path == null || path.trim().isEmpty()
                ? new File(System.getProperty("java.io.tmpdir"), "kd-tempfile") : new File(path.trim());
        if (!root.exists() && !root.mkdirs() && !root.exists()) {
            throw new UncheckedIOException(new IOException("cannot create temp file folder " + root));
        }
        return root;
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            return saveAsUrl(fileName, out.toByteArray(), timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String saveAsUrl(String fileName, byte[] data, int timeout) {
        return save(fileName, data, timeout).get("url");
    }

    @Override
    public Map<String, String> save(String fileName, byte[] data, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = safeName(fileName);
        File dir = new File(getRootFolder(), id);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, name).toPath(), data == null ? new byte[0] : data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (timeout > 0) {
            EXPIRES.put(id, System.currentTimeMillis() + timeout * 1000L);
        }
        Map<String, String> config = new HashMap<>(8);
        config.put("id", id);
        config.put("configKey", configKey);
        config.put("name", name);
        config.put("url", makeUrl(id));
        return config;
    }

    @Override
    public InputStream getInputStream(String url) {
        File file = findFile(url);
        if (file == null) {
            return null;
        }
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void remove(String url) {
        String id = idOf(url);
        if (id == null) {
            return;
        }
        EXPIRES.remove(id);
        FileUtils.deleteQuietly(new File(getRootFolder(), id));
    }

    /**
     * The stored file behind a url, or null when there is none or it expired.
     */
    public File findFile(String url) {
        String id = idOf(url);
        if (id == null) {
            return null;
        }
        Long expire = EXPIRES.get(id);
        if (expire != null && expire < System.currentTimeMillis()) {
            remove(id);
            return null;
        }
        Path dir = Paths.get(getRootFolder().getPath(), id);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).map(Path::toFile).findFirst().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String makeUrl(String id) {
        return "tempfile/download.do?configKey=" + configKey + "&id=" + id;
    }

    /**
     * The id parameter of the url; a url without one is taken as the id itself.
     */
    static String idOf(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String id = url.trim();
        int q = id.indexOf('?');
        if (q >= 0) {
            id = null;
            for (String part : url.substring(q + 1).split("&")) {
                if (part.startsWith("id=")) {
                    id = part.substring(3);
                }
            }
        }
        if (id == null || id.isEmpty() || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        return id;
    }

    private static String safeName(String fileName) {
        String name = fileName == null ? "" : new File(fileName).getName();
        name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = "file";
        }
        return name;
    }
}
