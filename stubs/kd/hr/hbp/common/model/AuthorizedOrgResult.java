// Stand-in for the HR module's AuthorizedOrgResult (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin orgs a user may see: either all of them, or the listed ones.
 */
public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    /** The permitted org ids; a mutable list. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<Long>() : hasPermOrgs;
    }
}
