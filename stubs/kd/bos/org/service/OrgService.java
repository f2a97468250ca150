/* Stand-in of the host platform: the organisation service. */
package kd.bos.org.service;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgService {
    public boolean checkOrgFunction(Long orgId, String orgFunction) {
        return OrgUnitServiceHelper.hasOrgFunction(orgId, orgFunction);
    }
}
