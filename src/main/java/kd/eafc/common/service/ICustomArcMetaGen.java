package kd.eafc.common.service;

/**
 * 自定义档号生成服务
 */
public interface ICustomArcMetaGen {

    /**
     * 修复流水号：按编号规则（SYS_001…）重建 eafc_common_serial 中的流水记录
     *
     * @param ruleNumbers 编号规则树编码
     */
    void requireSerial(String[] ruleNumbers);
}
