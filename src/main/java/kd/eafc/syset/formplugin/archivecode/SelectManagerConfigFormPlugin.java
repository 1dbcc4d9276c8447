/*
 * Drives the archive-code configuration selection page. Three operations open modal forms: editing
 * the focused row of the generation-code list, editing the focused row of the business type list,
 * or adding a business type with operate=add. The mode field mirrors a flag column in
 * tk_eafc_manager_type; on new data it reads which mode row holds flag 1, and on change it writes
 * 1 to the chosen mode and 2 to the other, so both handlers share that table as state.
 */
package kd.eafc.syset.formplugin.archivecode;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 档号生成字段配置选择页面
 */
public class SelectManagerConfigFormPlugin extends AbstractFormPlugin {
    public static final String CATEGORY_EDIT = "categoryedit";
    public static final String ADD_BUSINESS_TYPE = "addbusinesstype";
    public static final String GENER_CODE_FORM_ID = "eafc_book_manager_layout";
    public static final String BUSINESS_FORM_ID = "eafc_business_type_edit";
    /**
     * Database route shared by the read in afterCreateNewData and the updates in propertyChanged.
     */
    DBRoute dbRoute = new DBRoute("fi.eafc");
    public static final String GENER_CODE_EDIT = "genercodeedit";
    private static final String KEY_MANAGER_TYPE = "eafc_selectbind";
    private static final Log LOGGER = LogFactory.getLog(SelectManagerConfigFormPlugin.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate= (FormOperate) args.getSource();
        // Built for every operation, but only the three keys below give it a form id; with any
        // other key the id stays empty and no form is shown.
        BillShowParameter bsp = new BillShowParameter();
        if (StringUtils.equals(GENER_CODE_EDIT, formOperate.getOperateKey())) {
            bsp.setFormId(GENER_CODE_FORM_ID);
            BillList billList = this.getControl("eafc_billlistap");
            // The form opens on the record under the list's focused row.
            bsp.setPkId(billList.getFocusRowPkId());
            bsp.setBillStatus(BillOperationStatus.EDIT);
            bsp.setCloseCallBack(new CloseCallBack(this, GENER_CODE_FORM_ID));
        } else if (StringUtils.equals(CATEGORY_EDIT,formOperate.getOperateKey())) {
            bsp.setFormId(BUSINESS_FORM_ID);
            BillList billList = this.getControl("eafc_business_billlistap");
            bsp.setPkId(billList.getFocusRowPkId());
            bsp.setBillStatus(BillOperationStatus.EDIT);
            bsp.setCloseCallBack(new CloseCallBack(this, BUSINESS_FORM_ID));
        } else if (StringUtils.equals(ADD_BUSINESS_TYPE, formOperate.getOperateKey())) {
            bsp.setFormId(BUSINESS_FORM_ID);
            Map<String, Object> param = Maps.newHashMap();
            // EditBusinessTypeBasePlugin reads this parameter to set the add title.
            param.put("operate", "add");
            bsp.setCustomParams(param);
            bsp.setBillStatus(BillOperationStatus.ADDNEW);
            bsp.setCloseCallBack(new CloseCallBack(this, BUSINESS_FORM_ID));
        }
        // isNotEmpty treats both a null and an empty id as no form to show.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(bsp.getFormId())) {
            bsp.setShowTitle(true);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);

            // Reads the first mode flagged 1. Its fnumber is the stored source text of the mode,
            // not its translation in the user's language.
            String sql="SELECT fnumber FROM tk_eafc_manager_type WHERE fk_eafc_combofield=1";
            // Only the first returned row is read, so with several flagged rows the result depends
            // on the order the database returns them in.
            String fnumber = DB.query(dbRoute, sql, rs -> {
                rs.next();
                return rs.getString("fnumber");
            });
            // A text that matches neither mode leaves the field unset here.
            if ("按卷整理".equals(fnumber)) {
                this.getModel().setValue(KEY_MANAGER_TYPE, "1");
            }
            if ("按件整理".equals(fnumber)) {
                this.getModel().setValue(KEY_MANAGER_TYPE, "2");
            }
        }catch (Exception e1){
            LOGGER.error("查询整理方式异常", e1);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(KEY_MANAGER_TYPE, fieldKey)) {
            LOGGER.info("当前改变的key为：{}", KEY_MANAGER_TYPE);
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first entry of the change set is used; its new value picks which pair of
            // updates runs.
            ChangeData changeData = changeSet[0];
            String currentModeSql="UPDATE tk_eafc_manager_type SET fk_eafc_combofield=1 WHERE fnumber=?;";
            String otherModeSql="UPDATE tk_eafc_manager_type SET fk_eafc_combofield=2 WHERE fnumber=?;";
            // The chosen mode gets flag 1 and the other gets 2, so exactly these two rows hold
            // distinct flags for the next read; e.g. choosing 2 sets 按件整理 to 1 and 按卷整理 to 2, and
            // any other value runs no update.
            if ("1".equals(changeData.getNewValue())) {
                DB.update(dbRoute,currentModeSql,new Object[]{"按卷整理"});
                DB.update(dbRoute,otherModeSql,new Object[]{"按件整理"});
            }
            if ("2".equals(changeData.getNewValue())) {
                DB.update(dbRoute,currentModeSql,new Object[]{"按件整理"});
                DB.update(dbRoute,otherModeSql,new Object[]{"按卷整理"});
            }
        }
    }
}
