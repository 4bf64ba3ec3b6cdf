// Stand-in for the host platform's developer-portal utilities (kd.bos.devportal), written for this project's callers.
package kd.bos.devportal.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataStore;

public class DevportalUtil {

    private DevportalUtil() {
    }

    /** The number of the current developer's own copy of a metadata: "&lt;isv&gt;_&lt;number&gt;". */
    public static String autoIsvNumber(String number) {
        return AppUtils.isvPrefixed(number);
    }

    /**
     * Writes a form's metadata into a folder: the designer content as "&lt;number&gt;.json" and each
     * deployed content as "&lt;number&gt;_&lt;category&gt;.&lt;xml|json&gt;".
     */
    public static void expFormMetadata(String formId, String localPath, String exportType) {
        MetadataStore.Record record = MetadataStore.byId(formId);
        if (record == null) {
            throw new KDBizException("metadata " + formId + " does not exist.");
        }
        try {
            File folder = new File(checkFilePath(localPath));
            Files.createDirectories(folder.toPath());
            Map<String, Object> designer = MetadataStore.loadDesigner(formId);
            designer.put("exportType", exportType);
            write(new File(folder, record.getNumber() + ".json"),
                    JSON.toJSONString(designer, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
            for (MetaCategory category : MetaCategory.values()) {
                String content = record.getDeployedContent(category);
                if (content != null) {
                    String ext = content.trim().startsWith("{") ? ".json" : ".xml";
                    write(new File(folder, record.getNumber() + "_" + category.name().toLowerCase() + ext), content);
                }
            }
        } catch (IOException e) {
            throw new KDBizException("export metadata " + record.getNumber() + " failed: " + e.getMessage());
        }
    }

    /** Zips every file under a folder into "&lt;folder&gt;/&lt;number&gt;.zip"; the zipped files are added to fileList. */
    public static void zipFiles(String number, String localPath, List<File> fileList) throws IOException {
        File folder = new File(checkFilePath(localPath));
        File zip = new File(folder, number + ".zip");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.toFile().getAbsoluteFile().equals(zip.getAbsoluteFile()))
                    .sorted()
                    .collect(Collectors.toList());
        }
        List<File> zipped = new ArrayList<>();
        try (OutputStream out = new FileOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Path file : files) {
                String entryName = folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                zipOut.putNextEntry(new ZipEntry(entryName));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
                zipped.add(file.toFile());
            }
        }
        if (fileList != null) {
            fileList.addAll(zipped);
        }
    }

    /** The path itself, after checking that it holds no ".." segment. */
    public static String checkFilePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new KDBizException("file path is empty.");
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new KDBizException("file path must not go up a folder: " + path);
            }
        }
        return path;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
