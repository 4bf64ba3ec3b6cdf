/*
 * Carries a display scheme's id and three string sets naming the row, column and index fields
 * selected for it, and is Serializable so it can be stored or passed along. The sets start empty
 * with an initial capacity of 10, so isEmpty and toString work on a fresh instance.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DisplaySchemeInfo implements Serializable {

    private static final long serialVersionUID = -6484967641520367364L;

    private String id;
    private Set<String> selectedRowField = new HashSet<>(10);
    private Set<String> selectedColField = new HashSet<>(10);
    private Set<String> selectedIdxField = new HashSet<>(10);


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getSelectedRowField() {
        return selectedRowField;
    }

    /**
     * Replaces the set reference itself. The sets must not be set to null, because isEmpty calls
     * isEmpty on each of them.
     */
    public void setSelectedRowField(Set<String> selectedRowField) {
        this.selectedRowField = selectedRowField;
    }

    public Set<String> getSelectedColField() {
        return selectedColField;
    }

    public void setSelectedColField(Set<String> selectedColField) {
        this.selectedColField = selectedColField;
    }

    public Set<String> getSelectedIdxField() {
        return selectedIdxField;
    }

    public void setSelectedIdxField(Set<String> selectedIdxField) {
        this.selectedIdxField = selectedIdxField;
    }

    /**
     * Returns true only when all three selections are empty. The id is ignored, so a scheme with
     * an id but no selected fields still counts as empty.
     */
    public boolean isEmpty() {
        return selectedRowField.isEmpty() && selectedColField.isEmpty() && selectedIdxField.isEmpty();
    }

    @Override
    public String toString() {
        // Each set is printed through its own toString, so element order follows HashSet iteration
        // and may differ for equal contents.
        return "DisplaySchemeInfo{" +
                "id='" + id + '\'' +
                ", selectedRowField=" + selectedRowField +
                ", selectedColField=" + selectedColField +
                ", selectedIdxField=" + selectedIdxField +
                '}';
    }
}
