package kd.hr.hrptmc.business.preindex;

import java.util.List;

import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

/**
 * 预置指标service
 */
public interface IPresetIndexService {

    /**
     * 预置指标计算
     */
    List<Object> calculate(PresetIndexBusinessServiceParam presetIndexBusinessServiceParam);

}
