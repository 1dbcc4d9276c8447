/*
 * Sets up the tree list used to pick archive organizations. When the list opens, the
 * include-child-organizations box is checked from the isIncludeAllSub parameter or, under a Galaxy
 * license, regardless of it, and the hint of the filter container is removed. getOrgBizList reads
 * organization business types from bos_org_biz into number and name maps, and setOrgBizComboEdit
 * turns such a list into the items of the cmborgtypelst combo.
 */
package kd.eafc.syset.formplugin.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.org.utils.GalaOrBSLicenseJudgeUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 档案组织树列表插件
 *
 */
public class EafcOrgF7ViewListFormPlugin extends StandardTreeListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // 设置包含子组织按钮
        enableIncludeSubOrgButton(customParams);

        // 去除原有的过滤栏中的提示
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Setting the tips property to null clears the hint shown in the filter container.
        proxy.setFieldProperty("filtercontainerap", "tips", null);

    }

    private void enableIncludeSubOrgButton(Map<String, Object> customParams) {
        Object isIncludeAllSub = customParams.get("isIncludeAllSub");
        // The parameter is parsed from its text, so Boolean.TRUE or "true" in any case checks the
        // box, and any other value leaves it as it is.
        if (isIncludeAllSub != null && Boolean.parseBoolean(isIncludeAllSub.toString())) {
            getView().getModel().setValue("chkincludechild", Boolean.TRUE);
            getView().updateView("chkincludechild");
        }

        if (GalaOrBSLicenseJudgeUtils.isGalaxyLicense()) {
            getView().getModel().setValue("chkincludechild", Boolean.TRUE);
        }
    }

    private List<Map<String, String>> getOrgBizList(Map<String, Object> customParams) {
        QFilter baseFilter = new QFilter("isbasetype", "=", Boolean.TRUE);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);

        // Types of category "1" are listed, plus the one with id 1 unless showAdminOrgViewType is
        // given as something other than "true"; e.g. an absent or blank parameter keeps id 1,
        // while "false" drops it.
        QFilter categoryFilter = new QFilter("category", "=", "1");
        boolean showAdminOrgViewType = true;
        Object showAdminOrgViewTypeParam = customParams.get("showAdminOrgViewType");
        if (StringUtils.isNotBlank(showAdminOrgViewTypeParam)) {
            showAdminOrgViewType = Boolean.parseBoolean(showAdminOrgViewTypeParam.toString());
        }
        if (showAdminOrgViewType) {
            QFilter adminFilter = new QFilter("id", "=", 1L);
            categoryFilter = categoryFilter.or(adminFilter);
        }
        QFilter filters[] = {baseFilter, enableFilter, visiableFilter, categoryFilter};

        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache(
                "bos_org_biz",
                "id,fnumber,fname",
                filters,
                "fnumber");

        // A null or empty result gives an empty list.
        if (bizMap == null || bizMap.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Map<String, String>> bizList = new ArrayList<>(bizMap.size());
        Map<String, String> map = null;
        for (Iterator<Map.Entry<Object, DynamicObject>> bizIterator = bizMap.entrySet().iterator(); bizIterator.hasNext(); ) {
            Map.Entry<Object, DynamicObject> entry = bizIterator.next();
            DynamicObject bizObj = entry.getValue();
            // Each type becomes its own two-entry map holding number and name, added in the map's
            // iteration order.
            map = new HashMap<>(2);
            map.put("number", bizObj.getString("fnumber"));
            map.put("name", bizObj.getString("fname"));
            bizList.add(map);
        }
        return bizList;
    }

    private void setOrgBizComboEdit(List<Map<String, String>> bizList) {
        // An empty list returns early and leaves the combo's items as they are.
        if (Utils.isListEmpty(bizList)) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) getView().getControl("cmborgtypelst");
        List<ComboItem> comboItems = new ArrayList<>(bizList.size());
        ComboItem item = null;
        Map<String, String> map = null;
        for (Iterator<Map<String, String>> bizIterator = bizList.iterator(); bizIterator.hasNext(); ) {
            map = bizIterator.next();
            item = new ComboItem();
            // The business type number becomes the stored value and its name the displayed
            // caption.
            item.setValue(map.get("number"));
            item.setCaption(new LocaleString(map.get("name")));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

}
