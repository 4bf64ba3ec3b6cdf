/*
 * Checks that the service loader finds exactly one Module on the test classpath, and that the
 * SdkModule annotation on it names the hrptmc app and lists this test's package first among its
 * included packages.
 */
package kd.hr.hrptmc.business.publish;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Test;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

public class HRReportPublishModuleTest {

    @Test
    public void hostFindsThePublishModule() {
        List<Module> modules = new ArrayList<>();
        // ServiceLoader reads the Module registrations on the classpath, so a second registration
        // there would break the size check below.
        ServiceLoader.load(Module.class).forEach(modules::add);
        assertEquals(1, modules.size());
        SdkModule declared = modules.get(0).getClass().getAnnotation(SdkModule.class);
        assertEquals("hrptmc", declared.app());
        assertEquals(HRReportPublishModule.class.getPackage().getName(), declared.includePackages()[0]);
    }
}
