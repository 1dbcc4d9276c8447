package kd.eafc.syset.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EditConnectorFormPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Checks run in a fixed order and stop at the first failure, so only one tip is shown per save
     * attempt. A null editingId means a new record; otherwise it must parse as a long for the
     * uniqueness query at the end.
     */
    private boolean validateForSave(String editingId) {
        IDataModel model = this.getModel();

        // safeString trims, so a value of only spaces counts as empty, and the trimmed number is
        // what gets checked for uniqueness.
        String number = safeString(model.getValue("system_number"));
        String name = safeString(model.getValue("system_name"));

        // 必填校验
        if (number.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写系统编码。", "EditConnectorFormPlugin_3", "eafc-syset", new Object[0]));
            return false;
        }
        if (name.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写系统名称。", "EditConnectorFormPlugin_4", "eafc-syset", new Object[0]));
            return false;
        }

        String serviceAddress = safeString(model.getValue("service_address"));
        if (serviceAddress.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写服务器地址。", "EditConnectorFormPlugin_16", "eafc-syset", new Object[0]));
            return false;
        }

        String protocol = safeString(model.getValue("transmission_protocol"));
        if (protocol.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择传输协议。", "EditConnectorFormPlugin_17", "eafc-syset", new Object[0]));
            return false;
        }

        // 授权配置 必填校验（仅在选择了授权方式时才校验）
        String authMethod = safeString(model.getValue("auth_method_radio_group"));
        // Only the exact value "no_auth" skips this block. An empty or unset auth method still
        // makes every authorization field below required.
        if (!"no_auth".equals(authMethod)) {
            String authDsNumber = safeString(model.getValue("auth_datasource_number"));
            if (authDsNumber.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写授权数据源编码。", "EditConnectorFormPlugin_18", "eafc-syset", new Object[0]));
                return false;
            }
            String authDsName = safeString(model.getValue("auth_datasource_name"));
            if (authDsName.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写授权数据源名称。", "EditConnectorFormPlugin_19", "eafc-syset", new Object[0]));
                return false;
            }
            String authInterfaceType = safeString(model.getValue("auth_interface_type"));
            if (authInterfaceType.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择授权接口类型。", "EditConnectorFormPlugin_20", "eafc-syset", new Object[0]));
                return false;
            }
            String authRequestMethod = safeString(model.getValue("auth_request_method"));
            if (authRequestMethod.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择授权请求方式。", "EditConnectorFormPlugin_21", "eafc-syset", new Object[0]));
                return false;
            }
            // SOAP 接口类型：校验 SOAP 专有字段
            if ("2".equals(authInterfaceType)) {
                if (safeString(model.getValue("auth_soap_protocol")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择授权SOAP协议。", "EditConnectorFormPlugin_22", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_namespace")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权命名空间。", "EditConnectorFormPlugin_23", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_method_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权方法名。", "EditConnectorFormPlugin_24", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_soap_action")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权SOAPAction。", "EditConnectorFormPlugin_56", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 授权请求参数至少填写一条
            DynamicObjectCollection firstEntryRows = model.getEntryEntity("first_treeentryentity");
            if (firstEntryRows == null || firstEntryRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请至少填写一条授权入参。", "EditConnectorFormPlugin_25", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验授权入参中参数名称和类型不能为空
            for (DynamicObject row : firstEntryRows) {
                if (safeString(row.get("first_parameter_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("授权入参：请填写参数名称。", "EditConnectorFormPlugin_68", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(row.get("first_field_type")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("授权入参：请填写参数类型。", "EditConnectorFormPlugin_69", "eafc-syset", new Object[0]));
                    return false;
                }
            }

            // 二次授权启用时，校验二次授权接口和二次授权入参
            Object secondAuthVal = model.getValue("cus_token_second_auth");
            // The checkbox value may arrive as a Boolean or as the text "true"; both are accepted.
            // A null value becomes "null" and counts as unchecked.
            boolean secondAuth = Boolean.TRUE.equals(secondAuthVal) || "true".equals(String.valueOf(secondAuthVal));
            if (secondAuth) {
                if (safeString(model.getValue("token_second_interface")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("二次授权：请填写二次授权接口。", "EditConnectorFormPlugin_77", "eafc-syset", new Object[0]));
                    return false;
                }
                DynamicObjectCollection secondEntryRows2 = model.getEntryEntity("second_treeentryentity");
                if (secondEntryRows2 == null || secondEntryRows2.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请至少填写一条二次授权入参。", "EditConnectorFormPlugin_26", "eafc-syset", new Object[0]));
                    return false;
                }
                for (DynamicObject row : secondEntryRows2) {
                    if (safeString(row.get("second_parameter_name")).isEmpty()) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("二次授权入参：请填写参数名称。", "EditConnectorFormPlugin_70", "eafc-syset", new Object[0]));
                        return false;
                    }
                    if (safeString(row.get("second_field_type")).isEmpty()) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("二次授权入参：请填写参数类型。", "EditConnectorFormPlugin_71", "eafc-syset", new Object[0]));
                        return false;
                    }
                }
            }

            // 自定义Token模式：校验自定义Token授权配置
            if ("customToken".equals(authMethod)) {
                if (safeString(model.getValue("cus_token_interface")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("自定义Token：请填写授权接口。", "EditConnectorFormPlugin_78", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("cus_token_request_method")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("自定义Token：请选择请求方式。", "EditConnectorFormPlugin_79", "eafc-syset", new Object[0]));
                    return false;
                }
            }
        }

        // 接口签名 必填校验（仅在勾选了接口签名时才校验）
        Object startupSigVal = model.getValue("startup_signature");
        // Same Boolean-or-"true" reading as the second-auth flag above.
        boolean startupSig = Boolean.TRUE.equals(startupSigVal) || "true".equals(String.valueOf(startupSigVal));
        if (startupSig) {
            if (safeString(model.getValue("signature_algorithm")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择签名算法。", "EditConnectorFormPlugin_27", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("signature_key")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写签名变量名。", "EditConnectorFormPlugin_28", "eafc-syset", new Object[0]));
                return false;
            }
            DynamicObjectCollection sigRows = model.getEntryEntity("signature_entryentity");
            if (sigRows == null || sigRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请至少填写一条签名变量。", "EditConnectorFormPlugin_29", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验签名变量中变量名不能为空
            for (DynamicObject row : sigRows) {
                if (safeString(row.get("signature_variable_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("签名变量：请填写变量名。", "EditConnectorFormPlugin_72", "eafc-syset", new Object[0]));
                    return false;
                }
            }
        }
        // The archive input configuration is validated only when the page cache holds a non-empty
        // content id. Without one, none of these fields are required.
        String currentContentId = (String) this.getPageCache().get("__currentContentId");
        if (currentContentId != null && !currentContentId.isEmpty()) {
            if (safeString(model.getValue("list_datasource_number")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请填写数据源编码。", "EditConnectorFormPlugin_38", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("list_datasource_name")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请填写数据源名称。", "EditConnectorFormPlugin_39", "eafc-syset", new Object[0]));
                return false;
            }
            String ifType = safeString(model.getValue("list_interface_type"));
            if (ifType.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请选择接口类型。", "EditConnectorFormPlugin_40", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("list_request_method")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请选择请求方式。", "EditConnectorFormPlugin_41", "eafc-syset", new Object[0]));
                return false;
            }
            // SOAP 接口类型：校验 SOAP 专有字段
            if ("2".equals(ifType)) {
                if (safeString(model.getValue("list_soap_protocol")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请选择SOAP协议。", "EditConnectorFormPlugin_42", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_namespace")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写命名空间。", "EditConnectorFormPlugin_43", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_method_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写方法名。", "EditConnectorFormPlugin_44", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_soap_action")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写SOAPAction。", "EditConnectorFormPlugin_45", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 必须至少有一条入参配置
            DynamicObjectCollection entryRows = model.getEntryEntity("in_treeentryentity");
            if (entryRows == null || entryRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：至少需要一条入参配置。", "EditConnectorFormPlugin_67", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验每行入参配置
            for (DynamicObject row : entryRows) {
                if (safeString(row.get("list_cfg_in_field")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写入参字段名。", "EditConnectorFormPlugin_73", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(row.get("list_cfg_in_field_type")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写入参字段类型。", "EditConnectorFormPlugin_74", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 校验 object/array 类型的子节点：每个 object/array 节点必须至少有一个子节点
            for (DynamicObject row : entryRows) {
                String type = safeString(row.get("list_cfg_in_field_type"));
                if ("object".equals(type) || "array".equals(type)) {
                    Object rowId = row.get("id");
                    // Rows whose id is null or a Long zero are not checked for children.
                    if (rowId != null && !Long.valueOf(0L).equals(rowId)) {
                        boolean hasChild = false;
                        for (DynamicObject childRow : entryRows) {
                            if (rowId.equals(childRow.get("pid"))) {
                                hasChild = true;
                                break;
                            }
                        }
                        if (!hasChild) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("对象或数组类型必须至少有一条子数据。", "EditConnectorFormPlugin_80", "eafc-syset", new Object[0]));
                            return false;
                        }
                    }
                }
            }
        }

        // 先保存当前附加Tab的数据
        String auxCurrentTab = (String) this.getPageCache().get("__auxCurrentTab");
        // Each dynamic tab is loaded with restoreAuxTabData before its check. The tab open now is
        // therefore written back to the cache first, so its latest edits are validated and can be
        // reloaded afterwards.
        if (auxCurrentTab != null && (auxCurrentTab.startsWith("aux_ds_") || auxCurrentTab.startsWith("aux_fs_"))) {
            saveAuxTabData(auxCurrentTab);
        }
        // 校验所有动态创建的附加Tab数据
        String auxDynVal = (String) this.getPageCache().get("__auxDynTabs");
        if (auxDynVal != null && !auxDynVal.isEmpty()) {
            String[] auxDynArr = auxDynVal.split(",");
            for (String dtk : auxDynArr) {
                // Leading or doubled commas in the tab list produce empty keys, which are skipped.
                if (dtk.isEmpty()) continue;
                if (dtk.startsWith("aux_ds_")) {
                    String json = (String) this.getPageCache().get("aux_ds_data_" + dtk);
                    // A tab with no cached data is skipped and not validated.
                    if (json == null || json.isEmpty()) continue;
                    restoreAuxTabData(dtk);
                    if (!validateAuxDsRequiredFields()) {
                        // On failure the failing tab is activated and the method returns without
                        // the restore step below. The form is left holding that tab's data.
                        Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) auxTab.activeTab(dtk);
                        return false;
                    }
                } else if (dtk.startsWith("aux_fs_")) {
                    String json = (String) this.getPageCache().get("aux_fs_data_" + dtk);
                    if (json == null || json.isEmpty()) continue;
                    restoreAuxTabData(dtk);
                    if (!validateAuxFsRequiredFields()) {
                        Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) auxTab.activeTab(dtk);
                        return false;
                    }
                }
            }
            // 恢复当前Tab数据
            if (auxCurrentTab != null) {
                // Loads the originally open tab back after the loop has overwritten the form with
                // each validated tab's data.
                restoreAuxTabData(auxCurrentTab);
            }
        }

        // 编码唯一性校验
        QFilter[] filters;
        // The uniqueness query runs last, so the database is hit only after every form check has
        // passed. When editing, the record's own id is excluded so that keeping its number does
        // not count as a duplicate.
        if (editingId == null) {
            filters = new QFilter[]{new QFilter("number", "=", number)};
        } else {
            filters = new QFilter[]{
                new QFilter("number", "=", number),
                new QFilter("id", "!=", Long.valueOf(editingId))
            };
        }
        if (QueryServiceHelper.exists("eafc_im_system", filters)) {
            this.getView().showTipNotification(
                String.format(
                    ResManager.loadKDString("系统编码\"%s\"已存在，请更换。", "EditConnectorFormPlugin_5", "eafc-syset", new Object[0]),
                    number
                )
            );
            return false;
        }
        return true;
    }

    /**
     * Never returns null. Null becomes "", and any other value is turned into its text and
     * trimmed.
     */
    private static String safeString(Object v) {
        if (v == null) {
            return "";
        }
        String s = v.toString();
        return s == null ? "" : s.trim();
    }

    /**
     * Returns the trimmed text inside a "{{...}}" wrapper, or "" when the value is not wrapped.
     * For example, " {{ token }} " gives "token", while "token" and "{{}}" both give "". The
     * length check needs at least one character between the braces, so the opening and closing
     * pairs cannot overlap.
     */
    private static String stripBraces(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        String trimmed = s.trim();
        if (trimmed.startsWith("{{") && trimmed.endsWith("}}") && trimmed.length() > 4) {
            return trimmed.substring(2, trimmed.length() - 2).trim();
        }
        return "";
    }

    /**
     * Stamps the current request user as the creator (new records only) and as the modifier.
     */
    private void setAuditFields(DynamicObject obj, boolean isNew) {
        long userId = RequestContext.get().getCurrUserId();
        // 新建时设置创建人
        if (isNew && obj.getDataEntityType().getProperties().containsKey("creator")) {
            obj.set("creator", userId);
        }
        // 设置修改人
        if (obj.getDataEntityType().getProperties().containsKey("modifier")) {
            obj.set("modifier", userId);
        }
    }}
