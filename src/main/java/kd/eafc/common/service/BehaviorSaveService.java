/*
 * Writes one behavior-log record per bill. Each record holds the bill's primary key, its entity
 * name, the behavior code, the current user and a shared time, and all records are saved in one
 * batch.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行为日志：记录对单据的操作行为
 */
public class BehaviorSaveService {

    private static final String BEHAVIOR_LOG = "fpy_behavior_log";

    private BehaviorSaveService() {
    }

    /**
     * 每张单据记一条行为日志
     *
     * @param bills    单据
     * @param behavior 行为编码
     */
    public static void saveBehavior(DynamicObject[] bills, String behavior) {
        // Null or empty input returns before any log object is created or saved.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        // One timestamp serves the whole call, so every log written by a call carries the same
        // time.
        Date now = new Date();
        for (DynamicObject bill : bills) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BEHAVIOR_LOG);
            log.set("fpy_billid", bill.getPkValue());
            log.set("fpy_entity", bill.getDataEntityType().getName());
            log.set("fpy_behavior", behavior);
            log.set("fpy_operator", RequestContext.get().getCurrUserId());
            log.set("fpy_time", now);
            logs.add(log);
        }
        // One save call covers all logs rather than one save per bill.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
