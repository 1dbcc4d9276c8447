package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(EditConnectorFormPlugin.class);

    /** 认证数据源 基础资料ID */
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;
    /** 清单数据源 基础资料ID */
    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;

    /**
     * 通用快照采集方法，提取实体分录数据为快照JSON数组。
     * 基础资料字段取PkValue，取值异常时记为空字符串。
     */
    private JSONArray captureEntrySnapshot(IDataModel model, String entryKey, Collection<String> fieldNames) {
        JSONArray arr = new JSONArray();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null) {
            return arr;
        }
        for (DynamicObject row : rows) {
            JSONObject rowJson = new JSONObject();
            for (String field : fieldNames) {
                try {
                    Object v = row.get(field);
                    // Base data fields are stored by primary key as a string. A null value becomes
                    // the string "null".
                    rowJson.put(field, v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                            : String.valueOf(v));
                } catch (Exception ignore) {
                    // A field that cannot be read is stored as "", so the row keeps the same set
                    // of keys as the other rows.
                    rowJson.put(field, "");
                }
            }
            arr.add(rowJson);
        }
        return arr;
    }

    /**
     * 提取字段值为快照字符串。
     * 基础资料字段返回PkValue，普通字段返回值本身。
     */
    private static String snapshotValue(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    /**
     * 判断认证配置区是否有变动。
     * 新建模式下认为有变动。
     */
    private boolean isAuthChanged(boolean isNew) {
        if (isNew) {
            return true; // 新建模式视为有变动
        }
        String oldSnapshot = this.getPageCache().get("__authSnapshot");
        String newSnapshot = captureAuthSnapshot();
        // Objects.equals also covers a baseline that was never cached: a null old snapshot counts
        // as changed unless the new one is null too.
        return !Objects.equals(oldSnapshot, newSnapshot);
    }

    /**
     * 判断清单配置区是否有变动。
     * 新建模式下认为有变动。
     */
    private boolean isListChanged(boolean isNew) {
        if (isNew) {
            return true; // 新建模式视为有变动
        }
        String oldSnapshot = this.getPageCache().get("__listSnapshot");
        String newSnapshot = captureListSnapshot();
        return !Objects.equals(oldSnapshot, newSnapshot);
    }

    /**
     * 判断辅助数据区指定页签是否有变动，依据页面缓存中的脏标记。
     */
    private boolean isAuxTabChanged(String tabKey) {
        // 检查脏标记
        String dirty = this.getPageCache().get("__auxDirty_" + tabKey);
        // Only the exact string "true" counts as dirty. A missing mark means unchanged.
        if ("true".equals(dirty)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新所有区域快照基线，并清除辅助数据页签的脏标记。
     */
    private void refreshAllSnapshots() {
        // 认证配置快照
        this.getPageCache().put("__authSnapshot", captureAuthSnapshot());
        // 清单配置快照
        this.getPageCache().put("__listSnapshot", captureListSnapshot());
        // 辅助数据快照
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs != null && !dynTabs.isEmpty()) {
            // __auxDynTabs is a comma-separated list of tab keys. Empty pieces such as the middle
            // of "a,,b" are skipped.
            for (String tabKey : dynTabs.split(",")) {
                if (tabKey.isEmpty()) {
                    continue;
                }
                // The dirty mark is removed together with the new baseline, so isAuxTabChanged
                // reports false for this tab until it is marked again.
                this.getPageCache().remove("__auxDirty_" + tabKey);
                // Tab keys starting with "aux_ds_" read data-source data and all others read
                // file-server data, so "aux_ds_3" reads "aux_ds_data_aux_ds_3" and "aux_fs_2"
                // reads "aux_fs_data_aux_fs_2".
                String prefix = tabKey.startsWith("aux_ds_") ? "aux_ds_data_" : "aux_fs_data_";
                String currentData = this.getPageCache().get(prefix + tabKey);
                this.getPageCache().put("__auxSnapshot_" + tabKey, currentData);
            }
        }
    }

    /**
     * 预构建所有动态辅助数据页签的快照。
     */
    private void captureAllAuxSnapshots() {
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) {
            return;
        }
        for (String tabKey : dynTabs.split(",")) {
            if (tabKey.isEmpty()) {
                continue;
            }
            // Uses the same prefix rule as refreshAllSnapshots, so both write comparable baselines
            // under "__auxSnapshot_" plus the tab key.
            String prefix = tabKey.startsWith("aux_ds_") ? "aux_ds_data_" : "aux_fs_data_";
            String currentData = this.getPageCache().get(prefix + tabKey);
            this.getPageCache().put("__auxSnapshot_" + tabKey, currentData);
        }
    }

    /**
     * 持久化测试结果到数据源基础资料。
     *
     * @param resultField 结果类型标识
     * @param testResult  测试结果
     */
    private void persistTestResult(String resultField, String testResult) {
        try {
            Long mainPk = resolveMainPk();
            DynamicObject dsToUpdate = null;
            // Without a main primary key nothing is loaded, and no result is saved.
            if ("auth_test_result".equals(resultField) && mainPk != null) {
                QFilter[] filters = {new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)};
                DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);
                if (records != null && records.length > 0) {
                    // Only the first matching data source gets the result. Any other match keeps
                    // its old value.
                    dsToUpdate = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "eafc_im_ds");
                }
            } else if ("list_test_result".equals(resultField) && mainPk != null) {
                QFilter[] filters = {new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)};
                DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);
                if (records != null && records.length > 0) {
                    dsToUpdate = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "eafc_im_ds");
                }
            } else if ("ds_test_result".equals(resultField)) {
                String auxCurrentTab = this.getPageCache().get("__auxCurrentTab");
                if (auxCurrentTab != null && auxCurrentTab.startsWith("aux_ds_")) {
                    String dsIdStr = this.getPageCache().get("aux_ds_id_" + auxCurrentTab);
                    if (dsIdStr != null && !dsIdStr.isEmpty()) {
                        // A non-numeric cached ID throws here. The catch below logs it.
                        dsToUpdate = BusinessDataServiceHelper.loadSingle(Long.valueOf(dsIdStr), "eafc_im_ds");
                    }
                }
            }
            if (dsToUpdate != null) {
                dsToUpdate.set("eafc_test_result", testResult);
                SaveServiceHelper.save(new DynamicObject[]{dsToUpdate});
            }
        } catch (Exception e) {
            log.error("测试结果持久化失败: field={}, result={}", new Object[]{resultField, testResult, e});
        }
    }

    /**
     * 持久化测试结果到文件服务器。
     *
     * @param fsId       文件服务器ID
     * @param testResult 测试结果
     */
    private void persistFsTestResult(Long fsId, String testResult) {
        try {
            DynamicObject fsRecord = BusinessDataServiceHelper.loadSingle(fsId, "eafc_im_fs");
            if (fsRecord != null) {
                fsRecord.set("eafc_test_result", testResult);
                SaveServiceHelper.save(new DynamicObject[]{fsRecord});
            }
        } catch (Exception e) {
            log.error("文件服务器测试结果持久化失败: fsId={}, result={}", new Object[]{fsId, testResult, e});
        }
    }

    /**
     * Builds a SOAP request with one child element per map entry, in the map's iteration order.
     */
    private static String getSoapXml(Map<String, Object> paramMap, String soapType, String namespace, String method) {
        StringBuilder soapXml = new StringBuilder();
        soapXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

        // 根据SOAP1.1 1.2得到不同的xml
        if ("1".equals(soapType)) {
            soapXml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
        } else {
            soapXml.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\r\n");
        }

        soapXml.append("    <soap:Header/>\r\n");
        soapXml.append("    <soap:Body>\r\n");
        // The namespace is declared as the default on the method element, so every parameter
        // element inherits it.
        soapXml.append("        <").append(method).append(" ").append("xmlns=\"").append(namespace).append("\">\r\n");

        if (!paramMap.isEmpty()) {
            // Values are written through their toString, and a null value is written as the text
            // "null".
            paramMap.forEach((key, value) -> soapXml.append("            <").append(key).append(">").append(value)
                    .append("</").append(key).append(">\r\n"));
        }

        soapXml.append("        </").append(method).append(">\r\n");
        soapXml.append("    </soap:Body>\r\n");
        soapXml.append("</soap:Envelope>");

        return soapXml.toString();
    }

    private boolean clearingChildRowsForTypeChange = false;
}
