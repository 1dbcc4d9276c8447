/*
 * Saves a batch of base bills in one SaveServiceHelper call; a null or empty array returns without
 * calling the save service.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础单据数据同步
 */
public class VolumeUtil {

    private VolumeUtil() {
    }

    /**
     * 保存基础单据
     */
    public static void syncBaseBillData(DynamicObject[] baseBills) {
        if (baseBills == null || baseBills.length == 0) {
            return;
        }
        SaveServiceHelper.save(baseBills);
    }
}
