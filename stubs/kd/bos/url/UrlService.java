// Stand-in for the host platform's url service (kd.bos.url), written for this project's callers.
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Full urls of attachments: the system property {@code attachment.url.base} (a server on this
 * machine) followed by the url, else the file: uri of the local file.
 */
public class UrlService {

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String url) {
        if (url == null) {
            return null;
        }
        String base = System.getProperty("attachment.url.base");
        if (base != null && !base.trim().isEmpty()) {
            String b = base.trim();
            if (b.endsWith("/") && url.startsWith("/")) {
                return b + url.substring(1);
            }
            return b.endsWith("/") || url.startsWith("/") ? b + url : b + "/" + url;
        }
        return FileServiceFactory.getLocalFile(url).toURI().toString();
    }
}
