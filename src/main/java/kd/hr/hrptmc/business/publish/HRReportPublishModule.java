package kd.hr.hrptmc.business.publish;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 报表发布
 */
@SdkModule(cloud = "hrmp",
		app = "hrptmc",
		name = "hr.hrptmc.business.publish",
		desc = "报表发布",
		includePackages = "kd.hr.hrptmc.business.publish")
public class HRReportPublishModule implements Module {
}
