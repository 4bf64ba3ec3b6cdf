/*
 * Supplies the DtsBusinessType code and a localized display name for HR analysis objects, with the
 * name loaded by resource key with a default text.
 */
package kd.hr.hrptmc.business.anobj.datastore;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dts.business.spi.DtsBusinessType;

public class AnObjDtsBusinessType implements DtsBusinessType {
  @Override
  public String getBusinessTypeCode() {
    return "hrptmc_analyseobject";
  }

  @Override
  public String getBusinessTypeName() {
    return ResManager.loadKDString("HR分析对象", "AnObjDtsBusinessType_0",
        "hrmp-hrptmc-business");
  }
}
