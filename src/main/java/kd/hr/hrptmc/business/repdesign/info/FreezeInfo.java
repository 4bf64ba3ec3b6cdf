/*
 * Records whether report columns are frozen and how many. The int constructor treats -1 as no
 * freeze, giving isFreeze false and a count of 0. Any other value, including 0 or other negatives,
 * means a freeze of that many columns.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 报表冻结列
 */
public class FreezeInfo implements Serializable {
    private static final long serialVersionUID = -3071733375816456780L;
	/**
     * 是否开启冻结
     */
    private boolean isFreeze;
    /**
     * 冻结列数
     */
    private int freezeNum;

    /**
     * Leaves isFreeze false and freezeNum 0, the same state as passing -1.
     */
    public FreezeInfo() {
    }

    public FreezeInfo(int freezeNum) {
        if (freezeNum == -1) {
            isFreeze = false;
            this.freezeNum = 0;
        } else {
            isFreeze = true;
            this.freezeNum = freezeNum;
        }
    }


    public boolean getIsFreeze() {
        return isFreeze;
    }

    /**
     * The two setters are independent, so isFreeze and freezeNum are not kept consistent with each
     * other after construction.
     */
    public void setIsFreeze(boolean isFreeze) {
        this.isFreeze = isFreeze;
    }

    public int getFreezeNum() {
        return freezeNum;
    }

    public void setFreezeNum(int freezeNum) {
        this.freezeNum = freezeNum;
    }

}
