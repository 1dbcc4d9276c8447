/*
 * Drives the pack scheme edit form, whose tree entry treeentryentity holds the pack structure, and
 * links each tree node to a separate eafc_packsch record through that record's packid field.
 * Listeners added at registration narrow the F7 choices for businesstype and associatedbstype, and
 * afterBindData expands the tree and pins the naming fields on root nodes. Before save it rejects
 * Type.VAR_4 nodes when the dimension is Dimension.VAR_B. Before the delete-node operation it
 * caches the selected node ids in the page cache, and afterDoOperation reads them back to delete
 * the linked eafc_packsch records. The set-template operation checks the current row, then opens
 * eafc_packsch modally and edits the linked record when one exists.
 */
package kd.eafc.syset.formplugin.packscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.constant.syset.EafcPackschConstant;

/**
 * 包方案表单插件
 */
public class EafcPackSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Action id given to the CloseCallBack of the eafc_packsch popup opened by
     * openEafcPackSchSettingPop.
     */
    public static final String PACK_SCHEMEXML_CALLBACK = "pack_schemexml_callBack";
    /**
     * Operation key that validates the current tree row and opens the pack scheme popup for it.
     */
    public static final String DONOTHING_SETMATETPL = "donothing_setmatetpl";
    /**
     * Operation key handled twice: beforeDoOperation caches the selected node ids, and
     * afterDoOperation deletes the eafc_packsch records linked to them.
     */
    public static final String PACK_DELETEENTRY = "pack_deleteentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control businessType = this.getView().getControl("businesstype");
        if (businessType instanceof BasedataEdit){
            ((BasedataEdit)businessType).addBeforeF7SelectListener(this);
        }

        Control associatedBsType = this.getView().getControl("associatedbstype");
        if (associatedBsType instanceof  BasedataEdit){
            ((BasedataEdit)associatedBsType).addBeforeF7SelectListener(this);
        }
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Preset schemes are switched to view status before binding, so the form opens read-only.
        boolean isSysPreset = (boolean) this.getModel().getValue("issyspreset");
        if (isSysPreset) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid treeEntity = this.getView().getControl("treeentryentity");
        // Expands every level of the tree instead of showing it collapsed.
        treeEntity.setCollapse(false);
        // Root node naming values are reapplied on each bind, whatever was stored.
        setNamingLogicValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key picks which of the three custom branches runs.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            // 保存
            case "save":
                // 校验包结构不包含“案卷元数据文件”的过滤
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String dimension = dataEntity.getString("dimension");
                // 判断封装维度是文件的情况下
                if (EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                    DynamicObjectCollection treeColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : treeColl) {
                        String type = entry.getString("type");
                        // The loop does not stop at a match, so each Type.VAR_4 node shows the tip
                        // again and cancels again.
                        if (EafcPackSchemeConstant.Type.VAR_4.getValue().equals(type)) {
                            this.getView().showTipNotification("封装维度为文件时，包结构中不可以包含类型“案卷元数据文件”。");
                            args.setCancel(true);
                        }
                    }
                }

                break;
            // 删除包结构节点
            case PACK_DELETEENTRY:
                // 缓存所选节点的id，操作完成后删除对应的包方案
                DynamicObjectCollection treeColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                EntryGrid fileEntity = this.getControl("treeentryentity");
                // The selected rows are indexes into treeColl, so each one picks its tree entry
                // directly.
                int[] selectRows = fileEntity.getSelectRows();
                List<Long> entryIds = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    DynamicObject entry = treeColl.get(selectRow);
                    // A pid of 0 marks a root node, the same test setNamingLogicValue uses.
                    if (entry.getLong("pid") == 0){
                        this.getView().showTipNotification("操作数据中有包结构根节点，不可以删除。");
                        args.setCancel(true);
                    }
                    entryIds.add(entry.getLong("id"));
                }
                IPageCache pageCache = this.getView().getPageCache();
                // The id list is stored as Base64 text so the page cache can hold it until
                // afterDoOperation; for example, selected rows 2 and 5 with ids 101 and 102 cache
                // the list [101, 102].
                pageCache.put("deleteData", SerializationUtils.serializeToBase64(entryIds));
                break;
            // 打开当前行的包方案配置页面
            case DONOTHING_SETMATETPL:
                // The focused row index; openEafcPackSchSettingPop reads it again, so both refer
                // to the same row.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                boolean isPackByBsType = this.getModel().getDataEntity().getBoolean("ispackbybstype");
                // 字段校验
                if(checkFieldsInput(args, currentRowIndex, isPackByBsType)){
                    args.setCancel(true);
                    return;
                }

                // Stays empty unless packing is by business type and the row type is Type.VAR_3;
                // the popup then receives an empty eafcBillId.
                String billId = "";
                // 按适用类别封装
                if (isPackByBsType) {

                    DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                    // 按件生成方式
                    String genByPiece = dynamicObject.getString("genbypiece");
                    DynamicObject entryObj = dynamicObject.getDynamicObjectCollection("treeentryentity").get(currentRowIndex);
                    String type = entryObj.getString("type");
                    // 类型为“目录文件”时取对应的单据标识
                    if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type)) {
                        // 按件生成方式为2时取被关联文件类别的单据标识
                        if (genByPiece.equals("2")) {
                            DynamicObject associatedbsType = entryObj.getDynamicObject("associatedbstype");
                            if (associatedbsType == null) {
                                this.getView().showTipNotification("请先选择被关联文件类别。");
                                args.setCancel(true);
                                return;
                            }
                            billId = associatedbsType.getString("eafc_billid");
                        } else {
                            // The dotted path reads eafc_billid from the referenced businesstype
                            // object.
                            billId = dynamicObject.getString("businesstype.eafc_billid");
                        }
                    }
                }

                // The popup opens from within beforeDoOperation, and the operation itself is left
                // uncancelled.
                openEafcPackSchSettingPop(isPackByBsType, billId);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Deletion runs only after the operation, using the ids cached beforehand, because the
            // selection is read in beforeDoOperation.
            case PACK_DELETEENTRY:
                IPageCache pageCache = this.getView().getPageCache();
                String deleteDataStr = pageCache.get("deleteData");
                if (!deleteDataStr.isEmpty()) {
                    List<Long> entryIds = SerializationUtils.deSerializeFromBase64(deleteDataStr);
                    deletePackEntry(entryIds);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "type":
                // Only the first entry of the change set is used: its row index and new type
                // value.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                String type = (String)e.getChangeSet()[0].getNewValue();
                // 根据不同的类型，对文件后缀做过滤
                reBuildExtensionValue(type, rowIndex);
                break;
            case "businesstype":
                // 清空被关联文件
                clearAssociatedBsType();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data change check lets the form close without an unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取字段对象
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (name){
            case "businesstype":
                String dimension = dataEntity.getString("dimension");
                // 封装维度为 Dimension.VAR_A 时，适用类别排除 DY、FP、HD
                if (EafcPackSchemeConstant.Dimension.VAR_A.getValue().equals(dimension)){
                    String[] arr = {"DY", "FP", "HD"};
                    // Adds a "not in" filter on the category code; other dimensions leave the F7
                    // unfiltered.
                    QFilter filter = new QFilter("eafc_fcategory_code", "not in", arr);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
                break;
            case "associatedbstype":
                // 按类别配置
                setCustomQFilterByBsType(beforeF7SelectEvent, dataEntity);
                break;
            default:
                break;
        }

    }

    /**
     * Requires a business type on the header, otherwise it cancels the F7. A code of "DY" limits
     * the choices to DY, FP and HD, and "PZ" to PZ, DY, FP and HD; any other code adds no filter.
     */
    private void setCustomQFilterByBsType(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject dataEntity) {
        DynamicObject bsTypeObj = dataEntity.getDynamicObject("businesstype");
        if (bsTypeObj == null){
            this.getView().showTipNotification("请先选择适用类别。");
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        String bsType = bsTypeObj.getString("eafc_fcategory_code");
        // 适用类别为 DY 时限定 DY/FP/HD，为 PZ 时限定 PZ/DY/FP/HD
        if ("DY".equals(bsType)) {
            String[] arr = {"DY", "FP", "HD"};
            QFilter filter = new QFilter("eafc_fcategory_code", "in", arr);
            beforeF7SelectEvent.addCustomQFilter(filter);
        } else if ("PZ".equals(bsType)) {
            String[] arr = {"PZ", "DY", "FP", "HD"};
            QFilter filter = new QFilter("eafc_fcategory_code", "in", arr);
            beforeF7SelectEvent.addCustomQFilter(filter);
        }
    }

    /**
     * Clears associatedbstype on every Type.VAR_3 row. Each setValue sits between beginInit and
     * endInit so the clearing is not raised as a property change.
     */
    private void clearAssociatedBsType() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex ++) {
            DynamicObject entry = entryEntity.get(rowIndex);
            String type = entry.getString("type");
            if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type)) {
                this.getModel().beginInit();
                this.getModel().setValue("associatedbstype", null, rowIndex);
                this.getModel().endInit();
            }
        }
    }

    /**
     * 根据不同的类型，对文件后缀做过滤
     *
     * @param type 类型
     * @param rowIndex 行索引
     */
    private void reBuildExtensionValue(String type, int rowIndex) {
        // The combo belongs to this row only, and its item list is rebuilt from every Extension
        // value.
        ComboEdit comboEdit = (ComboEdit) this.getView().getFlexControl("extension", rowIndex);
        EafcPackSchemeConstant.Extension[] extensionEnums = EafcPackSchemeConstant.Extension.getExtensionEnum();
        List<ComboItem> comboItemList = new ArrayList<>(extensionEnums.length);
        for (EafcPackSchemeConstant.Extension extensionEnum : extensionEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(extensionEnum.getValue());
            comboItem.setId(extensionEnum.getValue());
            comboItem.setCaption(new LocaleString(extensionEnum.getName()));
            // 类型为“目录文件”时只显示.eep/.xml后缀；类型为 Type.VAR_2 时显示全部后缀
            if (EafcPackSchemeConstant.Type.VAR_3.getValue().equals(type)) {
                if (extensionEnum.getValue().equals(EafcPackSchemeConstant.Extension.VAR_3.getValue()) ||
                        extensionEnum.getValue().equals(EafcPackSchemeConstant.Extension.VAR_2.getValue())) {
                    comboItem.setItemVisible(true);
                } else {
                    comboItem.setItemVisible(false);
                }
            } else if (EafcPackSchemeConstant.Type.VAR_2.getValue().equals(type)) {
                comboItem.setItemVisible(true);
            }
            comboItemList.add(comboItem);
        }
        // Replaces the items of this row's suffix combo with the rebuilt list.
        comboEdit.setComboItems(comboItemList);
    }
    /**
     * 包结构根节点的【命名逻辑】和【命名方法】设置为固定值。
     */
    private void setNamingLogicValue() {
        DynamicObjectCollection treeColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");

        // Each row with pid 0 gets naminglogic "6" and namingmethod "A", whatever it held before.
        for (int index = 0; index < treeColl.size(); index ++) {
            long pid = treeColl.get(index).getLong("pid");
            if (pid == 0) {
                // 表示当前节点是包结构根节点，设置固定字段
                this.getModel().setValue("naminglogic", "6", index);
                this.getModel().setValue("namingmethod", "A", index);
            }
        }
    }

    /**
     * 打开包方案配置的弹框页面，给弹框页面传递参数
     *
     * @param isPackByBsType 是否按业务类型封装
     * @param billId 实体标识
     */
    private void openEafcPackSchSettingPop(boolean isPackByBsType, String billId) {
        // Re-reads the focused row, the same row checkFieldsInput validated in beforeDoOperation.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Long currentEntryId = entrys.get(entryCurrentRowIndex).getLong("id");
        // 根据条目标识查询包方案，如果能查出来包方案数据，说明此包结构已经配置过方案了，需要把id传入到包方案的页面，用于编辑操作
        QFilter filter = new QFilter("packid", "=", currentEntryId);
        // Loads only the id field; a null result means this node has no linked scheme yet.
        DynamicObject packSchObj = BusinessDataServiceHelper.loadSingle("eafc_packsch", "id", new QFilter[]{filter});
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("eafc_packsch");
        // 以模态方式打开
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // 获取包结构的标识传入到包方案页面，与包方案的packid字段进行关联
        formShowParameter.setCustomParam("entryId", currentEntryId);
        formShowParameter.setCustomParam("type", entrys.get(entryCurrentRowIndex).getString("type"));
        formShowParameter.setCustomParam("ispackbybstype", isPackByBsType);
        formShowParameter.setCustomParam("eafcBillId", billId);
        // With a pkId the popup edits the existing record; without one it opens a new record.
        if (packSchObj != null){
            formShowParameter.setPkId(packSchObj.getLong("id"));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PACK_SCHEMEXML_CALLBACK));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据传入的id，删除包方案数据
     *
     * @param entryIds 条目ID集合
     */
    private void deletePackEntry(List<Long> entryIds){
        // A single "in" query finds the eafc_packsch records of all cached node ids.
        QFilter filter = new QFilter("packid", "in", entryIds);
        DynamicObject[] coll = BusinessDataServiceHelper.load("eafc_packsch","id", new QFilter[]{filter});
        Set<Long> ids = Arrays.stream(coll).map(item -> item.getLong("id")).collect(Collectors.toSet());
        // If no selected node had a linked scheme, the set is empty and nothing is deleted.
        if (!ids.isEmpty()){
            BusinessDataServiceHelper.delete(EafcPackschConstant.DT, ids.toArray());
        }
    }

    /**
     *
     * 1、类型不为 Type.VAR_1 时，文件后缀为必填项；只有文件后缀为.eep/.xml的文件可以进行配置;
     * 2、当按业务类型封装时，适用类别不能为空。
     *
     * @param args args
     * @param currentRowIndex  当前行索引
     * @param isPackByBsType   包按业务类型封装
     * @return boolean
     */
    private boolean checkFieldsInput(BeforeDoOperationEventArgs args, int currentRowIndex, boolean isPackByBsType) {
        // Reads the row type and suffix of the focused row for the three checks that follow.
        String type = this.getModel().getValue("type", currentRowIndex).toString();
        Object extension = this.getModel().getValue("extension", currentRowIndex);
        // Only rows whose type is not Type.VAR_1 must have a suffix chosen.
        if (!EafcPackSchemeConstant.Type.VAR_1.getValue().equals(type) && extension == null) {
            this.getView().showTipNotification("请先选择文件后缀。");
            return true;
        }
        // String.valueOf turns the suffix value into text, and any value other than Extension
        // VAR_2 or VAR_3 stops the operation.
        String fileExtension = String.valueOf(extension);
        if (!(EafcPackSchemeConstant.Extension.VAR_2.getValue().equals(fileExtension)
                || EafcPackSchemeConstant.Extension.VAR_3.getValue().equals(fileExtension))) {
            this.getView().showTipNotification("只有文件后缀为.eep/.xml的文件可以进行配置。");
            return true;
        }
        // 适用类别
        if (isPackByBsType) {
            DynamicObject businessType = this.getModel().getDataEntity().getDynamicObject("businesstype");
            if (businessType == null){
                this.getView().showTipNotification("请先选择适用类别。");
                return true;
            }
        }
        // False means all checks passed and the popup may open.
        return false;
    }
}
