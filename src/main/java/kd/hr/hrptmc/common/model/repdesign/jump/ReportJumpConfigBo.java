/*
 * Describes one jump from a report to another report together with the rules that fill the
 * target's fields. The outer bean holds the jump's id, its report, its position, its rule group,
 * the target report id and a flag for carrying filters. Its list holds ReportJumpRuleEntryBo
 * rules, a static nested class, so each rule can be built and serialized without an outer
 * instance.
 */
package kd.hr.hrptmc.common.model.repdesign.jump;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A jump from a report to another report, for the fields of its rule group.
 */
public class ReportJumpConfigBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String reportId;

    /**
     * Position of this jump among others; as a primitive it reads 0 when never set, so an unset
     * jump sorts the same as one set to 0 explicitly.
     */
    private int index;

    private String ruleGroup;

    private String jumpReportId;

    /**
     * False unless set.
     */
    private boolean carryFilter;

    /**
     * Starts as an empty list so rules can be added through the getter; the setter can replace it
     * with any list, null included, and stores it by reference.
     */
    private List<ReportJumpRuleEntryBo> jumpRuleEntry = new ArrayList<>(10);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRuleGroup() {
        return ruleGroup;
    }

    public void setRuleGroup(String ruleGroup) {
        this.ruleGroup = ruleGroup;
    }

    public String getJumpReportId() {
        return jumpReportId;
    }

    public void setJumpReportId(String jumpReportId) {
        this.jumpReportId = jumpReportId;
    }

    public boolean getCarryFilter() {
        return carryFilter;
    }

    public void setCarryFilter(boolean carryFilter) {
        this.carryFilter = carryFilter;
    }

    public List<ReportJumpRuleEntryBo> getJumpRuleEntry() {
        return jumpRuleEntry;
    }

    public void setJumpRuleEntry(List<ReportJumpRuleEntryBo> jumpRuleEntry) {
        this.jumpRuleEntry = jumpRuleEntry;
    }

    /**
     * One rule of a jump: a target field takes the value of a source field (type "field") or a fixed
     * value (type "value").
     */
    public static class ReportJumpRuleEntryBo implements Serializable {

        /**
         * Each Serializable class has its own serialVersionUID, separate from the outer class's.
         */
        private static final long serialVersionUID = 1L;

        private String id;

        /**
         * Stored as given; nothing here checks that it is one of the two expected types or that
         * the fields it needs are filled.
         */
        private String type;

        private String sourceField;

        /**
         * Display text for the source field, stored beside it and not derived from it.
         */
        private String sourceFieldDisplayName;

        private String targetField;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSourceField() {
            return sourceField;
        }

        public void setSourceField(String sourceField) {
            this.sourceField = sourceField;
        }

        public String getSourceFieldDisplayName() {
            return sourceFieldDisplayName;
        }

        public void setSourceFieldDisplayName(String sourceFieldDisplayName) {
            this.sourceFieldDisplayName = sourceFieldDisplayName;
        }

        public String getTargetField() {
            return targetField;
        }

        public void setTargetField(String targetField) {
            this.targetField = targetField;
        }
    }
}
