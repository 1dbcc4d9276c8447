/*
 * Assigns each new or copied scan-label mapping bill a daily running number and blocks saving an
 * invalid mapping table. Numbers come from a counter in a shared distributed cache keyed by the
 * current date, so all forms draw from one sequence per day. Before a save, the fpy_entryentity
 * table must have rows, and no scan label number or name may map to more than one label name;
 * otherwise the save is cancelled with a tip.
 */
package kd.eafc.syset.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ScanLabelConfigFormPlugin extends AbstractCommonFormPlugin {
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Shared by all instances; the counter itself lives in the cache, not in this class.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final String REDIS_KEY="scanlabelconfig:no";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billNo = getBillNo();
        getModel().setValue("number", billNo);
    }

    private String getBillNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the counter after adding one, so the first call of a day gives 1. The
        // 24-hour expiry is set again on every call.
        long incr = CACHE.incrBy(REDIS_KEY + date, 1);
        CACHE.expireAfter(REDIS_KEY + date, 24 * 3600);
        // For example, the seventh number of a day is YXBQ_ followed by the yyyyMMdd date and 007;
        // past 999 the counter prints with more digits.
        return String.format("YXBQ_%s%03d", date, incr);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy gets a fresh number from the same daily counter rather than the source bill's. A
        // number is used up even if the bill is never saved.
        String billNo = getBillNo();
        getModel().setValue("number", billNo);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            DynamicObjectCollection entryList = getModel().getEntryEntity("fpy_entryentity");
            if (entryList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写影像文档标签映射", "ScanLabelConfigFormPlugin_0", "eafc-syset", new Object[0]));
                args.setCancel(true);
                return;
            }

            Pair<String, String> repeatInfo = getRepeatInfo(entryList);
            if (repeatInfo != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：%s，只能映射一个档案文档标签", "ScanLabelConfigFormPlugin_1", "eafc-syset", new Object[0]), repeatInfo.getLeft(), repeatInfo.getRight()), 10000);
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns the field caption and value of the first scan number or name mapped to two different
     * label names, or null if there is none. The same pair on several rows is allowed, since the
     * sets ignore duplicates, and a row with an empty number or name skips that check. Example:
     * rows (A, x) and (A, y) give the set {x, y} for A, which returns the number caption with A.
     */
    public Pair<String, String> getRepeatInfo(DynamicObjectCollection entryList) {
        Map<String, Set<String>> scanNumToLabelNames = new HashMap<>();
        Map<String, Set<String>> scanNameToLabelNames = new HashMap<>();
        for (DynamicObject entry : entryList) {
            String fpyScanNum = entry.getString("fpy_scan_num");
            String fpyScanName = entry.getString("fpy_scan_name");
            String fpyLabelName = entry.getString("fpy_label_name");
            if (StringUtils.isNotEmpty(fpyScanNum)) {
                Set<String> labelNames = scanNumToLabelNames.computeIfAbsent(fpyScanNum, k -> new HashSet<>());
                labelNames.add(fpyLabelName);
                if (labelNames.size() > 1) {
                    return Pair.of(ResManager.loadKDString("影像标签编码", "ScanLabelConfigFormPlugin_2", "eafc-syset", new Object[0]), fpyScanNum);
                }
            }

            if (StringUtils.isNotEmpty(fpyScanName)) {
                Set<String> labelNames = scanNameToLabelNames.computeIfAbsent(fpyScanName, k -> new HashSet<>());
                labelNames.add(fpyLabelName);
                if (labelNames.size() > 1) {
                    return Pair.of(ResManager.loadKDString("影像标签名称", "ScanLabelConfigFormPlugin_3", "eafc-syset", new Object[0]), fpyScanName);
                }
            }
        }

        return null;
    }
}
