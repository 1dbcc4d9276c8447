/*
 * Backs the editing form for one custom archive-number rule: a header that holds the rule kind (a
 * number tree such as SYS_001 to SYS_010) and an entry grid where each row is one code segment. A
 * new bill gets its kind from the CUS_TYPE open parameter, a help text and, for SYS_001 and
 * SYS_002, mandatory segment rows. Before each bind, the dropdown items and each row's format and
 * locks are reset for that kind. Buttons add or remove segments or open modal pickers, and
 * closedCallBack writes each picker's result into the row whose index went out with it. initialize
 * builds the two helpers that every later event relies on.
 */
package kd.eafc.syset.formplugin.arcnumber;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.syset.EafcCustomArcnumberConstant;
import kd.eafc.common.enums.customarc.CustomArcMetaEnums;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.syset.utils.ArcNumberUtil;

/**
 * 自定义档案编号
 */
public class CustomArcNumberBillPlugin extends AbstractCommonBillPlugin {
    /**
     * Key of the add-segment button; the same constant registers its click listener and matches
     * the clicked control's key in click.
     */
    private static String BTN_ADDCARD = "eafc_addcard";
    /**
     * Key of the delete-segment button, used the same way as the add key.
     */
    private static String BTN_DELCARD = "eafc_delcard";
    /**
     * Built in initialize; propertyChanged hands every field change to it.
     */
    private CustomPageChangePlugin pageChangePlugin;
    /**
     * Helper that restores, formats, locks, fills and renumbers entry rows. It is built in
     * initialize, so every handler below that calls it depends on initialize having run first.
     */
    private ArcNumberUtil arcNumberUtil;
    /**
     * Action id on the close callback of the dialog opened by openAttributePage. closedCallBack
     * uses it to write the picked field into the row that was sent with the dialog.
     */
    private static final String CLOSE_BACK_CUSTOM_ARCNUMBER = "CLOSE_BACK_CUSTOM_ARCNUMBER";
    /**
     * Action id on the close callback of the format dialog opened from the eafc_format button. Its
     * result only fills the eafc_format cell of the row that was sent.
     */
    private static final String CLOSE_BACK_FORMAT = "CLOSE_BACK_FORMAT";
    /**
     * Runs only for a new bill. initValue must come first, because createInitEntry reads the
     * number tree that initValue sets and adds no rows when that tree is null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValue();
        createInitEntry();
    }

    /**
     * Restyles before binding, so each row's dropdown items and locks are in place for the first
     * render. It runs for new and loaded bills alike, and afterBindData follows it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initStyle();
    }

    /**
     * Narrows the category picker (eafc_business_mult) by the rule kind already stored in the
     * header's number tree. Both base-data fields reach this hook because registerListener
     * subscribes them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        IDataEntityProperty property = evt.getProperty();
        FormShowParameter showParameter = evt.getFormShowParameter();
        if ("eafc_custom_numtree".equals(property.getName())) {
        } else if ("eafc_business_mult".equals(property.getName())) {
            // The tree's number picks the branch. SYS_003, SYS_004, SYS_006 and SYS_008 force a
            // single category, and SYS_001 and SYS_002 limit which categories can be listed.
            DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
            String numTreeNum = numTree.getString("number");
            String caption = showParameter.getCaption();
            ListShowParameter lsp = (ListShowParameter) showParameter;
            // 这些编号规则的适用分类只能单选
            if ("SYS_003".equals(numTreeNum) ||
                    "SYS_004".equals(numTreeNum) ||
                    "SYS_006".equals(numTreeNum) ||
                    "SYS_008".equals(numTreeNum)) {
                // Only these four kinds change the selection mode. The others keep whatever mode
                // the list parameter already has.
                lsp.setMultiSelect(false);
            }
            // SYS_001 only offers categories whose eafc_category_edit record has aggregation level
            // "2". The SYS_002 branch below uses level "1", and any other kind adds no id filter.
            if ("SYS_001".equals(numTreeNum)) {
                QFilter categoryFilter = new QFilter("eafc_aggregation_level_g", "=", "2");
                DynamicObjectCollection categoryEdits = QueryServiceHelper.query("eafc_category_edit", "eafc_category.id", new QFilter[]{categoryFilter});
                // Ids of 0 are dropped, so an edit record with no linked category adds nothing to
                // the in-list. For example, query rows with ids 12, 0, 15 give [12, 15].
                List<Long> businessTypeIds = categoryEdits.stream().map(d -> d.getLong("eafc_category.id")).filter(id -> id != 0).collect(Collectors.toList());
                if (!businessTypeIds.isEmpty()) {
                    evt.addCustomQFilter(new QFilter("id", "in", businessTypeIds));
                } else {
                    // When no category qualifies, a filter on id 0 is added rather than none, so
                    // the picker is not left unrestricted.
                    evt.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            } else if ("SYS_002".equals(numTreeNum)) {
                // Same lookup as SYS_001, but for aggregation level "1", with the same zero-id
                // handling and the same id-0 fallback when nothing matches.
                QFilter categoryFilter = new QFilter("eafc_aggregation_level_g", "=", "1");
                DynamicObjectCollection categoryEdits = QueryServiceHelper.query("eafc_category_edit", "eafc_category.id", new QFilter[]{categoryFilter});
                List<Long> businessTypeIds = categoryEdits.stream().map(d -> d.getLong("eafc_category.id")).filter(id -> id != 0).collect(Collectors.toList());
                if (!businessTypeIds.isEmpty()) {
                    evt.addCustomQFilter(new QFilter("id", "in", businessTypeIds));
                } else {
                    evt.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            }
        }
    }

    /**
     * Groups row indexes by attribute type, then calls bringValue once per type with the flag
     * false. For example, rows 0, 1 and 3 of type A and row 2 of type B give two calls, (A,
     * [0,1,3]) and (B, [2]). The groups come from a HashMap, so the order of the calls follows no
     * fixed type order.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
        Map<String, List<Integer>> bringMap = new HashMap<>();
        // 绑定数据之后进行值的带出操作
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                String attributeType = (String) this.getModel().getValue("eafc_attributetype", i);
                // A null attribute type is a valid HashMap key, so rows without a type form a
                // group of their own and are still passed to bringValue.
                List<Integer> bringList = bringMap.computeIfAbsent(attributeType, k -> new ArrayList<>());
                bringList.add(i);
            }
            for (Map.Entry<String, List<Integer>> entry : bringMap.entrySet()) {
                arcNumberUtil.bringValue(entry.getKey(), entry.getValue(), false);
            }
        }
    }

    /**
     * 初始化页面上的值
     */
    private void initValue() {
        // CUS_TYPE is the custom parameter supplied by whoever opened this form. QueryUtil turns
        // it into the number-tree object that the header stores.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object numberTreeId = showParameter.getCustomParam("CUS_TYPE");
        DynamicObject numberTree = QueryUtil.getDynamicObjectOrId("eafc_custom_numtree", numberTreeId);
        this.getModel().setValue("eafc_custom_numtree", numberTree);
        // The tree is read here without a null check, so the form needs a CUS_TYPE that resolves
        // to a tree.
        String treeNum = numberTree.getString("number");
        // Each kind writes its own localized sample of the default rule into eafc_textfield.
        // SYS_005 and SYS_007 share one resource key, SYS_009 clears the text, and kinds not
        // listed leave the field as it is.
        if ("SYS_001".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("默认档案号规则：A001-KU·PZ·PZ·2023·D30-00000007（全宗号+一级类别+二级类别+三级类别+会计年度+保管年限+（机构/问题代码）+件号（8位流水））", "CustomArcNumberBillPlugin_0", "eafc-syset", new Object[0]));
        } else if ("SYS_002".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("默认档案号规则：A001-KU·PZ·PZ·2023·D30-0008-000007（全宗号+一级类别+二级类别+三级类别+会计年度+保管年限+（机构/问题代码）+案卷号（4位流水）+件号（6位流水））", "CustomArcNumberBillPlugin_1", "eafc-syset", new Object[0]));
        } else if ("SYS_005".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("默认盒号规则：00001（5位流水号，按组织+分类确认流水依据）", "CustomArcNumberBillPlugin_2", "eafc-syset", new Object[0]));
        } else if ("SYS_006".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("默认规则示例，案卷题名：星河示例有限公司2023年6月记账凭证（公司 +年度+月份+三级类别））", "CustomArcNumberBillPlugin_3", "eafc-syset", new Object[0]));
        } else if ("SYS_007".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("默认盒号规则：00001（5位流水号，按组织+分类确认流水依据）", "CustomArcNumberBillPlugin_2", "eafc-syset", new Object[0]));
        }else if ("SYS_008".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("文档的默认规则就是：文件题名_文件编码", "CustomArcNumberBillPlugin_4", "eafc-syset", new Object[0]));
        }else if ("SYS_010".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield",
                    ResManager.loadKDString("按件维度盒子题名默认规则:取文件题名", "CustomArcNumberBillPlugin_5", "eafc-syset", new Object[0]));
        }else if ("SYS_009".equals(treeNum)) {
            this.getModel().setValue("eafc_textfield", "");
        }

    }

    /**
     * 创建初始分录
     */
    private void createInitEntry() {
        // The row type is taken from the grid's own collection, so the template DynamicObjects
        // built below have the same properties as real entry rows.
        DynamicObjectCollection entryDyCol = this.getModel().getEntryEntity("eafc_entryentity");
        DynamicObjectType dynamicObjectType = entryDyCol.getDynamicObjectType();
        // Reads the tree that initValue has just set. Without one, no rows are created and the
        // grid stays empty.
        DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
        if (numTree == null) {
            return;
        }
        Object treeNum = numTree.get("number");
        // Four template rows are prepared. Each is a preset-field segment (Attributetype VAR_1)
        // with a fixed meta field, a separator and serial basis VAR_2. Its label carries the
        // localized "(必选)" marker, which later blocks deleting or editing the row.
        DynamicObject generalRow = new DynamicObject(dynamicObjectType);// 编码一段
        generalRow.set("eafc_labelapnum", ResManager.loadKDString("编码一段 ", "CustomArcNumberBillPlugin_6", "eafc-syset", new Object[0]) + ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]));
        generalRow.set("eafc_attributetype", EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue());
        generalRow.set("eafc_fixval_show", CustomArcMetaEnums.VAR_ARC_VOLUME_1.getName());
        generalRow.set("eafc_fixval", CustomArcMetaEnums.VAR_ARC_VOLUME_1.getNumber());
        generalRow.set("eafc_splitsign", EafcCustomArcnumberConstant.Splitsign.VAR_1.getValue());
        generalRow.set("eafc_serialbasis", EafcCustomArcnumberConstant.Serialbasis.VAR_2.getValue());


        // The second segment differs from the first in its meta field and in using separator
        // VAR_11 instead of VAR_1.
        DynamicObject categoryRow = new DynamicObject(dynamicObjectType);// 编码二段
        categoryRow.set("eafc_labelapnum", ResManager.loadKDString("编码二段 ", "CustomArcNumberBillPlugin_7", "eafc-syset", new Object[0]) + ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]));
        categoryRow.set("eafc_attributetype", EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue());
        categoryRow.set("eafc_fixval_show", CustomArcMetaEnums.VAR_ARC_VOLUME_3.getName());
        categoryRow.set("eafc_fixval", CustomArcMetaEnums.VAR_ARC_VOLUME_3.getNumber());
        categoryRow.set("eafc_splitsign", EafcCustomArcnumberConstant.Splitsign.VAR_11.getValue());
        categoryRow.set("eafc_serialbasis", EafcCustomArcnumberConstant.Serialbasis.VAR_2.getValue());

        // volumeRow is used only by SYS_002, which gets four rows.
        DynamicObject volumeRow = new DynamicObject(dynamicObjectType);// 编码三段
        volumeRow.set("eafc_labelapnum", ResManager.loadKDString("编码三段 ", "CustomArcNumberBillPlugin_8", "eafc-syset", new Object[0]) + ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]));
        volumeRow.set("eafc_attributetype", EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue());
        volumeRow.set("eafc_fixval_show", CustomArcMetaEnums.VAR_ARC_VOLUME_12.getName());
        volumeRow.set("eafc_fixval", CustomArcMetaEnums.VAR_ARC_VOLUME_12.getNumber());
        volumeRow.set("eafc_splitsign", EafcCustomArcnumberConstant.Splitsign.VAR_1.getValue());
        volumeRow.set("eafc_serialbasis", EafcCustomArcnumberConstant.Serialbasis.VAR_2.getValue());

        // No separator is set on the last segment, unlike the three before it.
        DynamicObject fileRow = new DynamicObject(dynamicObjectType);// 编码四段
        fileRow.set("eafc_labelapnum", ResManager.loadKDString("编码四段 ", "CustomArcNumberBillPlugin_9", "eafc-syset", new Object[0]) + ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]));
        fileRow.set("eafc_attributetype", EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue());
        fileRow.set("eafc_fixval_show", CustomArcMetaEnums.VAR_ARC_VOLUME_13.getName());
        fileRow.set("eafc_fixval", CustomArcMetaEnums.VAR_ARC_VOLUME_13.getNumber());
        fileRow.set("eafc_serialbasis", EafcCustomArcnumberConstant.Serialbasis.VAR_2.getValue());

        // Only SYS_001 and SYS_002 get seeded rows. For every other kind the templates are
        // discarded and the grid stays empty.
        if ("SYS_001".equals(treeNum)) {
            // Three empty rows are created first, and setRowObj is then called with each template
            // and its target index. SYS_001 skips volumeRow, so its file segment lands at index 2.
            this.getModel().batchCreateNewEntryRow("eafc_entryentity", 3);
            arcNumberUtil.setRowObj(this.getView(), generalRow, 0);
            arcNumberUtil.setRowObj(this.getView(), categoryRow, 1);
            // 只有三段时末段改用“编码三段”标签
            fileRow.set("eafc_labelapnum", ResManager.loadKDString("编码三段 ", "CustomArcNumberBillPlugin_8", "eafc-syset", new Object[0]) + ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]));
            arcNumberUtil.setRowObj(this.getView(), fileRow, 2);
        } else if ("SYS_002".equals(treeNum)) {
            // SYS_002 uses all four templates in order: first, second, volume and file segment at
            // indexes 0 to 3.
            this.getModel().batchCreateNewEntryRow("eafc_entryentity", 4);
            arcNumberUtil.setRowObj(this.getView(), generalRow, 0);
            arcNumberUtil.setRowObj(this.getView(), categoryRow, 1);
            arcNumberUtil.setRowObj(this.getView(), volumeRow, 2);
            arcNumberUtil.setRowObj(this.getView(), fileRow, 3);
        }
    }


    /**
     * 操作前事件
     *
     * @param args 操作前参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read its operation key.
        FormOperate optForm = (FormOperate) args.getSource();
        String operateKey = optForm.getOperateKey();
        if ("save".equals(operateKey)) {

        }
    }

    /**
     * 初始化风格
     */
    private void initStyle() {
        // Without a number tree, the method returns early and the dropdowns keep the items from
        // the form's design.
        DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
        if (numTree == null) {
            return;
        }
        String numTreeNum = numTree.getString("number");
        String numTreeName = numTree.getString("name");
        // 设置‘档案编号段’名称
        Label labelapControl = this.getView().getControl("eafc_labelap");
        // The segment group label shows the chosen tree's name.
        labelapControl.setText(numTreeName);
        // 根据不同的档案号不同的下拉列表
        ComboEdit spiltSignEdit = this.getControl("eafc_splitsign");
        ComboEdit attributetypeEdit = this.getControl("eafc_attributetype");
        ComboEdit serialbasisEdit = this.getControl("eafc_serialbasis");
        // SYS_005、SYS_007 不重设流水依据下拉项
        if (!"SYS_005".equals(numTreeNum) && !"SYS_007".equals(numTreeNum)) {
            List<ComboItem> ssComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Serialbasis.VAR_2, EafcCustomArcnumberConstant.Serialbasis.VAR_3);
            serialbasisEdit.setComboItems(ssComboItem);
        }
        // The items are reset per kind, and the order of the arguments is the order in the
        // dropdown. Only SYS_001 and SYS_002 narrow the separators (to VAR_1 and VAR_11), offer
        // attribute types VAR_1 and VAR_7, and hide eafc_is_modify.
        if ("SYS_001".equals(numTreeNum)) {
            List<ComboItem> ssComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Splitsign.VAR_1, EafcCustomArcnumberConstant.Splitsign.VAR_11);
            spiltSignEdit.setComboItems(ssComboItem);
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
            this.getView().setVisible(false, new String[]{"eafc_is_modify"});
        } else if ("SYS_002".equals(numTreeNum)) {
            List<ComboItem> ssComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Splitsign.VAR_1, EafcCustomArcnumberConstant.Splitsign.VAR_11);
            spiltSignEdit.setComboItems(ssComboItem);
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
            this.getView().setVisible(false, new String[]{"eafc_is_modify"});
        } else if ("SYS_003".equals(numTreeNum)) {
            // SYS_003, SYS_004 and SYS_008 share the same list, led by VAR_5 and VAR_6. Those are
            // the two types for which openAttributePage opens the business-attribute dialog.
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_5, EafcCustomArcnumberConstant.Attributetype.VAR_6, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_4, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        } else if ("SYS_004".equals(numTreeNum)) {
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_5, EafcCustomArcnumberConstant.Attributetype.VAR_6, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_4, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        } else if ("SYS_005".equals(numTreeNum)) {
            // SYS_005 and SYS_007 offer the same four attribute types: VAR_1, VAR_3, VAR_4 and
            // VAR_7.
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_4, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        } else if ("SYS_006".equals(numTreeNum)) {
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        } else if ("SYS_007".equals(numTreeNum)) {
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_4, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        }else if ("SYS_008".equals(numTreeNum)) {
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_5, EafcCustomArcnumberConstant.Attributetype.VAR_6, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_4, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        }else if ("SYS_009".equals(numTreeNum)) {
            // SYS_009 matches SYS_006: VAR_1, VAR_3 and VAR_7.
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_7);
            attributetypeEdit.setComboItems(atComboItem);
        }else if ("SYS_010".equals(numTreeNum)) {
            // SYS_010 offers the SYS_006 set plus VAR_5, added last.
            List<ComboItem> atComboItem = this.getDyComboItem(EafcCustomArcnumberConstant.Attributetype.VAR_1, EafcCustomArcnumberConstant.Attributetype.VAR_3, EafcCustomArcnumberConstant.Attributetype.VAR_7, EafcCustomArcnumberConstant.Attributetype.VAR_5);
            attributetypeEdit.setComboItems(atComboItem);
        }


        //  对分录按照档案编号规则对操作进行格式化
        //  修改录入方式
        int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
        // Each existing row is restored first, then formatted for the kind, its fixed value and
        // its type, then locked according to its label and type. A new row in click and a returned
        // picker result in closedCallBack go through the same restore-then-format pair.
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                String attributeType = (String) this.getModel().getValue("eafc_attributetype", i);
                String labelNum = (String) this.getModel().getValue("eafc_labelapnum", i);
                String fixVal = (String) this.getModel().getValue("eafc_fixval", i);
                arcNumberUtil.recoverEntry(i, true);
                arcNumberUtil.formatEntry(i, numTreeNum, fixVal, attributeType);
                // The label goes to lockEntry. On seeded rows it contains the "(必选)" marker.
                arcNumberUtil.lockEntry(i, labelNum, attributeType);
            }
        }
    }

    /**
     * 用于创建下拉框 输入输出传入的都是对应的枚举
     *
     * @return
     */
    public List<ComboItem> getDyComboItem(Object... objects) {
        // Builds one ComboItem per argument, with the constant's name as caption and its value as
        // stored key, in argument order. Arguments of any other class are skipped silently, and no
        // arguments give an empty list.
        List<ComboItem> list = new ArrayList<>();
        for (Object combo : objects) {
            // Each branch casts to its own constant type to read the name and value; the three
            // branches build the item the same way.
            if (combo instanceof EafcCustomArcnumberConstant.Splitsign) {
                EafcCustomArcnumberConstant.Splitsign tmp = (EafcCustomArcnumberConstant.Splitsign) combo;
                list.add(new ComboItem(new LocaleString(tmp.getName()), tmp.getValue()));
            } else if (combo instanceof EafcCustomArcnumberConstant.Attributetype) {
                EafcCustomArcnumberConstant.Attributetype tmp = (EafcCustomArcnumberConstant.Attributetype) combo;
                list.add(new ComboItem(new LocaleString(tmp.getName()), tmp.getValue()));
            } else if (combo instanceof EafcCustomArcnumberConstant.Serialbasis) {
                EafcCustomArcnumberConstant.Serialbasis tmp = (EafcCustomArcnumberConstant.Serialbasis) combo;
                list.add(new ComboItem(new LocaleString(tmp.getName()), tmp.getValue()));
            }
        }
        return list;
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Both helpers are built from this plugin and its model. Later handlers use them, so they
        // must exist before any of those events reach this class.
        super.initialize();
        pageChangePlugin = new CustomPageChangePlugin(this, this.getModel());
        arcNumberUtil = new ArcNumberUtil(this, this.getModel());
    }

    protected List<String> getListenerCustomKeys() {
        // Returns a new empty list on each call, so no custom keys are supplied.
        List<String> fields = new ArrayList<>();
        return fields;
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons get click listeners, and the three text fields get button-click listeners
        // that reach click with the field's control as the source. The two base-data fields get
        // the F7 hook handled in beforeF7Select.
        super.registerListener(e);
        Button btnAdd = this.getControl(BTN_ADDCARD);
        Button btnDel = this.getControl(BTN_DELCARD);
        TextEdit btnFixShow = this.getControl("eafc_fixval_show");
        TextEdit btnFixSet = this.getControl("eafc_fixval_set");
        TextEdit btnFormat = this.getControl("eafc_format");
        BasedataEdit numberTreeEdit = this.getControl("eafc_custom_numtree");
        MulBasedataEdit businessEdit = this.getControl("eafc_business_mult");
        btnAdd.addClickListener(this);
        btnDel.addClickListener(this);
        btnFixShow.addButtonClickListener(this);
        btnFixSet.addButtonClickListener(this);
        btnFormat.addButtonClickListener(this);
        numberTreeEdit.addBeforeF7SelectListener(this);
        businessEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Routes by the key of the clicked control: the two segment buttons, the fixed-value field
        // button and the format field button.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
            // With no tree, the number is empty and matches no kind branch, so adding a row falls
            // through to appending at the end.
            String numTreeNum = numTree != null ? numTree.getString("number") : "";
            if (BTN_ADDCARD.equals(key) || BTN_DELCARD.equals(key)) {
                // The focused row and the row count are read before any insert or delete. Delete
                // therefore removes the row that was focused at the moment of the click.
                int rowIndex = model.getEntryCurrentRowIndex("eafc_entryentity");
                int entryRowCount = model.getEntryRowCount("eafc_entryentity");

                if (BTN_ADDCARD.equals(key)) {
                    EntryGrid entryGrid = view.getControl("eafc_entryentity");
                    int newEntryRow = 0;
                    int insertIndex = 0;
                    // New segments go in front of the seeded tail. For SYS_001 that is before the
                    // last row, for SYS_002 before the last two. For example, SYS_002 with 4 rows
                    // gives insertIndex 2, so the new row lands between the second segment and the
                    // volume and file segments.
                    if ("SYS_001".equals(numTreeNum)) {
                        insertIndex = entryRowCount - 1;
                        newEntryRow = model.insertEntryRow("eafc_entryentity", insertIndex);
                    } else if ("SYS_002".equals(numTreeNum)) {
                        insertIndex = entryRowCount - 2;
                        newEntryRow = model.insertEntryRow("eafc_entryentity", insertIndex);
                    } else {
                        // 其他规则追加到末尾
                        newEntryRow = model.createNewEntryRow("eafc_entryentity");
                    }
                    // The new row's type and fixed value are read back as the model created them,
                    // and the row goes through the same restore-and-format steps as in initStyle.
                    String attributeType = (String) this.getModel().getValue("eafc_attributetype", newEntryRow);
                    String fixVal = (String) this.getModel().getValue("eafc_fixval", newEntryRow);
                    arcNumberUtil.recoverEntry(newEntryRow, true);
                    arcNumberUtil.formatEntry(newEntryRow, numTreeNum, fixVal, attributeType);
                    // 对特定类型进行初始化数据
                    arcNumberUtil.initDefaultValueFormEntry(newEntryRow, numTreeNum, true);
                    arcNumberUtil.rebuildCodeRuleSeq();// 重构规则编号
                } else if (BTN_DELCARD.equals(key)) {
                    // A label containing the localized "(必选)" marker gets a tip and nothing is
                    // deleted. Both texts come from ResManager, so they are compared in the same
                    // language.
                    String labelApNum = (String) this.getModel().getValue("eafc_labelapnum");
                    if (StringUtil.isNotBlank(labelApNum) && labelApNum.contains(ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]))) {
                        this.getView().showTipNotification(labelApNum + ResManager.loadKDString(" 不可删除", "CustomArcNumberBillPlugin_10", "eafc-syset", new Object[0]));
                        return;
                    }
                    // A negative index means no row is focused, so nothing is deleted, but the
                    // numbering is still rebuilt.
                    if (rowIndex >= 0) {
                        model.deleteEntryRow("eafc_entryentity", rowIndex);
                    }
                    arcNumberUtil.rebuildCodeRuleSeq();// 重构规则编号
                }
            } else if ("eafc_fixval_show".equals(key)) {
                // Opens the picker for the focused row's attribute type. openAttributePage decides
                // which dialog opens, or whether any opens at all.
                int rowIndex = getModel().getEntryCurrentRowIndex("eafc_entryentity");
                String attributeType = (String) this.getModel().getValue("eafc_attributetype", rowIndex);
                this.openAttributePage(attributeType, rowIndex);
            } else if ("eafc_format".equals(key)) {
                // Opens the date-format dialog with VAR_3 as CUS_TYPE and the row index as a
                // string. The result comes back under CLOSE_BACK_FORMAT.
                int rowIndex = getModel().getEntryCurrentRowIndex("eafc_entryentity");
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(ResManager.loadKDString("预置字段", "CustomArcNumberBillPlugin_11", "eafc-syset", new Object[0]));
                parameter.setCustomParam("CUS_CURRENT_ROW", String.valueOf(rowIndex));
                parameter.setCustomParam("CUS_TYPE", EafcCustomArcnumberConstant.Attributetype.VAR_3.getValue());
                parameter.setFormId("eafc_coderule_dateformat");
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_FORMAT));
                this.getView().showForm(parameter);
            }
        }
    }

    private void addCard(String key) {

    }

    /**
     * 打开提供的弹出框 来修改预置字段
     *
     * @param attributeType 属性类型
     */
    private void openAttributePage(String attributeType, int rowIndex) {
        // 打开编码规则弹窗
        FormShowParameter parameter = new FormShowParameter();
        // Settings shared by every dialog come first. The form id, type parameters and exclusions
        // are set by attribute type and rule kind below, and the close callback is attached at the
        // end.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("预置字段", "CustomArcNumberBillPlugin_11", "eafc-syset", new Object[0]));
        // The row index is sent as a string. closedCallBack parses it back with Integer.parseInt,
        // so the dialog has to return it under CUS_CURRENT_ROW.
        parameter.setCustomParam("CUS_CURRENT_ROW", String.valueOf(rowIndex));
        DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
        String numTreeNum = numTree.getString("number");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("eafc_entryentity");
        // Collects eafc_fixval from every preset-field row (VAR_1), including the row being
        // edited, so the dialog can leave out fields already in use. Duplicates collapse in the
        // set, so rows holding X, Y, X give {X, Y}.
        Set<String> existYzFields = entryEntity.stream().filter(item -> EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(item.getString("eafc_attributetype")))
                .map(item -> item.getString("eafc_fixval"))
                .collect(Collectors.toSet());

        // 如果是必选不可弹出页面修改
        String fieldLabel = (String) this.getModel().getValue("eafc_labelapnum", rowIndex);
        // Checked after the exclusions are collected but before anything opens. A mandatory row
        // gets a tip, and no dialog is shown.
        if (StringUtil.isNotBlank(fieldLabel) && fieldLabel.contains(ResManager.loadKDString("(必选)", "CustomArcNumberBillPlugin_13", "eafc-syset", new Object[0]))) {
            this.getView().showTipNotification(ResManager.loadKDString("必选编码段不可改!", "CustomArcNumberBillPlugin_14", "eafc-syset", new Object[0]));
            return;
        }
        // Preset-field rows open eafc_coderule_dateformat. CUS_TYPE_1 tells the dialog which field
        // group to offer: archivenum_file, archivenum_volume, box_num or volume_name.
        if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)) {
            parameter.setCustomParam("CUS_TYPE", EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue());
            if ("SYS_001".equals(numTreeNum)) {
                parameter.setCustomParam("CUS_TYPE_1", "archivenum_file");
                parameter.setFormId("eafc_coderule_dateformat");
                // 排除掉已经选过的
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(existYzFields));
            } else if ("SYS_002".equals(numTreeNum)) {
                parameter.setCustomParam("CUS_TYPE_1", "archivenum_volume");
                parameter.setFormId("eafc_coderule_dateformat");
                // 排除掉已经选过的
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(existYzFields));
            } else if ("SYS_005".equals(numTreeNum)) {
                parameter.setCustomParam("CUS_TYPE_1", "box_num");
                parameter.setFormId("eafc_coderule_dateformat");
                // 排除掉已经选过的
                List<String> excludedList = new ArrayList<>(existYzFields);
                // SYS_005 excludes four file-name number fields on top of the used ones. A copy
                // list is built, so existYzFields itself is not changed. It also passes type
                // "volume", which the other kinds do not.
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BNB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_JB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_YB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BB_NUM_1.getNumber());
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(excludedList));
                parameter.setCustomParam("type", "volume");
            } else if ("SYS_006".equals(numTreeNum)) {
                // SYS_006 needs at least one category first. Only the first selected category
                // counts, which fits the single selection forced in beforeF7Select.
                DynamicObjectCollection businessMult = (DynamicObjectCollection) this.getModel().getValue("eafc_business_mult");
                if (businessMult == null || businessMult.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择适用分类", "CustomArcNumberBillPlugin_12", "eafc-syset", new Object[0]));
                    return;
                }
                List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
                DynamicObject business = businessList.get(0);
                String busNumber = business.getString("number");
                // 按分类放开可选字段
                List<String> excludeList = CustomArcMetaEnums.getVolumeNameSpList();
                if ("PZ".equals(busNumber)) {
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_VOUCHER_KC.getNumber());
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_VOUCHER_PZZ.getNumber());
                } else if ("MXZ".equals(busNumber)) {
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_DETAIL_KM.getNumber());
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_DETAIL_KC.getNumber());
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_DETAIL_PZZ.getNumber());
                } else if ("ZZ".equals(busNumber)) {
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_LEDGER_KM.getNumber());
                    excludeList.remove(CustomArcMetaEnums.VOLUME_NAME_SP_LEDGER_KC.getNumber());
                }
                parameter.setCustomParam("CUS_TYPE_1", "volume_name");
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(excludeList));
                parameter.setFormId("eafc_coderule_dateformat");
            } else if ("SYS_007".equals(numTreeNum)) {
                // SYS_007 adds its extra exclusions, including first_volume and the same four
                // file-name number fields, to the collected set itself rather than to a copy.
                parameter.setCustomParam("CUS_TYPE_1", "box_num");
                // 排除掉已经选过的
                existYzFields.add("first_volume");
                existYzFields.add(CustomArcMetaEnums.FILE_NAME_BNB_NUM_1.getNumber());
                existYzFields.add(CustomArcMetaEnums.FILE_NAME_JB_NUM_1.getNumber());
                existYzFields.add(CustomArcMetaEnums.FILE_NAME_YB_NUM_1.getNumber());
                existYzFields.add(CustomArcMetaEnums.FILE_NAME_BB_NUM_1.getNumber());
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(existYzFields));
                parameter.setFormId("eafc_coderule_dateformat");
            } else if ("SYS_009".equals(numTreeNum)) {
                // SYS_009 excludes the same four file-name number fields as SYS_005 but sends no
                // type parameter.
                parameter.setCustomParam("CUS_TYPE_1", "box_num");
                parameter.setFormId("eafc_coderule_dateformat");
                // 排除掉已经选过的
                List<String> excludedList = new ArrayList<>(existYzFields);
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BNB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_JB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_YB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BB_NUM_1.getNumber());
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(excludedList));

            }else if ("SYS_010".equals(numTreeNum)) {
                // SYS_010 excludes the same four fields plus VAR_BOX_NUM_16.
                parameter.setCustomParam("CUS_TYPE_1", "box_num");
                parameter.setFormId("eafc_coderule_dateformat");
                // 排除掉已经选过的
                List<String> excludedList = new ArrayList<>(existYzFields);
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BNB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_JB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_YB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.FILE_NAME_BB_NUM_1.getNumber());
                excludedList.add(CustomArcMetaEnums.VAR_BOX_NUM_16.getNumber());
                parameter.setCustomParam("CUS_EXCLUDED_LIST", CollectionUtil.convertToJsonArray(excludedList));
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributeType)) {
            // Business-attribute rows (VAR_5) for SYS_003, SYS_004 and SYS_008 open
            // eafc_coderule_attr for the form named by the first category's eafc_billid, and a
            // category is required.
            if ("SYS_003".equals(numTreeNum) || "SYS_004".equals(numTreeNum) || "SYS_008".equals(numTreeNum)) {
                DynamicObjectCollection businessMult = (DynamicObjectCollection) this.getModel().getValue("eafc_business_mult");
                String businessType = null;
                if (businessMult == null || businessMult.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择适用分类", "CustomArcNumberBillPlugin_12", "eafc-syset", new Object[0]));
                    return;
                }
                List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
                DynamicObject business = businessList.get(0);
                String busFormId = business.getString("eafc_billid");
                // The bill form's metadata is looked up by that id, and the dialog caption becomes
                // its localized display name.
                MainEntityType busFormDt = EntityMetadataCache.getDataEntityType(busFormId);
                String localeValue = busFormDt.getDisplayName().getLocaleValue();
                parameter.setFormId("eafc_coderule_attr");
                parameter.setCustomParam("CUS_TYPE", EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue());
                parameter.setCustomParam("CUS_TYPE_1", busFormId);
                parameter.setCaption(localeValue);
            }else if ("SYS_010".equals(numTreeNum)) {
                // SYS_010 uses the same VAR_5 setup as the three kinds above: required category,
                // eafc_billid from the first one and its display name as caption.
                DynamicObjectCollection businessMult = (DynamicObjectCollection) this.getModel().getValue("eafc_business_mult");
                String businessType = null;
                if (businessMult == null || businessMult.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择适用分类", "CustomArcNumberBillPlugin_12", "eafc-syset", new Object[0]));
                    return;
                }
                List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
                DynamicObject business = businessList.get(0);
                String busFormId = business.getString("eafc_billid");
                MainEntityType busFormDt = EntityMetadataCache.getDataEntityType(busFormId);
                String localeValue = busFormDt.getDisplayName().getLocaleValue();
                parameter.setFormId("eafc_coderule_attr");
                parameter.setCustomParam("CUS_TYPE", EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue());
                parameter.setCustomParam("CUS_TYPE_1", busFormId);
                parameter.setCaption(localeValue);
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType)) {
            // VAR_6 rows get the same setup for SYS_003, SYS_004 and SYS_008, with CUS_TYPE set to
            // VAR_6 so the result is sorted correctly on return.
            if ("SYS_003".equals(numTreeNum) ||
                    "SYS_004".equals(numTreeNum) || "SYS_008".equals(numTreeNum)) {
                DynamicObjectCollection businessMult = (DynamicObjectCollection) this.getModel().getValue("eafc_business_mult");
                String businessType = null;
                if (businessMult == null || businessMult.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择适用分类", "CustomArcNumberBillPlugin_12", "eafc-syset", new Object[0]));
                    return;
                }
                List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
                DynamicObject business = businessList.get(0);
                String busFormId = business.getString("eafc_billid");
                MainEntityType busFormDt = EntityMetadataCache.getDataEntityType(busFormId);
                String localeValue = busFormDt.getDisplayName().getLocaleValue();
                parameter.setFormId("eafc_coderule_attr");
                parameter.setCustomParam("CUS_TYPE", EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue());
                parameter.setCustomParam("CUS_TYPE_1", busFormId);
                parameter.setCaption(localeValue);
            }else if ("SYS_005".equals(numTreeNum) ||
                    "SYS_006".equals(numTreeNum) || "SYS_007".equals(numTreeNum) ||
                    "SYS_010".equals(numTreeNum)) {

            }
        }
        // This callback lets closedCallBack recognise the result as a field pick for the row sent
        // in CUS_CURRENT_ROW.
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_CUSTOM_ARCNUMBER));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A dialog closed without return data leaves the grid unchanged, whatever the action id.
        if (returnData == null) {
            return;
        }
        if (CLOSE_BACK_CUSTOM_ARCNUMBER.equals(actionId)) {
            DynamicObject numTree = (DynamicObject) this.getModel().getValue("eafc_custom_numtree");
            String numTreeNum = numTree != null ? numTree.getString("number") : "";

            // The return data is a map, and its CUS_TYPE entry decides which keys are read from
            // it.
            Map<String, Object> arcMap = (Map<String, Object>) returnData;
            String attributeType = (String) arcMap.get("CUS_TYPE");
            // VAR_5 and VAR_6 results carry valueatributeshow and valueatribute. They go into the
            // row's display and stored fixed value, and the row is not reformatted.
            if (EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributeType)) {
                String valueatributeshow = (String) arcMap.get("valueatributeshow");
                String valueatribute = (String) arcMap.get("valueatribute");
                // CUS_CURRENT_ROW must come back as a numeric string, because Integer.parseInt
                // throws on a missing or non-numeric value.
                int currentRow = Integer.parseInt((String) arcMap.get("CUS_CURRENT_ROW"));
                this.getModel().setValue("eafc_fixval_show", valueatributeshow, currentRow);
                this.getModel().setValue("eafc_fixval", valueatribute, currentRow);
            } else if (EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType)) {
                String valueatributeshow = (String) arcMap.get("valueatributeshow");
                String valueatribute = (String) arcMap.get("valueatribute");
                int currentRow = Integer.parseInt((String) arcMap.get("CUS_CURRENT_ROW"));
                this.getModel().setValue("eafc_fixval_show", valueatributeshow, currentRow);
                this.getModel().setValue("eafc_fixval", valueatribute, currentRow);
            } else {
                // Other results carry format and number: format fills the display field and number
                // the stored value.
                String number = (String) arcMap.get("number");
                String format = (String) arcMap.get("format");
                int currentRow = Integer.parseInt((String) arcMap.get("CUS_CURRENT_ROW"));
                getModel().setValue("eafc_fixval_show", format, currentRow);
                getModel().setValue("eafc_fixval", number, currentRow);
                // Only preset-field rows (VAR_1) are then restored with the flag false and
                // reformatted for the newly chosen field number.
                if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)) {// 预置字段
                    arcNumberUtil.recoverEntry(currentRow, false);
                    arcNumberUtil.formatEntry(currentRow, numTreeNum, number, attributeType);
                }
            }
        } else if (CLOSE_BACK_FORMAT.equals(actionId)){
            // The format result only writes its format string into eafc_format, in the row sent
            // with the dialog.
            Map<String, Object> arcMap = (Map<String, Object>) returnData;
            int currentRow = Integer.parseInt((String) arcMap.get("CUS_CURRENT_ROW"));
            String number = (String) arcMap.get("number");
            String format = (String) arcMap.get("format");
            this.getModel().setValue("eafc_format", format,currentRow);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Leaves toolbar item clicks entirely to the base class.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
    }


    /**
     * 数据变更事件,单据体变更行,单据头变更
     *
     * @param e 数据原件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first. Then every header or entry change goes to pageChangePlugin,
        // which holds this form's reactions to field edits.
        super.propertyChanged(e);
        pageChangePlugin.changeByProperty(e);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Only passes the event to the base class.
        super.beforePropertyChanged(e);
    }

    /**
     * 窗口关闭前事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only passes the close event to the base class, so closing is not blocked here.
        super.beforeClosed(e);
    }

}
