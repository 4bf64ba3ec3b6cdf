/*
 * Keeps two most-recently-used colour lists, each capped at 10 entries, with the newest entry at
 * the end.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportLastStyleInfo implements Serializable {
    private static final long serialVersionUID = 2649077859565839807L;

    //最后使用的背景色
    private List<String> bgs = new ArrayList<>(10);

    //最后使用的字体颜色
    private List<String> cs = new ArrayList<>(10);

    public List<String> getBgs() {
        return bgs;
    }

    public void setBgs(List<String> bgs) {
        this.bgs = bgs;
    }

    /**
     * A value already present moves to the end; otherwise, with 10 or more entries, the oldest at
     * index 0 is dropped first. Example: with [c0..c9], addBg("x") gives [c1..c9, x] and
     * addBg("c3") moves c3 to the end. A list passed to setBgs with more than 10 entries loses
     * only one per add.
     */
    public void addBg (String bg){
        if(bgs.contains(bg)){
            bgs.remove(bg);
        } else if(bgs.size() >= 10){
            bgs.remove(0);
        }
        bgs.add(bg);
    }

    public List<String> getCs() {
        return cs;
    }

    public void setCs(List<String> cs) {
        this.cs = cs;
    }

    /**
     * Same rule as addBg; the parameter shadows the field, so this.cs is needed to reach the list.
     */
    public void addCs (String cs){
        if(this.cs.contains(cs)){
            this.cs.remove(cs);
        } else if(this.cs.size() >= 10){
            this.cs.remove(0);
        }
        this.cs.add(cs);
    }
}
