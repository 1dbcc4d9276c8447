/*
 * Drives a popup form that edits the "treeentryentity" tree of sign rows for one pack-scheme
 * entry, whose id arrives as the "entryId" custom parameter. For scheme types VAR_3 and VAR_4, a
 * new form is first filled with a copy of the matching template tree read from eafc_packsch_ent.
 * The newentry and insertentry operations are cancelled and replaced by a sign list from
 * eafc_sign_management. The list's close callback turns the selection into rows under the current
 * row. Changing "ispack" on a row with children asks for confirmation, with the page cache
 * carrying the new value to confirmCallBack, which pushes it to every descendant. Save writes the
 * entry id into each row.
 */
package kd.eafc.syset.formplugin.packscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.constant.syset.EafcPackschEntConstant;
import kd.eafc.common.constant.syset.EafcSignManagementConstant;

public class EafcPackSchPopFormPlugin extends AbstractFormPlugin {

    // 标识选择签名的回调
    public static final String SIGN_SELECT_CALL_BACK = "sign_select_callBack";
    /**
     * Field keys used both by the TableValueSetter columns and as the map keys read back in
     * buildTreeEntry.
     */
    public static final String SIGN = "sign";
    public static final String SIGNNAME = "signname";
    /**
     * Page-cache key that carries the new "ispack" value from propertyChanged across the
     * asynchronous confirm dialog to confirmCallBack.
     */
    private static final String EAFC_ISPACK_CACHE_KEY = "eafc_ispack_cache_key";
    /**
     * Custom-parameter key under which the bill id is handed to the multi-select sign list.
     */
    private static final String EAFC_BILLID = "billId";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化签标默认值
        Long packEntryId = (Long) this.getView().getFormShowParameter().getCustomParam("entryId");
        // The caller must pass "entryId" as a Long for this cast to succeed; the same value is
        // written to every row again on save.
        this.getModel().setValue("packid", packEntryId);
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // Only these two scheme types start from a template; any other type opens with an empty
        // tree.
        if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type) || EafcPackSchemeConstant.Type.VAR_4.getValue().equals(type)) {
            buildPackTemplate();
        }
        this.getView().updateView("treeentryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tree is shown fully expanded each time data is bound, then the root-creation button
        // is hidden for template-based types.
        this.setCollapse(false);
        initButtonVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Creating a root opens the sign list in single-select mode; inserting children switches
        // to multi-select.
        boolean isMultiSelect = false;
        switch (operateKey) {
            case "newentry":
                // 新建根节点时，只能有一个根节点
                args.setCancel(true);
                DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                // A second root is refused, so the tree always has at most one top-level row
                // created through this button.
                if (!CollectionUtils.isEmpty(coll)) {
                    this.getView().showTipNotification("XML内容结构配置中已存在根节点，请选中父节点进行插入子级操作。");
                    return;
                }
                // In single-select mode chooseSign limits the list to elementtype VAR_A signs.
                this.chooseSign(isMultiSelect);
                break;
            case "insertentry":
                // 插入子级，可多选
                args.setCancel(true);
                isMultiSelect = true;
                // The selected signs become children of the current row, because getEntryValues
                // uses that row's id as their pid.
                this.chooseSign(isMultiSelect);
                break;
            case "deleteentry":
                // 系统预置类不能删除
                this.checkDelete(args);
                break;
            case "donothing_expand":
                // 全部展开
                this.setCollapse(false);
                break;
            case "donothing_collapse":
                // 全部折叠
                this.setCollapse(true);
                break;
            case "save":
                // 回写封装分录id
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection treeColl = dataEntity.getDynamicObjectCollection("treeentryentity");
                // The rows are stamped before the save proceeds, so every row saved from this
                // popup points to the same pack entry.
                Long packEntryId = (Long)this.getView().getFormShowParameter().getCustomParam("entryId");
                for (DynamicObject entry : treeColl) {
                    entry.set("packentryid", packEntryId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Refreshes the grid so rows added in batches become visible in the tree.
        this.getView().updateView("treeentryentity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SIGN_SELECT_CALL_BACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();  // 获取返回值
            // A null result means the list was closed without a selection, so the tree is left
            // unchanged.
            if(returnData == null) {
                return;
            }
            this.setEntryValue(returnData);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "ispack":
                // 修改当前取签标识及其子级的封装标识
                boolean isPack = (boolean) e.getChangeSet()[0].getNewValue();
                // The current row is taken to be the row whose checkbox just changed; its id is
                // the key looked up among the children.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                // 获取本条取签标识的子集
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                // pid -> List(entry)
                Map<Long, List<DynamicObject>> entryMap = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid")));
                // 获取当前rowid
                Long currentId = entryEntity.get(currentRowIndex).getLong("id");
                // 当前是否有子级
                if (entryMap.get(currentId) != null) {
                    // The confirm dialog answers later in confirmCallBack, so the new value is
                    // kept in the page cache until then. A row without children gets no dialog and
                    // no cache entry, so the change applies to that row alone.
                    IPageCache pageCache = this.getView().getPageCache();
                    pageCache.put(EAFC_ISPACK_CACHE_KEY, String.valueOf(isPack));
                    String tip;
                    if (!isPack) {
                        tip = "关闭封装按钮后，当前元数据以及子级元数据将一并关闭，是否继续？";
                        // Both prompts share the callback id "ispack", and confirmCallBack reads
                        // the direction from the cached value, not from the id.
                        this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("ispack", this));
                    } else {
                        tip = "开启封装按钮后，当前元数据以及子级元数据将一并开启，是否继续？";
                        this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("ispack", this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // This relies on the current row still being the one that was edited when the dialog
        // opened.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // 获取当前行以及子集
        if ("ispack".equals(callBackId)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            Map<Long, List<DynamicObject>> entryMap = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid")));
            IPageCache pageCache = this.getView().getPageCache();
            // The value is read and then removed at once, so a later confirm cannot reuse a stale
            // value.
            String isPackStr = pageCache.get(EAFC_ISPACK_CACHE_KEY);
            // 清空缓存
            pageCache.remove(EAFC_ISPACK_CACHE_KEY);
            // An empty value means no cascade is pending, and the event is ignored.
            if (StringUtils.isNotEmpty(isPackStr)) {
                boolean isPack = Boolean.parseBoolean(isPackStr);
                // beginInit/endInit bracket the writes so the revert on the "No" path does not
                // re-enter propertyChanged and open another dialog.
                this.getModel().beginInit();
                // On "Yes", only the descendants are updated, since the current row already holds
                // the new value. On any other answer, the current row is set back to the opposite
                // of the cached value.
                if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                    DynamicObject currentEntry = entryEntity.get(currentRowIndex);
                    Long currentId = currentEntry.getLong("id");
                    // 修改当前封装标识以及子集封装标识
                    this.setFeildsPackStatus(entryMap, currentId, isPack);
                } else {
                    // 还原当前封装标识
                    this.getModel().setValue("ispack", !isPack, currentRowIndex);
                }
                this.getModel().endInit();
                // The descendants were changed directly on their DynamicObjects, so the grid must
                // be refreshed to show them.
                this.getView().updateView("treeentryentity");
            }
        }
    }

    /**
     * 设置树形子级的封装标识
     * @param entryMap
     * @param currentId
     * @param isPack
     */
    private void setFeildsPackStatus(Map<Long, List<DynamicObject>> entryMap, Long currentId, boolean isPack){
        // Depth-first walk over the pid-to-children map; the starting node itself is not touched.
        // Example: map {1:[B(2),C(3)], 2:[D(4)]} starting at 1 sets B, then D, then C.
        List<DynamicObject> childEntries = entryMap.get(currentId);
        if (childEntries == null) {
            return;
        }
        for (DynamicObject entry : childEntries) {
            entry.set("ispack", isPack);
            Long currId = entry.getLong("id");
            // 递归
            this.setFeildsPackStatus(entryMap, currId, isPack);
        }
    }

    /**
     * 检查选中的行是否可以删除
     */
    private void checkDelete(BeforeDoOperationEventArgs args) {
        // The grid's selected indexes are used directly as positions in the entry collection.
        DynamicObjectCollection treeColl = this.getModel().getEntryEntity("treeentryentity");
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        int[] selectRows = grid.getSelectRows();
        for (int row : selectRows) {
            DynamicObject entry = treeColl.get(row);
            boolean isModify = entry.getBoolean("ismodify");
            // One row with ismodify false cancels the whole delete. Rows copied from the template
            // are created with ismodify false, so they cannot be removed.
            if (!isModify) {
                this.getView().showTipNotification("选中行中包含系统预置元数据节点，不可以删除，请重新选择。");
                args.setCancel(true);
                return;
            }
        }
    }

    private void initButtonVisible(){
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // With no "type" parameter the newentry button stays visible.
        if (type != null) {
            if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type) || EafcPackSchemeConstant.Type.VAR_4.getValue().equals(type)) {
                // 明细封装维度与模板封装维度不可以新建
                this.getView().setVisible(false, new String[]{"newentry"});

            }
        }
    }
    private void setCollapse(boolean isCollapse){
        // Collapse state is applied to the tree grid control and then pushed to the view.
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        grid.setCollapse(isCollapse);
        this.getView().updateView("treeentryentity");
    }

    /**
     * 设置树形单据体的字段值
     * @param returnData
     */
    private void setEntryValue(Object returnData){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "eafcBillId" comes from the caller's custom parameters.
        String eafcBillId = (String)formShowParameter.getCustomParam("eafcBillId");
        Map<String, String> fieldsMap = null;
        // An empty bill id leaves fieldsMap null, so getEntryValues drops any selected id that is
        // not an enabled sign.
        if(!eafcBillId.isEmpty()){
            fieldsMap = getFieldsMap(eafcBillId);
        }
        // Only enabled signs are loaded; a selected sign that is not enabled takes the bill-field
        // path below.
        Map<Long, DynamicObject> signMap = this.getSignManagementMap();
        List<Map<String, Object>> entryMapList = this.getEntryValues(returnData, signMap, fieldsMap, eafcBillId);
        // Nothing is added when the selection produced no rows.
        if(!entryMapList.isEmpty()) {
            this.buildTreeEntry(entryMapList);
        }
    }

    /**
     * 获取封装树实体要设置的字段值
     * @param returnData
     * @param signMap
     * @param fieldsMap
     * @param eafcBillId
     * @return
     */
    private List<Map<String, Object>> getEntryValues(Object returnData, Map<Long, DynamicObject> signMap, Map<String, String> fieldsMap,  String eafcBillId){
        // 获取将要设置的树实体字段值
        // 获取当前主treeid
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // With an empty tree, pid stays 0 and the new rows become top-level. Otherwise each new
        // row is a child of the current row.
        DynamicObjectCollection treeCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Long pid = 0L;
        if (!treeCollection.isEmpty()) {
            DynamicObject currentRow = treeCollection.get(currentRowIndex);
            pid = currentRow.getLong("id");
        }
        List<Map<String, Object>> entryMapList = new ArrayList<>(10);
        // Any return type other than a ListSelectedRowCollection yields an empty list.
        if(returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
            List<Object> signIdList = new ArrayList<>(returnColl.size());
            // Rows are indexed by primary key so the bill-field path can read the selected row's
            // number.
            Map<Object, ListSelectedRow> rowMap = new HashMap<>(returnColl.size());
            for (ListSelectedRow listSelectedRow : returnColl) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                signIdList.add(primaryKeyValue);
                rowMap.put(primaryKeyValue, listSelectedRow);
            }
            for (Object signId : signIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("pid", pid);
                // The primary key is cast to Long to look it up among the loaded signs.
                DynamicObject signDyObj = signMap.get(((Long) signId));
                if(signDyObj != null) {
                    map.put("sign", signDyObj.getLong("id"));
                    // Preset signs map to sign type VAR_1 and user-defined ones to VAR_2.
                    map.put("signType", signDyObj.getBoolean("issyspreset") ?
                            EafcPackschEntConstant.Signtype.VAR_1.getValue() : EafcPackschEntConstant.Signtype.VAR_2.getValue());
                    map.put("signName", signDyObj.getString("name"));
                    map.put("elementType", signDyObj.getString("elementtype"));
                    map.put("valTakingLogic", signDyObj.getString("valtakinglogic"));
                    // Here isList takes the sign's "iscycle" value read as a string, while the
                    // bill-field path below stores Boolean false.
                    map.put("isList", signDyObj.getString("iscycle"));
                } else{
                    // Without a bill field map, a selection that is not a known sign is skipped.
                    if(fieldsMap == null) {
                        continue;
                    }
                    ListSelectedRow listSelectedRow = rowMap.get(signId);
                    // The selected row's number is used as the bill field name; its caption comes
                    // from fieldsMap and is null when the name is not there.
                    String signNum = listSelectedRow.getNumber();
                    String signName = fieldsMap.get(signNum);
                    String replaceNum = signNum.replace(".", "_");
                    // Dots become underscores in the expression. Example: bill "bill_x" and number
                    // "entry.amount" give "${bill_x.entry_amount!''}".
                    String valTakingLogic = "${"+eafcBillId+"." + replaceNum + "!''}";
                    // Sign id 0 marks a row built from a bill field and not from a sign record.
                    map.put("sign", 0L);
                    map.put("signType", EafcPackschEntConstant.Signtype.VAR_2.getValue());
                    map.put("signName", signName);
                    map.put("elementType", EafcSignManagementConstant.Elementtype.VAR_B.getValue());
                    map.put("valTakingLogic", valTakingLogic);
                    map.put("isList", false);

                }
                entryMapList.add(map);
            }
        }
        return entryMapList;
    }

    /**
     * 1.获取元数据实体
     * 2.遍历出属性字段获取字段名称以及别名
     * @param eafcBillId 单据标识
     * @return 字段名称与别名键值对
     */
    private static Map<String, String> getFieldsMap(String eafcBillId) {
        // 字段name-caption Map
        Map<String, String> fieldsMap = new HashMap<>(16);
        // An empty bill id returns an empty map and no metadata lookup is made.
        if (StringUtils.isEmpty(eafcBillId)) {
            return fieldsMap;
        }
        MainEntityType billMeta = EntityMetadataCache.getDataEntityType(eafcBillId);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // The filter fields of the bill's main entity supply the name-to-caption pairs. The
        // caption is taken in the current locale, and a repeated field name keeps the last
        // caption.
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(billMeta);
        for (FilterField filterField : filterFields) {
            fieldsMap.put(filterField.getFieldName(), filterField.getCaption().getLocaleValue());
        }
        return fieldsMap;
    }

    /**
     * 获取已启用的取签标识
     * @return 取签标识id与动态对象的键值对
     */
    private Map<Long, DynamicObject> getSignManagementMap(){
        // Only signs whose "enable" equals VAR_1 are loaded, keyed by id for lookup by selected
        // primary key.
        QFilter filter = new QFilter("enable", "=", EafcSignManagementConstant.Enable.VAR_1.getValue());
        DynamicObject[] signDyObjs = BusinessDataServiceHelper.load("eafc_sign_management",
                "id,number,name,creator,modifier,enable,createtime,modifytime,masterid," +
                        "issyspreset,elementtype,businesstype,signclassify,valtakinglogic,attributes, iscycle", new QFilter[]{filter});
        Map<Long, DynamicObject> signDyMap = new HashMap<>(signDyObjs.length);
        for (DynamicObject signDyObj : signDyObjs) {
            signDyMap.put(signDyObj.getLong("id"), signDyObj);
        }
        return signDyMap;
    }

    /**
     * 构建树形实体
     * @param entryMapList 需要设置的字段值
     */
    private void buildTreeEntry(List<Map<String, Object>> entryMapList){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The setter's columns are declared in the order that each addRow array must follow.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("pid", new Object[0]);
        setter.addField(SIGN, new Object[0]);
        setter.addField(SIGNNAME, new Object[0]);
        setter.addField("signtype", new Object[0]);
        setter.addField("elementtype", new Object[0]);
        setter.addField("valtakinglogic", new Object[0]);
        setter.addField("islist", new Object[0]);

        for (Map<String,Object> entryMap : entryMapList) {
            // The map keys use camel case ("signName", "signType"), unlike the field keys they
            // fill; a mismatched key would leave the column null.
            setter.addRow(new Object[]{entryMap.get("pid"), entryMap.get(SIGN), entryMap.get("signName"), entryMap.get("signType"),
                    entryMap.get("elementType"), entryMap.get("valTakingLogic"), entryMap.get("isList")});
        }
        // All selected rows are created in one batch call.
        model.batchCreateNewEntryRow("treeentryentity", setter);
    }

    /**
     * 打开元数据标识列表选择
     * 插入按钮需要多选
     * @param isMultiSelect 是否多选
     */
    private void chooseSign(boolean isMultiSelect){
        // The list opens on eafc_sign_management, single- or multi-select according to the caller.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eafc_sign_management", isMultiSelect);
        listShowParameter.setHasRight(true);
        // The callback id ties the list's close event back to closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, SIGN_SELECT_CALL_BACK));
        // A root row may only be a sign of element type VAR_A.
        if(!isMultiSelect) {
            QFilter filter = new QFilter("elementtype", "=", EafcSignManagementConstant.Elementtype.VAR_A.getValue());
            listShowParameter.getListFilterParameter().setFilter(filter);
        }else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The caller is expected to pass "ispackbybstype" as a Boolean, and it is unboxed
            // directly in the test below.
            Boolean isPackByBsType = (Boolean)formShowParameter.getCustomParam("ispackbybstype");
            if (isPackByBsType) {
                String eafcBillId = (String) formShowParameter.getCustomParam("eafcBillId");
                // 单据标识随列表参数传给选择列表使用
                listShowParameter.setCustomParam(EAFC_BILLID, eafcBillId);
            }
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 获取模板
     * @return 树形结构树实体集合
     */
    private DynamicObjectCollection getPackTemplate(){
        // The dimension filter depends on the form's "type" parameter.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        QFilter filter = new QFilter("istemplate", "=", true);
        // Type VAR_3 reads the dimension VAR_B template and type VAR_4 reads dimension VAR_A.
        if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type)) {
                filter.and("dimension", "=", EafcPackschEntConstant.Dimension.VAR_B.getValue());
            } else if (EafcPackSchemeConstant.Type.VAR_4.getValue().equals(type)) {
                filter.and("dimension", "=", EafcPackschEntConstant.Dimension.VAR_A.getValue());
            } else {
                // 一个永远不会为true的做为一个过滤条件
                filter.and("1", "!=", "1");
            }

        // Rows come back ordered by rowseq, and buildTreeNode links them in that order.
        return QueryServiceHelper.query("eafc_packsch_ent",
                "id,parententryid,sign,signname,signtype,ispack,mapping,islist" +
                        ",valtakinglogic,packentryid,elementtype,dimension,istemplate", new QFilter[] {filter}, "rowseq asc");
    }

    /**
     * 初始化封装模板
     */
    private void buildPackTemplate(){
        DynamicObjectCollection packTemplateColl = this.getPackTemplate();
        // Without template rows the tree stays empty.
        if (packTemplateColl.isEmpty()) {
            return;
        }
        // Both maps use the template row id as a string, matching the string ids inside TreeNode.
        Map<String, DynamicObject> packTemplateMap = new HashMap<>(packTemplateColl.size());
        Map<String, TreeNode> nodeMap = new HashMap<>(packTemplateColl.size());
        List<TreeNode> treeNodeList = new ArrayList<>(packTemplateColl.size());
        // packTemplateMap: id -> 模板分录, nodeMap: id -> 树节点
        for (DynamicObject entry : packTemplateColl) {
            String pid = entry.getString("parententryid");
            String id = entry.getString("id");
            TreeNode node = new TreeNode(pid, id, "");
            treeNodeList.add(node);
            nodeMap.put(id, node);
            packTemplateMap.put(id, entry);
        }

        // The flat rows are linked into a tree, and only the returned root's subtree is copied.
        TreeNode treeNode = this.buildTreeNode(treeNodeList, nodeMap);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Unlike buildTreeEntry, this setter also fills id, dimension, ismodify and ispack, so
        // child rows can point to parent ids set here.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("id", new Object[0]);
        setter.addField("pid", new Object[0]);
        setter.addField(SIGN, new Object[0]);
        setter.addField(SIGNNAME, new Object[0]);
        setter.addField("signtype", new Object[0]);
        setter.addField("elementtype", new Object[0]);
        setter.addField("valtakinglogic", new Object[0]);
        setter.addField("islist", new Object[0]);
        setter.addField("dimension", new Object[0]);
        setter.addField("ismodify", new Object[0]);
        setter.addField("ispack", new Object[0]);


        // The copy starts at the root with pid 0, making the root a top-level row.
        this.buildNewTreeEntry(treeNode, packTemplateMap, 0L, setter);
        // 将树形实体映射到视图
        model.batchCreateNewEntryRow("treeentryentity", setter);
    }

    /**
     * 递归地按模板树生成新的分录行
     */
    private void buildNewTreeEntry(TreeNode treeNode, Map<String, DynamicObject> packTemplateMap, Long pid, TableValueSetter setter){
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // VAR_3 gives dimension VAR_B and any other type gives VAR_A.
        String dimension = EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type) ?
                EafcPackSchemeConstant.Dimension.VAR_B.getValue() : EafcPackSchemeConstant.Dimension.VAR_A.getValue();
        // 生成新的分录id
        long newEntryId = DB.genLongId("t_eafc_packsch_ent");
        String id = treeNode.getId();
        DynamicObject originalEntry = packTemplateMap.get(id);
        // Rows are added parent-first, in pre-order. ismodify is set to false so checkDelete
        // treats them as preset rows.
        setter.addRow(new Object[]{newEntryId, pid, originalEntry.get("sign"), originalEntry.get("signname"), originalEntry.get("signtype")
                , originalEntry.get("elementtype"), originalEntry.get("valtakinglogic"), originalEntry.get("islist"), dimension, false, originalEntry.get("ispack")});

        List<TreeNode> childrenNodes = treeNode.getChildren();
        if (childrenNodes != null) {
            for (TreeNode childNode : childrenNodes) {
                this.buildNewTreeEntry(childNode, packTemplateMap, newEntryId, setter);
            }
        }
    }

    /**
     * 将列表的treeEntry结构树键值对设置成TreeNode对象结构树
     * @param treeNodeList treeEntry 树列表
     * @param nodeMap treeEntry 树键值对
     * @return 根节点
     */
    private TreeNode buildTreeNode(List<TreeNode> treeNodeList, Map<String, TreeNode> nodeMap){
        // A parent id of null or "0" marks a root, and if there are several roots the last one
        // wins. A node whose parent id is not among the template rows is linked nowhere and is not
        // copied.
        TreeNode rootNode = new TreeNode();
        for (TreeNode node : treeNodeList) {
            String parentId = node.getParentid();
            if (parentId != null && !parentId.equals("0")) {
                TreeNode parentNode = nodeMap.get(parentId);
                if (parentNode != null) {
                    parentNode.addChild(node);
                }
            } else {
                rootNode = node;
            }
        }
        return rootNode;
    }

}
