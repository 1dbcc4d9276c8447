/*
 * After an upgrade SQL script runs, this hook remaps permission items for a fixed set of entities,
 * passing old-to-new pairs to the platform permission service and reporting the outcome in an
 * UpgradeResult. It first reads the platform version and reports success without remapping when
 * the major number is 5 or lower or cannot be read. A remap failure is reported as unsuccessful,
 * with the exception's stack trace text as the error info.
 */
package kd.eafc.syset.upgrade.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description: 自定义基础数据权限项接规范改造升级
 */
public class PermissionUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermissionUpgradeService.class);

    @SuppressWarnings("Duplicates")
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Every path returns this one result object, and only the remap failure path marks it
        // unsuccessful.
        UpgradeResult upgradeResult = new UpgradeResult();
        // 5.0及以下版本不进行权限项升级，返回升级成功结果。
        try {
            IndustryVersionInfo version = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
            // Only the part before the first dot is parsed, so "5.0.1" gives 5 and skips the
            // remap, while "6.0" gives 6 and continues; a non-numeric or missing version throws
            // and lands in the catch below.
            if (Integer.parseInt(version.getVersion().split("\\.")[0]) <= 5) {
                log.info("当前苍穹版本小于等于5.0 不升级权限。");
                upgradeResult.setSuccess(true);
                return upgradeResult;
            }
        } catch (Exception e) {
            // 获取版本号失败时不升级权限，返回升级成功结果
            log.error("升级程序获取版本号失败，默认不升级权限。", e);
            upgradeResult.setSuccess(true);
            return upgradeResult;
        }
        // 格式：实体:旧权限项:新权限项
        Set<String> permCfgSet = Sets.newHashSetWithExpectedSize(16);
        permCfgSet.add("fpy_scan_label_conf:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("fpy_scan_label_conf:47150e89000000ac:0=KX5+QVF5+R");
        permCfgSet.add("eafc_inspect_schema:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("eafc_inspect_plan:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("eafc_custom_arcnumber:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("fpy_syset_orgmapp_bill:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("eafc_invsm_aws_image:47150e89000000ac:0=KX5+QVF5+R");
        try {
            log.info("eafc_syset 开始升级权限 ......");
            List<Object[]> oldEntPerItem2NewMapList = Lists.newArrayListWithExpectedSize(permCfgSet.size());
            for (String permCfg : permCfgSet) {
                // Each entry must hold exactly two colons; index 0 is the entity, 1 the old item
                // and 2 the new item.
                String[] split = permCfg.split(":");
                // Row layout is old entity, old item, new entity, new item and a one-element Long
                // array with the strategy entry id; the entity is repeated because items move
                // within the same entity.
                Object[] data = new Object[]{split[0], split[1], split[0], split[2],
                        new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}};
                oldEntPerItem2NewMapList.add(data);
            }
            // 交给权限组件执行升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, null);
            log.info("eafc_syset 升级权限结束 ......");
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            log.error("eafc_syset 权限升级失败");
            // The stack trace text goes into the result so the failure cause reaches the upgrade
            // caller, not only the log.
            upgradeResult.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            return upgradeResult;
        }
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }
}
