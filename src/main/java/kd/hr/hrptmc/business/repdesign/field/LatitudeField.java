/*
 * Adds to an entity property field a list of transformed position names, which starts empty with
 * room for ten entries.
 */
package kd.hr.hrptmc.business.repdesign.field;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 报表维度字段pojo
 */
public class LatitudeField extends EntityPropField{

    private static final long serialVersionUID = 4726231921417538551L;

    /**
     * 转换后的职务字段列表名
     */
    private List<Object> transPositionNames = Lists.newArrayListWithCapacity(10);


    public List<Object> getTransPositionNames() {
        return transPositionNames;
    }

    /**
     * Stores the passed list itself, replacing the initial one.
     */
    public void setTransPositionNames(List<Object> transPositionNames) {
        this.transPositionNames = transPositionNames;
    }
}
