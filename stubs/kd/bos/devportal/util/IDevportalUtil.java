// Stand-in for the host platform's developer-portal utility interface (kd.bos.devportal), written for this project's callers.
package kd.bos.devportal.util;

import java.util.Map;

public interface IDevportalUtil {

    /**
     * Deletes a page (form and entity metadata) of an app.
     *
     * @return "success" and, on failure, "message"
     */
    Map<String, Object> deletePage(String formId, String unitId, boolean deleteRef, String bizAppId, String devType,
                                   String pageType, String metaEntityNumber);
}
