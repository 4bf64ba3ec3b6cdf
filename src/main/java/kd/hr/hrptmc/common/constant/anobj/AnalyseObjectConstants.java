package kd.hr.hrptmc.common.constant.anobj;

/**
 * Constants of the analysis object. Implemented by the analysis object services and tasks.
 */
public interface AnalyseObjectConstants {

    /**
     * Constants of the analysis object side bar.
     */
    interface SideBarConstants {
    }
}
