package kd.eafc.common.constant.bos;

/**
 * 平台公共常量
 */
public interface CommonConst {

    /**
     * 根组织ID
     */
    Long ROOT_ORG_ID = 100000L;
}
