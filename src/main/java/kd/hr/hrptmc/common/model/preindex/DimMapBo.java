/*
 * Holds the dimension mappings of one preset index as a list of DimMapEntryBo items; the list
 * starts empty and non-null, and the setter stores the given list by reference without copying it.
 */
package kd.hr.hrptmc.common.model.preindex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dimension mapping of a preset index.
 */
public class DimMapBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DimMapEntryBo> dimMapEntryBos = new ArrayList<>(10);

    public List<DimMapEntryBo> getDimMapEntryBos() {
        return dimMapEntryBos;
    }

    public void setDimMapEntryBos(List<DimMapEntryBo> dimMapEntryBos) {
        this.dimMapEntryBos = dimMapEntryBos;
    }
}
