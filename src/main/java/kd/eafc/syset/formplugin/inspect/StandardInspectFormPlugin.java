/*
 * Prefills a new inspection standard form from base data. Every eafc_inspect_base record with
 * strategy nature "1" to "4" becomes a row in the entry grid whose name ends in that nature, with
 * its id and four link values copied. The four group fields of the header are then filled from one
 * eafc_inspect_link_config record.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StandardInspectFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(StandardInspectFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        logger.info("四性检测数据加载...");
        // Field names are built by appending the nature, e.g. nature "3" writes to
        // eafc_entryentity3, eafc_basedatafield3, eafc_collect_link3 and so on, so the form needs
        // one grid and one field set per nature value.
        QFilter natureFilter = new QFilter("eafc_strategy_nature", "in", new String[]{"1", "2", "3", "4"});
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper
                .loadFromCache("eafc_inspect_base", new QFilter[]{natureFilter});
        for (Iterator<Map.Entry<Object, DynamicObject>> iterator = dataMap.entrySet().iterator(); iterator.hasNext(); ){
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            Object key = entry.getKey();
            DynamicObject value = entry.getValue();
            String eafcStrategyNature = value.getString("eafc_strategy_nature");
            // The returned index pins all five setValue calls to the row just created.
            int index = this.getModel().createNewEntryRow("eafc_entryentity" + eafcStrategyNature);
            this.getModel().setValue("eafc_basedatafield" + eafcStrategyNature, value.get("id"), index);
            this.getModel().setValue("eafc_collect_link" + eafcStrategyNature, value.get("eafc_collect_link"), index);
            this.getModel().setValue("eafc_archive_link" + eafcStrategyNature, value.get("eafc_archive_link"), index);
            this.getModel().setValue("eafc_transfer_link" + eafcStrategyNature, value.get("eafc_transfer_link"), index);
            this.getModel().setValue("eafc_long_save_link" + eafcStrategyNature, value.get("eafc_long_save_link"), index);
        }
        // The filter matches any record with a nonzero id; if none is found, the group fields keep
        // their defaults.
        QFilter qFilter = new QFilter("id", "!=", 0);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_inspect_link_config",
                qFilter.toArray());
        if (null != dynamicObject) {
            this.getModel().setValue("eafc_collect_group", dynamicObject.get("eafc_collect_link"));
            this.getModel().setValue("eafc_archive_group", dynamicObject.get("eafc_archive_link"));
            this.getModel().setValue("eafc_transfer_group", dynamicObject.get("eafc_transfer_link"));
            this.getModel().setValue("eafc_long_save_group", dynamicObject.get("eafc_long_save_link"));
        }

    }

}
