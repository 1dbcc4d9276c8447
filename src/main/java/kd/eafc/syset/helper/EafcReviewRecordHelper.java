/*
 * Builds one review-record bill (eafc_reviewrecord) from a source bill and saves it, with one
 * detail entry per inspection row it is given. Both saveReviewRecord overloads follow the same
 * path: genReviewRecordDy fills the header from the source bill and the current request context,
 * addReviewRecordEntry appends the entries, and a single save persists the whole bill. The
 * collection overload keeps only rows whose eafc_manualcheck reads "true", while the single-row
 * overload copies its row without that check.
 */
package kd.eafc.syset.helper;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.syset.utils.CodeRuleUtil;

public class EafcReviewRecordHelper {



    /**
     * Always writes exactly one entry for the given row, without looking at its eafc_manualcheck
     * flag.
     */
    public void saveReviewRecord(DynamicObject baseBill, DynamicObject rowEntity) {
        DynamicObject reviewRecordDy = genReviewRecordDy(baseBill);
        DynamicObjectCollection reviewRecordColl = reviewRecordDy.getDynamicObjectCollection("entryentity");
        addReviewRecordEntry(reviewRecordColl,rowEntity);
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[]{reviewRecordDy});
    }

    public void saveReviewRecord(DynamicObject baseBill, DynamicObjectCollection eafcEntity) {
        DynamicObject reviewRecordDy = genReviewRecordDy(baseBill);
        DynamicObjectCollection reviewRecordColl = reviewRecordDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject rowEntity : eafcEntity) {
            //  判断是否人为检查
            if (!"true".equals(rowEntity.getString("eafc_manualcheck"))) {
                continue;
            }
            addReviewRecordEntry(reviewRecordColl, rowEntity);
        }
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[]{reviewRecordDy});
    }


    private static DynamicObject genReviewRecordDy(DynamicObject baseBill) {
        DynamicObject reviewRecordDy = BusinessDataServiceHelper.newDynamicObject("eafc_reviewrecord");
        // The bill number is drawn from the coding rule of eafc_reviewrecord on every call, so
        // each saved bill gets its own number.
        reviewRecordDy.set("billno", CodeRuleUtil.getCodeRule("eafc_reviewrecord")); //单据编号
        reviewRecordDy.set("eafc_arcorg", baseBill.get("eafc_arcorg")); //档案机构
        reviewRecordDy.set("eafc_book_type", baseBill.get("eafc_book_type")); //归档层次
        reviewRecordDy.set("businesstype", baseBill.get("eafc_business")); //业务类型
        reviewRecordDy.set("fileno", baseBill.get("eafc_file_code")); //文件编号
        reviewRecordDy.set("filesign", baseBill.get("eafc_file_sign")); //文件标识
        // Every record built here starts at step "1".
        reviewRecordDy.set("reviewerstep", "1"); //操作步骤
        // A fresh random UUID per bill, so the two overloads never share a batch number between
        // calls.
        reviewRecordDy.set("batchno", UUID.randomUUID()); //批次号
        reviewRecordDy.set("creator", RequestContext.get().getCurrUserId()); //创建人
        reviewRecordDy.set("reviewerorg", RequestContext.get().getOrgId()); //创建组织
        return reviewRecordDy;
    }

    private static void addReviewRecordEntry(DynamicObjectCollection reviewRecordColl,DynamicObject rowEntity) {
        // 插入单据明细
        DynamicObject item = reviewRecordColl.addNew();
        item.set("inspecttype", rowEntity.get("eafc_inspect_type")); //检查类型
        item.set("inspectitem",rowEntity.get("eafc_inspect_item")); //检查项目
        item.set("inspectresult",rowEntity.get("eafc_inspect_result")); //检查结果
        // The review result is fixed to "1" whatever inspection result was copied on the line
        // above.
        item.set("reviewresult","1"); //审查结果
        item.set("description",rowEntity.get("description")); //描述
    }

}
