package kd.eafc.common.constant.syset;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 档案组织结构（eafc_org_structure）常量
 */
public interface EafcOrgStructureConstant {

    /**
     * 实体类型
     */
    MainEntityType DT = EntityMetadataCache.getDataEntityType("eafc_org_structure");
}
