/*
 * Edits an archive organization bill. On a new bill it takes the parent from the org_node_select
 * parameter and, for type VAR_2, generates a general number and keeps it in the page cache. That
 * cached number is restored when the type is switched back, and released through EafcOrgUtil when
 * the form closes. eafc_change_parent is kept equal to the id of eafc_parent, both on binding and
 * when the parent is edited. A successful save sets a page-cache flag, which beforeClosed hands
 * back to the opening form.
 */
package kd.eafc.syset.formplugin.org;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang.ObjectUtils;

/**
 * 档案组织编辑界面插件
 *
 */
public class EafcOrgEditPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key for the number generated in afterCreateNewData; propertyChanged and
     * beforeClosed read it again.
     */
    private static final String CACHE_ARCNUMBER_ORG = "CACHE_ARCNUMBER_ORG";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getView() instanceof BillViewForWebApi) {
            // WebApi不需要后续的逻辑
            return;
        }

        FormShowParameter showParameter = getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam("org_node_select");
        // When present, the parameter must be a numeric string; a value of zero or below sets no
        // parent.
        Long nodeSelect = customParam == null ? null : Long.parseLong(customParam.toString());

        if (nodeSelect != null && nodeSelect > 0L) {
            DynamicObject parentObj = QueryUtil.getDynamicObjectOrId("eafc_arc_org", nodeSelect);
            setParent(parentObj);
        }

        String type = (String) getModel().getValue("eafc_type");
        if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(type)) {
            // 档案组织
            String eafcOrgNum = EafcOrgUtil.getEafcOrgNum(new HashSet<>());
            // Caching the number lets propertyChanged put it back after the type is changed away
            // and back, and lets beforeClosed release it.
            getView().getPageCache().put(CACHE_ARCNUMBER_ORG, eafcOrgNum);
            getModel().setValue("eafc_general_num", eafcOrgNum);
        }

    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(true);

        Map<String, Object> map = new HashMap<>();
        // The value is "true" only after a successful save on this page; otherwise null is
        // returned under the same key.
        map.put("EAFC_HAS_DATA_CHANGE_KEY", getPageCache().get("EAFC_HAS_DATA_CHANGE_KEY"));
        getView().returnDataToParent(map);

        // 将加上的档案组织编号缓存去除
        String arcNumberOrg = getPageCache().get(CACHE_ARCNUMBER_ORG);
        // Nothing is released when no number was generated, e.g. for a bill that was opened rather
        // than created with type VAR_2.
        if (StringUtil.isNotBlank(arcNumberOrg)) {
            EafcOrgUtil.removeCacheEafcOrgNum(arcNumberOrg);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object pkValue = getModel().getDataEntity().getPkValue();
        DynamicObject dynamicObject = getModel().getDataEntity();
        long id = dynamicObject.getLong("id");
        // An id of 0 means the bill is not yet saved, so its parent comes only from
        // afterCreateNewData; saved bills reload the parent on each bind.
        if (id != 0) {
            DynamicObject parentOrg = EafcOrgUtil.getParentOrg(id);
            setParent(parentOrg);
        }
    }

    private void setParent(DynamicObject parentOrg) {
        getModel().setValue("eafc_parent", parentOrg);

        // A missing parent sets eafc_change_parent to null here, while clearing the parent in
        // propertyChanged writes 0.
        if (parentOrg == null) {
            getModel().setValue("eafc_change_parent", null);
        } else {
            getModel().setValue("eafc_change_parent", parentOrg.getLong("id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(key)) {
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
            if (!operationResult.isSuccess()){
                return;
            }
            // Stored as the text "true"; a failed save leaves any earlier flag as it was.
            getPageCache().put("EAFC_HAS_DATA_CHANGE_KEY", Boolean.TRUE.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();

        //比较值是否相等
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is compared; when its old and new values are equal,
        // nothing is updated.
        ChangeData changeData = changeSet[0];
        if (ObjectUtils.equals(changeData.getNewValue(), changeData.getOldValue())) {
            return;
        }

        if ("eafc_parent".equals(propertyName)) {
            DynamicObject parent = (DynamicObject) getModel().getValue("eafc_parent");
            if (parent == null) {
                getModel().setValue("eafc_change_parent", 0L);
            } else {
                long parentId = parent.getLong("id");
                getModel().setValue("eafc_change_parent", parentId);
            }

        } else if ("eafc_type".equals(propertyName)) {
            Object type = getModel().getValue("eafc_type");
            if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(type)) {
                // Example: a new bill created as VAR_2 caches number N; switching to another type
                // clears eafc_general_num, and switching back restores N. A bill first created
                // with another type has no cached number, so this writes null.
                getModel().setValue("eafc_general_num", getPageCache().get(CACHE_ARCNUMBER_ORG));
            } else {
                getModel().setValue("eafc_general_num", null);
            }

        }
    }
}
