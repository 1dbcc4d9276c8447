/*
 * Drives the inspection plan form. On save of a new plan, beforeItemClick fills the plan number
 * from the current organization's number plus a four-digit counter kept in a shared cache.
 * afterBindData sets hint labels, shows or hides the bank, amount and invoice-relation panels from
 * the stored flags, and fills the check-field dropdown from the properties of the eafc_bill
 * entity. propertyChanged reapplies the same visibility rules as the user edits the flags or the
 * plan class, and setMustInput toggles the required mark on the whole-process rule field.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.license.LicenseBillPlugin;

/**
 * 检查方案插件
 */
public class BusinessInspectBillPlugin extends LicenseBillPlugin {


    private static final Log LOGGER = LogFactory.getLog(BusinessInspectBillPlugin.class);

    /**
     * One cache in region eafc, shared by all form instances, holding one counter per
     * organization.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Prefix of the counter key; the organization id is appended, so each organization numbers its
     * plans separately.
     */
    private static String CACHE_INSEPCT_PLAN_KYE = "CACHE_INSEPCT_PLAN_KYE:";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Runs before the save operation, so the number set here is part of the record being saved.
     * Only a record whose id is null or 0 is numbered; existing plans keep their number.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        if ("save".equals(operationKey)) {
            Object id = this.getModel().getValue("id");
            if (null == id || "0".equals(id.toString())) {
                // 获取当前组织
                long orgId = RequestContext.get().getOrgId();
                // 查询当前组织编码，拼接四位流水号作为方案编号
                QFilter filter = new QFilter("id", "=", orgId);
                // Reads the organization's number to prefix the plan number; the current
                // organization must exist in bos_org.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "number,name", filter.toArray());
                // Advances the org's counter by one on each new save. The value read back becomes
                // the serial number. The counter starts again at 1 once its cache entry is lost, so
                // serials that a stored plan of the org already holds are passed over.
                String serialNo;
                do {
                    long incr = CACHE.incrBy(CACHE_INSEPCT_PLAN_KYE + orgId, 1);
                    // Left-pads the counter and keeps the last four digits: 7 gives 00007 and then
                    // 0007, and 12345 gives 000012345 and then 2345. Counters above 9999 therefore
                    // reuse earlier serials, which the existence check skips when already taken.
                    String searil = "0000" + incr;
                    serialNo = searil.substring(searil.length() - 4);
                } while (QueryServiceHelper.exists("eafc_inspect_plan",
                    new QFilter("eafc_plannum", "=", dynamicObject.get("number") + serialNo).toArray()));
                this.getModel().setValue("eafc_plannum", dynamicObject.get("number") + serialNo);
            }
        }
    }

    /**
     * Sets the four hint labels, then applies the panel rules to the stored values. fpy_advconap
     * shows only for a voucher plan with eafc_contain_bank set, and eafc_flexpanelap8 then follows
     * eafc_amount_verify. eafc_bill_relation_iv shows only when eafc_contain_bill and
     * eafc_contain_bill_iv are both set. fpy_planclass must hold a value, since toString is called
     * on it directly.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label label0 = this.getView().getControl("fpy_labelap");
        label0.setText(ResManager.loadKDString("示例：水单，销售清单，合同， 字段之间使用英文逗号分隔", "BusinessInspectBillPlugin_2", "eafc-syset", new Object[0]));
        Label label1 = this.getView().getControl("fpy_labelap1");
        label1.setText(ResManager.loadKDString("示例：费用报销单，差旅报销单， 字段之间使用英文逗号分隔", "BusinessInspectBillPlugin_3", "eafc-syset", new Object[0]));
        Label label2 = this.getView().getControl("fpy_labelap2");
        label2.setText(ResManager.loadKDString("示例：水单，销售清单，合同， 字段之间使用英文逗号分隔", "BusinessInspectBillPlugin_2", "eafc-syset", new Object[0]));
        Label label3 = this.getView().getControl("fpy_labelap3");
        label3.setText(ResManager.loadKDString("示例：fvoucher_code，fvoucher_type，字段之间使用英文逗号分隔", "BusinessInspectBillPlugin_4", "eafc-syset", new Object[0]));
        // 检查对象
        Object value = this.getModel().getValue("fpy_planclass");
        // 初始化凭证与银行单关，与发票关联
        if ("voucher".equals(value.toString())) {
            if ((Boolean) this.getView().getModel().getValue("eafc_contain_bank")) {
                this.getView().setVisible(true, new String[]{"fpy_advconap"});
                if ((Boolean) this.getView().getModel().getValue("eafc_amount_verify")) {
                    this.getView().setVisible(true, new String[]{"eafc_flexpanelap8"});
                } else {
                    this.getView().setVisible(false, new String[]{"eafc_flexpanelap8"});
                }
            } else {
                this.getView().setVisible(false, new String[]{"fpy_advconap"});
            }
            if ((Boolean) this.getView().getModel().getValue("eafc_contain_bill") && (Boolean) this.getView().getModel().getValue("eafc_contain_bill_iv")) {
                this.getView().setVisible(true, new String[]{"eafc_bill_relation_iv"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_bill_relation_iv"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"fpy_advconap"});
        }
        // 初始化检查字段
        ComboEdit ce = getControl("fpy_eafc_filed");
        List<ComboItem> comboItemList = new ArrayList();
        // A fresh eafc_bill object is created only to read its entity type, whose property
        // collection lists every field the dropdown can offer.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill");
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty propertie : properties) {
            String code = propertie.getName();
            if (StringUtils.isEmpty(code)) {
                continue;
            }
            try {
                // eafc_arcorg and eafc_book_type are left out of the dropdown, as are properties
                // with an empty name.
                if (!"eafc_arcorg".equals(code) && !"eafc_book_type".equals(code)) {
                    // A property without a type throws here. The catch below then drops that
                    // property from the dropdown.
                    String typeName = propertie.getPropertyType().getName();
                    // A base data property yields two items, with values code.number and code.name
                    // and labels made of the display name plus a localized suffix. For a base data
                    // field x shown as Org, the default-language items are Org.编码 for x.number and
                    // Org.名称 for x.name. The continue keeps the plain item below from also being
                    // added.
                    if ("kd.bos.dataentity.entity.DynamicObject".equals(typeName)) {
                        // 基础资料字段拆分为编码和名称两项
                        String name = propertie.getDisplayName().getLocaleValue();
                        ComboItem ci1 = new ComboItem(new LocaleString(name + ResManager.loadKDString(".编码", "BusinessInspectBillPlugin_0", "eafc-syset", new Object[0])), code + ".number");
                        comboItemList.add(ci1);
                        ComboItem ci2 = new ComboItem(new LocaleString(name + ResManager.loadKDString(".名称", "BusinessInspectBillPlugin_1", "eafc-syset", new Object[0])), code + ".name");
                        comboItemList.add(ci2);
                        continue;
                    }
                    String name = propertie.getDisplayName().getLocaleValue();
                    ComboItem ci = new ComboItem(new LocaleString(name), code);
                    comboItemList.add(ci);
                }
            } catch (Exception ex) {
                // 无法解析的属性不作为检查字段
            }
        }
        // The built list replaces the dropdown's items on each bind, so the items are rebuilt, not
        // appended.
        ce.setComboItems(comboItemList);
    }

    // 关闭时不检查数据变更
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Reapplies the panel rules when one input changes. For fpy_planclass the new value comes from
     * the first change entry; the other branches read the current model values. Switching away
     * from voucher hides only fpy_advconap, and eafc_bill_relation_iv and eafc_flexpanelap8 keep
     * their last state.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 检查对象
        if ("fpy_planclass".equals(propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if ("voucher".equals(newValue.toString())) {
                if ((Boolean) this.getView().getModel().getValue("eafc_contain_bank")) {
                    this.getView().setVisible(true, new String[]{"fpy_advconap"});
                    this.getView().setVisible(true, new String[]{"fpy_advconap"});
                    // The amount panel follows eafc_amount_verify, as when the plan is opened.
                    this.getView().setVisible((Boolean) this.getView().getModel().getValue("eafc_amount_verify"), new String[]{"eafc_flexpanelap8"});
                } else {
                    this.getView().setVisible(false, new String[]{"fpy_advconap"});
                }
                if ((Boolean) this.getView().getModel().getValue("eafc_contain_bill") && (Boolean) this.getView().getModel().getValue("eafc_contain_bill_iv")) {
                    this.getView().setVisible(true, new String[]{"eafc_bill_relation_iv"});
                } else {
                    this.getView().setVisible(false, new String[]{"eafc_bill_relation_iv"});
                }
            } else {
                this.getView().setVisible(false, new String[]{"fpy_advconap"});
            }
            // 如果检查对象选择的是凭证，设置全程规则必输
            setMustInput("voucher".equals(newValue.toString()), "eafc_radiogroupfield");

        } else if ("eafc_amount_verify".equals(propertyName)) {
            // 凭证是否金额校验
            if ((Boolean) this.getView().getModel().getValue("eafc_amount_verify")) {
                // Unlike the binding code, this branch also enables or disables
                // eafc_round_difference together with the panel.
                this.getView().setVisible(true, new String[]{"eafc_flexpanelap8"});
                this.getView().setEnable(true, new String[]{"eafc_round_difference"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_flexpanelap8"});
                this.getView().setEnable(false, new String[]{"eafc_round_difference"});
            }
        } else if ("eafc_contain_bank".equals(propertyName)) {
            // This branch and the eafc_contain_bill one below do not look at fpy_planclass, so
            // they apply for any plan class.
            if ((Boolean) this.getView().getModel().getValue("eafc_contain_bank")) {
                this.getView().setVisible(true, new String[]{"fpy_advconap"});
                if ((Boolean) this.getView().getModel().getValue("eafc_amount_verify")) {
                    this.getView().setVisible(true, new String[]{"eafc_flexpanelap8"});
                } else {
                    this.getView().setVisible(false, new String[]{"eafc_flexpanelap8"});
                }
            } else {
                this.getView().setVisible(false, new String[]{"fpy_advconap"});
            }
        } else if ("eafc_contain_bill_iv".equals(propertyName) || "eafc_contain_bill".equals(propertyName)) {
            if ((Boolean) this.getView().getModel().getValue("eafc_contain_bill") && (Boolean) this.getView().getModel().getValue("eafc_contain_bill_iv")) {
                this.getView().setVisible(true, new String[]{"eafc_bill_relation_iv"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_bill_relation_iv"});
            }
        }
    }

    /**
     * Applies the flag to the field control, which sets the required marker on the form. When the
     * model property is a FieldProp or BasedataProp, it sets the property's own flag as well, so
     * the two agree. A name with no control on the view is skipped, its property included.
     */
    private void setMustInput(boolean isMust, String... controlNames) {
        for (String controlName : controlNames) {
            FieldEdit fieldEdit = this.getView().getControl(controlName);
            if (null != fieldEdit) {
                fieldEdit.setMustInput(isMust);
                IDataEntityProperty property = this.getView().getModel().getProperty(controlName);
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) property;
                    fieldProp.setMustInput(isMust);
                } else if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    basedataProp.setMustInput(isMust);
                }
            }
        }
    }
}
