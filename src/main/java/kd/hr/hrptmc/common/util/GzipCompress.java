package kd.hr.hrptmc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Compresses long texts (e.g. Excel cells above the cell size limit) to a gzip + Base64 string,
 * and expands them again. Text that is not such a string passes through decompression unchanged,
 * so every imported cell can be sent through it.
 */
public class GzipCompress {

    private static final Log LOGGER = LogFactory.getLog(GzipCompress.class);

    /**
     * The two bytes every gzip stream starts with.
     */
    private static final int GZIP_MAGIC_0 = 0x1f;

    private static final int GZIP_MAGIC_1 = 0x8b;

    /**
     * The smallest gzip stream (header and trailer) is 18 bytes, i.e. 24 Base64 characters.
     */
    private static final int MIN_COMPRESSED_LENGTH = 24;

    private GzipCompress() {
    }

    /**
     * gzip 压缩为 Base64 字符串；null 或空串原样返回
     */
    public static String compressToString(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("GzipCompress compressToString error: ", e);
            throw new KDBizException("gzip compress error.");
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * 解压 compressToString 生成的字符串；不是 gzip + Base64 的文本原样返回
     */
    public static String decompressFromString(String str) {
        if (str == null || str.length() < MIN_COMPRESSED_LENGTH) {
            return str;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            // not Base64: plain text
            return str;
        }
        if (bytes.length < 2 || (bytes[0] & 0xff) != GZIP_MAGIC_0 || (bytes[1] & 0xff) != GZIP_MAGIC_1) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // starts like gzip but is not a whole stream: keep the text as it was
            LOGGER.warn("GzipCompress decompressFromString: not a gzip text, kept as is.");
            return str;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
