// Stand-in for the host platform's internationalisation service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        return new InteServiceImpl().getEnabledLang();
    }
}
