/*
 * Keeps the org-structure records in step with archive org bills. On delete, it removes the
 * structure rows of all deleted orgs in one call. On save, it gives type VAR_2 orgs without a
 * general number a generated one and, unless the EAFC_IS_SYNC_ORG option is "true", rebuilds the
 * org's structure record, recomputes its own and its descendants' full paths, and then writes the
 * resolved parent id back into fpy_parent_arcorg. EafcOrgValidator is registered as the
 * operation's validator.
 */
package kd.eafc.syset.opplugin.org;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.StringUtil;

public class EafcOrgOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EafcOrgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        if ("delete".equals(optKey)) {
            //删除，同步删除组织结构数据
            DynamicObject[] arcOrgDyObjs = e.getDataEntities();
            // 获取档案机构id
            List<Long> arcOrgIds = Arrays.stream(arcOrgDyObjs).map(item -> item.getLong("id"))
                .collect(Collectors.toList());
            DeleteServiceHelper.delete("eafc_org_structure",
                new QFilter("eafc_arcorg", "in", arcOrgIds).toArray());
        } else if ("save".equals(optKey)) {
            DynamicObject[] arcOrgDyObjs = e.getDataEntities();
            for (int i = 0; i < arcOrgDyObjs.length; i++) {
                DynamicObject arcOrgDyObj = arcOrgDyObjs[i];
                long billId = arcOrgDyObj.getLong("id");
                String generalNumber = arcOrgDyObj.getString("eafc_general_num");
                String type = arcOrgDyObj.getString("eafc_type");
                // The generated general number is set on the bill itself, so it is stored with the
                // org.
                if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(type) && StringUtil.isBlank(generalNumber)) {
                    String eafcOrgNum = EafcOrgUtil.getEafcOrgNum(new HashSet<>());
                    arcOrgDyObj.set("eafc_general_num", eafcOrgNum);
                }
                //获取是否同步变量
                OperateOption option = this.getOption();
                // The variable defaults to "false"; only the exact text "true" skips the structure
                // rebuild and the parent write-back.
                String isSyncOrg = option.getVariableValue("EAFC_IS_SYNC_ORG",
                    Boolean.FALSE.toString());
                if (!Boolean.TRUE.toString().equals(isSyncOrg)) {
                    // 重新构建组织
                    updateOrgStruct(arcOrgDyObj, billId);
                    // 更新父节点信息
                    Map<Long, Long> parentIdMap = EafcOrgUtil.getParentIdMap(
                        Collections.singletonList(arcOrgDyObj.getLong("id")));
                    // A null or 0 parent is stored as 0, so the field is overwritten on every save
                    // whether or not a parent exists.
                    Long parentId = parentIdMap.get(billId);
                    if (!(parentId == null || parentId == 0L)) {
                        arcOrgDyObj.set("fpy_parent_arcorg", parentId);
                    } else {
                        arcOrgDyObj.set("fpy_parent_arcorg", 0L);
                    }
                }
            }
        }
    }

    /**
     * Checks that the chosen parent exists, refuses a move under the org's own descendant, writes
     * the basic fields, saves, then computes the full paths and refreshes every descendant's
     * paths. A KDBizException thrown here aborts the save.
     */
    private static void updateOrgStruct(DynamicObject arcOrgDyObj, long billId) {
        //变更后的父节点
        long changeParentId = arcOrgDyObj.getLong("eafc_change_parent");
        // 节点信息校验
        if (changeParentId != 0 && !QueryServiceHelper.exists("eafc_org_structure",
            new QFilter("eafc_arcorg", "=", changeParentId).toArray())) {
            throw new KDBizException(
                ResManager.loadKDString("当前父节点不存在", "EafcOrgOpPlugin_1","eafc-syset",new Object[0]));
        }

        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_org_structure",
            "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_isleaf,eafc_org,eafc_org_parent,eafc_arcorg,eafc_arcorg_parent,eafc_fullnumber,eafc_fullname,eafc_fullfid",
            new QFilter("eafc_arcorg", "=", billId).toArray());
        DynamicObject struct = null;
        if (load.length > 0) {
            struct = load[0];
            // 结构主键信息
            long currentParent = struct.getLong("eafc_arcorg_parent");
            // The descendant check runs only when the parent changes. Example: org A has child B;
            // moving A under B finds B among A's children and throws.
            if (currentParent != changeParentId) {
                Set<Long> structChild = EafcOrgUtil.getStructChild(billId, true);
                if (structChild.contains(changeParentId)) {
                    throw new KDBizException(ResManager.loadKDString(
                        "当前节点不能转移到下级节点,只能同级或转移到上级", "EafcOrgOpPlugin_0","eafc-syset",new Object[0]));
                }
            }
        } else {
            // 新建组织单据
            struct = BusinessDataServiceHelper.newDynamicObject("eafc_org_structure");
        }

        // 基本信息
        struct.set("name", arcOrgDyObj.getString("name"));// 机构层级名称
        struct.set("number", arcOrgDyObj.getString("number"));// 机构层级编码
        struct.set("eafc_arcorg", arcOrgDyObj.getLong("id"));//  归档机构
        // Stores the new parent, or 0 for a root.
        struct.set("eafc_arcorg_parent", changeParentId);// 上级档案机构

        // The structure is saved first, and only afterwards are its full id and number paths
        // queried and written by a second update.
        SaveServiceHelper.save(new DynamicObject[] {struct});
        List<Long> fullIds = EafcOrgUtil.queryFullId(billId);
        List<String> fullNumbers = EafcOrgUtil.convertFullIdToNumber(fullIds);
        // 全编码
        struct.set("eafc_fullnumber",
            fullNumbers.stream().map(String::toString).collect(Collectors.joining("!")));
        // fid
        struct.set("eafc_fullfid",
            fullIds.stream().map(Object::toString).collect(Collectors.joining("!")));
        EafcOrgUtil.updateOrgCache();
        SaveServiceHelper.update(new DynamicObject[] {struct});
        // 下级节点的全路径随之重算
        Set<Long> childIds = EafcOrgUtil.getStructChild(billId, true);
        // The org's own id is removed, so only descendants are reloaded; each is given a new path
        // by setFullPath, and all are written in one update.
        childIds.remove(billId);
        DynamicObject[] children = BusinessDataServiceHelper.load("eafc_org_structure", "id,eafc_arcorg,eafc_fullnumber,eafc_fullfid",
            new QFilter("eafc_arcorg", "in", childIds).toArray());
        for (DynamicObject child : children) {
            EafcOrgUtil.setFullPath(child);
        }
        SaveServiceHelper.update(children);

    }



}
