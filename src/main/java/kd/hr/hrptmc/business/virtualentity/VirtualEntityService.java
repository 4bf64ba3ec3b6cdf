/*
 * Builds a VirtualConfigInfo for an analysis object from the scene flags of its main virtual
 * entity. getVirtualConfigInfo looks that entity up by number and maps each scene number to its
 * support flag. For each known scene flagged true, it calls the matching boolean setter by
 * reflection. getMethodName and toUpperCase build the setter name by capitalizing the first ASCII
 * letter.
 */
package kd.hr.hrptmc.business.virtualentity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.virtulentity.VirtualConfigInfo;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.constant.anobj.VirtualEntityConstants;

/**
 * Description: 数据分析对象是虚拟实体业务处理服务
 */
@ExcludeFromJacocoGeneratedReport
public class VirtualEntityService {

    private static final Log LOGGER = LogFactory.getLog(VirtualEntityService.class);

    public static VirtualConfigInfo getVirtualConfigInfo(Long anObjId) {
        AnalyseObjectService service = AnalyseObjectService.getInstance();
        String virtualEntityNumber = service.getMainEntityNumber(anObjId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_virtualentity");
        DynamicObject virtualEntityDy = helper.queryOne("virtualscene.senenumber,virtualscene.issupport",
                new QFilter[]{new QFilter("number", "=", virtualEntityNumber)});
        // toMap throws IllegalStateException if two rows share a scene number.
        Map<String, Boolean> sceneMap = virtualEntityDy.getDynamicObjectCollection("virtualscene").stream()
                .collect(Collectors.toMap(dy -> dy.getString("senenumber"), dy -> dy.getBoolean("issupport")));

        VirtualConfigInfo virtualConfigInfo = new VirtualConfigInfo();
        try {
            Class<?> cls = virtualConfigInfo.getClass();
            // enable each supported scene through its setter, e.g. scene "xxx" -> setXxx(true)
            for (String scene : VirtualEntityConstants.virtualScene) {
                // A scene missing from the map gives null, which counts as unsupported.
                if (Boolean.TRUE.equals(sceneMap.get(scene))) {
                    Method method = cls.getMethod("set" + getMethodName(scene), boolean.class);
                    method.invoke(virtualConfigInfo, Boolean.TRUE);
                }
            }

        } catch (Exception e) {
            // The first failure, such as a missing setter, stops the remaining scenes; the partly
            // filled config is still returned.
            LOGGER.error("Set_virtualConfigInfo_error!", e);
        }
        return virtualConfigInfo;
    }

    public static String getMethodName(String fildeName) {
        char[] chars = fildeName.toCharArray();
        // Needs a non-empty name, or indexing element 0 throws.
        chars[0] = toUpperCase(chars[0]);
        return String.valueOf(chars);
    }

    public static char toUpperCase(char c) {
        if ((c >= 'a') && (c <= 'z')) {
            // XOR with 32 clears the lowercase bit, e.g. 'a' (97) becomes 'A' (65); any other
            // character is returned unchanged.
            c = (char) (c ^ 32);
        }
        return c;
    }
}
