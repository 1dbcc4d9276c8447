/*
 * Serves the list page of serial number records by handling its toolbar clicks. The backup action
 * copies every eafc_common_serial row into eafc_common_serial_back in pages of 1000, and each copy
 * carries one shared backup time and batch id. Repair first checks for a backup taken today when
 * serial rows exist. Without one, it shows an OK-only notice and stops; otherwise it asks
 * OK/Cancel. The serial regeneration runs only when confirmCallBack receives Yes under the repair
 * callback id.
 */
package kd.eafc.syset.formplugin.arcnumber;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcCommonSerialBackConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.UUID;

public class EafcCommonSerialListPlugin extends AbstractListPlugin {

    /**
     * Callback id that confirmCallBack acts on; a Yes result under it starts the serial repair.
     */
    private static final String EAFC_REQUIRE_SERIAL_CONFIRM_BACK = "EAFC_REQUIRE_SERIAL_CONFIRM_BACK";
    /**
     * Callback id of the missing-backup notice; confirmCallBack takes no action for it, so that
     * dialog only informs.
     */
    private static final String EAFC_NO_CONFIRM_BACK = "EAFC_NO_CONFIRM_BACK";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin on the toolbar is what routes button clicks into itemClick.
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_bar_bak".equals(itemKey)) {
            //备份
            bakSerial();
        } else if ("eafc_bar_reduction".equals(itemKey)) {
            //还原
            reductionSerial();
        } else if ("eafc_bar_require".equals(itemKey)) {
            //修复流水号
            requireSerial();
        } else if ("eafc_bar_require_only".equals(itemKey)) {
        }

    }


    /**
     * @Description 备份
     * @Return void
     */
    private void bakSerial() {
        // Captured once before paging so every copied row from this run shares the same backup
        // time and batch id, letting one run be picked out as a group.
        Date bakDate = new Date();
        String batchNo = UUID.randomUuid();
        // Page size 1000 with an empty parameter map; the pager's count callback below reports the
        // unfiltered row total, matching the empty filter passed to execOrmPager.
        DataPagerExecHelper<DataSet> dataHelper = new DataPagerExecHelper<>(1000, new HashMap<>());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("eafc_common_serial_back");
        dataHelper.execOrmPager(new IDataPagerExec<DataSet>() {
            @Override
            public void pageDataSet(DataSet dataSet, Map<String, Object> params) {
                List<DynamicObject> list = new ArrayList<>();
                while (dataSet.hasNext()) {
                    DynamicObject bakDyObj = new DynamicObject(type);
                    Row row = dataSet.next();
                    bakDyObj.set("billno", row.get("billno"));
                    bakDyObj.set("eafc_feature_code", row.get("eafc_feature_code"));
                    // The copy gets a fixed status from the constant instead of the source row's
                    // billstatus, which is read in the query but not copied.
                    bakDyObj.set("billstatus", EafcCommonSerialBackConstant.Billstatus.VAR_A.getValue());
                    bakDyObj.set("eafc_feature_md5", row.get("eafc_feature_md5"));
                    bakDyObj.set("eafc_data_pk", row.get("eafc_data_pk"));
                    bakDyObj.set("eafc_form_type", row.get("eafc_form_type"));
                    bakDyObj.set("eafc_serial_field", row.get("eafc_serial_field"));
                    bakDyObj.set("createtime", row.get("createtime"));
                    bakDyObj.set("creator", row.get("creator"));
                    bakDyObj.set("modifytime", row.get("modifytime"));
                    bakDyObj.set("modifier", row.get("modifier"));
                    bakDyObj.set("eafc_bak_time", bakDate);
                    bakDyObj.set("eafc_bak_batch", batchNo);
                    list.add(bakDyObj);
                }
                // Saves each page as one batch, so a table of 2500 rows is written in three saves
                // of 1000, 1000 and 500.
                SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));

            }

            @Override
            public Integer count(Map<String, Object> params) {
                int count = ORM.create().count(EafcCommonSerialListPlugin.class.getName(), "eafc_common_serial", new QFilter[]{});
                return count;
            }
        }, "eafc_common_serial", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime," +
                "eafc_feature_code,eafc_data_pk,eafc_form_type,eafc_feature_md5,eafc_serial_field,fpy_source_code", new QFilter[]{}, null);
        // Reached after the pager returns, so the success message follows the last page's save.
        getView().showSuccessNotification(ResManager.loadKDString("备份流水号完成!", "EafcCommonSerialListPlugin_0", "eafc-syset", new Object[0]));
    }

    /**
     * @Description 还原
     * @Return void
     */
    private void reductionSerial() {
    }

    private void requireSerial() {
        // With zero serial rows the backup check is skipped, since a reset has nothing to lose,
        // and the flow goes straight to the confirmation.
        int serialCount = ORM.create().count(EafcCommonSerialListPlugin.class.getName(), "eafc_common_serial", new QFilter[]{});
        Date date = new Date();
        if (serialCount > 0) {
            // Only a backup made today counts. For example, a backup taken yesterday falls outside
            // these bounds, gives a count of 0, and triggers the notice.
            Date[] startAndEndDay = DateUtils.getStartAndEndDay(date);
            QFilter filterDate = new QFilter("eafc_bak_time", ">=", startAndEndDay[0]).and("eafc_bak_time", "<=", startAndEndDay[1]);
            int bakSerialCount = ORM.create().count(EafcCommonSerialListPlugin.class.getName(), "eafc_common_serial_back", new QFilter[]{filterDate});
            if (bakSerialCount == 0) {
                ConfirmCallBackListener l = new ConfirmCallBackListener(EAFC_NO_CONFIRM_BACK, this);
                getView().showConfirm(ResManager.loadKDString("修复流水号前系统会清空当前流水号数据,请点击界面上的 \"备份流水号\" 按钮后后继续操作", "EafcCommonSerialListPlugin_1", "eafc-syset", new Object[0]), MessageBoxOptions.OK, l);
                // Returning here keeps the repair confirmation from being shown, so repair cannot
                // start without today's backup.
                return;
            }

        }
        ConfirmCallBackListener l = new ConfirmCallBackListener(EAFC_REQUIRE_SERIAL_CONFIRM_BACK, this);
        // OK/Cancel dialog; only a Yes result reaches requireSerialDo through confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("该操作会更新所有流水号,是否继续操作", "EafcCommonSerialListPlugin_2", "eafc-syset", new Object[0]), MessageBoxOptions.OKCancel, l);
    }


    private void requireSerialDo() {
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // The seven fixed codes are handed to the generator as one array; which records each code
        // covers is decided inside requireSerial.
        metaGen.requireSerial(new String[]{
                "SYS_001",
                "SYS_002",
                "SYS_003",
                "SYS_004",
                "SYS_005",
                "SYS_006",
                "SYS_007"
        });
        getView().showSuccessNotification(ResManager.loadKDString("修复流水号完成!", "EafcCommonSerialListPlugin_3", "eafc-syset", new Object[0]));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Both the callback id and a Yes result are required, so closing the missing-backup notice
        // never starts the repair.
        if (EAFC_REQUIRE_SERIAL_CONFIRM_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            requireSerialDo();
        }
    }


}
