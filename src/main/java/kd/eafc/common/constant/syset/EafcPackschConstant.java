package kd.eafc.common.constant.syset;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 封装配置（eafc_packsch）常量
 */
public interface EafcPackschConstant {

    /**
     * 实体类型
     */
    MainEntityType DT = EntityMetadataCache.getDataEntityType("eafc_packsch");
}
