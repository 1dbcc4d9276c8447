/*
 * Validates archive organisation records on save. Unless the operation option marks the save as a
 * synchronised download, each record is checked for duplicate organisation and general-archive
 * numbers, for the fields its type requires, and, where earlier bills exist, for fields that may
 * no longer change. Root-organisation uniqueness is checked for every record, first within the
 * batch and then against stored rows. The disable and enable keys route to their own checks.
 * Errors are attached to each record through addErrorMessage, so one bad record does not stop the
 * others from being checked.
 */
package kd.eafc.syset.opplugin.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.bos.CommonConst;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.util.StringUtil;

/**
 * @desc: 组织架构保存校验
 */
public class EafcOrgValidator extends AbstractValidator {

    /**
     * Dispatches on the operation key; any key other than save, disable or enable passes with no
     * checks.
     */
    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        switch (opKey) {
            case "save":
                checkSave();
                break;
            case "disable":
                checkDisable();
                break;
            case "enable":
                checkEnable();
                break;
        }
    }

    private void checkSave() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        int rootCount = 0;
        // 判断是否为同步下载组织
        OperateOption option = this.getOption();
        // The flag is read as a string that defaults to "false", so the per-field checks below are
        // skipped only when the option value is exactly "true".
        String isSyncOrg = option.getVariableValue("EAFC_IS_SYNC_ORG", Boolean.FALSE.toString());
        List<ExtendedDataEntity> errorData = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            final ExtendedDataEntity dataEntity = dataEntities[i];
            final DynamicObject dynamicObject = dataEntity.getDataEntity();

            // A new record's id is 0, so the exclude-self filter below then matches every stored
            // row.
            final long billId = dynamicObject.getLong("id");
            //统计本次保存中属于根组织的业务单元
            long orgId = dynamicObject.getLong("eafc_orgfield.id");
            // Root records are collected rather than reported at once, because a single root in
            // the batch is allowed; errors are added only when the count exceeds one.
            if (orgId == CommonConst.ROOT_ORG_ID) {
                rootCount++;
                errorData.add(dataEntity);
            }
            //不是同步下载组织的时候才进行下面的校验
            if (!Boolean.TRUE.toString().equals(isSyncOrg)) {
                String arcNumber = dynamicObject.getString("eafc_arcnumber");
                String number = dynamicObject.getString("number");
                String type = dynamicObject.getString("eafc_type");
                final DynamicObject generalOrg = dynamicObject.getDynamicObject("eafc_general_org");
                final String generalNum = dynamicObject.getString("eafc_general_num");
                // Excluding the record's own id keeps a re-save of an unchanged record from
                // matching itself as a duplicate.
                final QFilter filterNoOwn = new QFilter("id", "!=", billId);
                // 机构号是否重复
                if (QueryServiceHelper.exists("eafc_arc_org", filterNoOwn.copy().and("eafc_arcnumber", "=", arcNumber).toArray())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("机构号不能重复", "EafcOrgValidator_0", "eafc-syset", new Object[0]));
                }
                // 全宗号是否重复
                if (QueryServiceHelper.exists("eafc_arc_org", filterNoOwn.copy().and("eafc_general_num", "=", generalNum).and("eafc_type", "=", EafcArcOrgConstant.Type.VAR_2.getValue()).toArray())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("全宗号不能重复", "EafcOrgValidator_1", "eafc-syset", new Object[0]));
                }
                // 机构号是否为空
                if (StringUtil.isBlank(arcNumber)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("机构不能为空", "EafcOrgValidator_2", "eafc-syset", new Object[0]));
                }
                // 所属全宗、全宗号是否为空
                if (EafcArcOrgConstant.Type.VAR_1.getValue().equals(type)) {
                    if (generalOrg == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前为机构,所属全宗不能为空", "EafcOrgValidator_3", "eafc-syset", new Object[0]));
                    }
                } else {
                    if (StringUtil.isBlank(generalNum)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前为全宗,全宗号不能为空", "EafcOrgValidator_4", "eafc-syset", new Object[0]));
                    }
                }
                //存在历史数据时不能对全宗和机构信息进行变更
                checkArcOrgChange(dataEntity);
            }
        }
        // Example: three records in the batch pointing at the root organisation give rootCount 3,
        // and each of the three gets the message; a single such record gets no error here.
        if (rootCount > 1) {
            errorData.stream().forEach(item -> addErrorMessage(item, ResManager.loadKDString("不能存在多个根组织的业务单元", "EafcOrgValidator_5", "eafc-syset", new Object[0])));
        }

        // This pass compares each record with stored rows, catching a root record saved while
        // another row already holds the root organisation; it runs for synchronised downloads too.
        for (int i = 0; i < dataEntities.length; i++) {
            final ExtendedDataEntity dataEntity = dataEntities[i];
            final DynamicObject dataDyObj = dataEntity.getDataEntity();
            // 不能存在多个根组织的业务单元
            long orgId = dataDyObj.getLong("eafc_orgfield.id");
            boolean hasRootOrg  = QueryServiceHelper.exists("eafc_arc_org", new QFilter("eafc_orgfield.id", "=", CommonConst.ROOT_ORG_ID).and("id", "!=", dataDyObj.getLong("id")).toArray());
            // The message is added only when this record itself points at the root organisation
            // and some other stored row does too.
            if (hasRootOrg && CommonConst.ROOT_ORG_ID.equals(orgId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不能存在多个根组织的业务单元", "EafcOrgValidator_5", "eafc-syset", new Object[0]));
            }
        }
    }

    /**
     * @desc: 校验机构、全宗是否允许变更
     * 存在状态不为VAR_9的历史数据时，不能变更是否全宗、机构号、全宗号、所属全宗的数据
     */
    private void checkArcOrgChange(ExtendedDataEntity dataEntity) {
        final DynamicObject currBill = dataEntity.getDataEntity();
        final long billId = currBill.getLong("id");
        // New records have no stored version to compare against, so they are skipped.
        if (billId == 0) return;
        final boolean existsBill = QueryServiceHelper.exists("eafc_arc_org", billId);
        if (existsBill) {
            // The stored version is loaded so its values can be compared with the ones being
            // saved.
            final DynamicObject oldBill = BusinessDataServiceHelper.loadSingle(billId, "eafc_arc_org");
            // Only bills tied to this organisation whose data status is not VAR_9 count as
            // history; if every such bill has status VAR_9, the fields may still change.
            final boolean hasData = QueryServiceHelper.exists("eafc_base_bill", new QFilter("eafc_arcorg", "=", billId).and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue()).toArray());
            final String msg = ResManager.loadKDString("存在历史数据,", "EafcOrgValidator_6", "eafc-syset", new Object[0]);
            if (hasData) {
                if (!StringUtil.equals(oldBill.getString("eafc_type"), currBill.getString("eafc_type"))) {
                    addErrorMessage(dataEntity, msg + ResManager.loadKDString("不可改变是否全宗", "EafcOrgValidator_7", "eafc-syset", new Object[0]));
                }
                if (!StringUtil.equals(oldBill.getString("eafc_arcnumber"), currBill.getString("eafc_arcnumber"))) {
                    addErrorMessage(dataEntity, msg + ResManager.loadKDString("不可改变机构号", "EafcOrgValidator_8", "eafc-syset", new Object[0]));
                }
                if (!StringUtil.equals(oldBill.getString("eafc_general_num"), currBill.getString("eafc_general_num"))) {
                    addErrorMessage(dataEntity, msg + ResManager.loadKDString("不可改变全宗号", "EafcOrgValidator_9", "eafc-syset", new Object[0]));
                }
                // Compared by id, so replacing the owning general archive with a different one
                // counts as a change.
                if (oldBill.getLong("eafc_general_org_id") != currBill.getLong("eafc_general_org_id")) {
                    addErrorMessage(dataEntity, msg + ResManager.loadKDString("不可改变所属全宗", "EafcOrgValidator_10", "eafc-syset", new Object[0]));
                }
            }
        }
    }

    private void checkDisable() {
    }

    private void checkEnable() {
    }

}
