/*
 * Holds the result of switching display schemes as six separate DynamicObjectCollection buckets:
 * enabled, disabled, new, deleted, and two groups of updated records. Each bucket starts as an
 * empty collection, so a caller can read and loop over any of them without a null check until a
 * setter replaces it. Setters swap in the given collection reference instead of merging it into
 * the current one. Getters return the live collection, so adding to a returned bucket changes this
 * object's contents.
 */
package kd.hr.hrptmc.business.repdesign.info;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 切换展示方案-场景，新增、更新，新增更新就有可能删除启用/停用的展示方案
 */
public class DisplaySchemeChangeInfo {

    /**
     * Nothing here stops one record from sitting in more than one bucket, for example both enabled
     * and deleted; callers decide where each record goes.
     */
    private DynamicObjectCollection enableColls = new DynamicObjectCollection();
    private DynamicObjectCollection disableColls = new DynamicObjectCollection();
    private DynamicObjectCollection newColls = new DynamicObjectCollection();
    private DynamicObjectCollection deleteColls = new DynamicObjectCollection();
    /**
     * The two update buckets are filled only by callers; this class applies no rule about which
     * records belong in which.
     */
    private DynamicObjectCollection updateTrueColls = new DynamicObjectCollection();
    private DynamicObjectCollection updateFalseColls = new DynamicObjectCollection();

    public DynamicObjectCollection getNewColls() {
        return newColls;
    }

    /**
     * Passing null is accepted and makes getNewColls return null afterwards; the same holds for
     * every setter in this class.
     */
    public void setNewColls(DynamicObjectCollection newColls) {
        this.newColls = newColls;
    }

    public DynamicObjectCollection getDeleteColls() {
        return deleteColls;
    }

    public void setDeleteColls(DynamicObjectCollection deleteColls) {
        this.deleteColls = deleteColls;
    }

    public DynamicObjectCollection getUpdateTrueColls() {
        return updateTrueColls;
    }

    public void setUpdateTrueColls(DynamicObjectCollection updateTrueColls) {
        this.updateTrueColls = updateTrueColls;
    }

    public DynamicObjectCollection getUpdateFalseColls() {
        return updateFalseColls;
    }

    public void setUpdateFalseColls(DynamicObjectCollection updateFalseColls) {
        this.updateFalseColls = updateFalseColls;
    }

    public DynamicObjectCollection getEnableColls() {
        return enableColls;
    }

    public void setEnableColls(DynamicObjectCollection enableColls) {
        this.enableColls = enableColls;
    }

    public DynamicObjectCollection getDisableColls() {
        return disableColls;
    }

    public void setDisableColls(DynamicObjectCollection disableColls) {
        this.disableColls = disableColls;
    }
}
