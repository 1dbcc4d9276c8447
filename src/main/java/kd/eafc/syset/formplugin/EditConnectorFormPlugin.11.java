package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.base.service.integrate.fs.FileSystem;
import kd.eafc.base.service.integrate.fs.FileSystemFactory;
import kd.eafc.base.service.integrate.fs.FileSystemService;
import kd.eafc.common.service.ConnectorAuthTokenService;
import kd.eafc.common.util.StringUtil;

public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EditConnectorFormPlugin.class);

    /**
     * 杂项获取数据源的数据源类型 ID
     */
    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;

    /**
     * 认证配置字段映射（值为表单字段）
     */
    private static final Map<String, String> DS_FIELD_MAPPING;

    /**
     * 杂项获取数据源字段映射（值为表单字段）
     */
    private static final Map<String, String> LIST_DS_FIELD_MAPPING;

    /**
     * 一次认证参数分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;

    /**
     * 二次认证参数分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;
    /**
     * 签名分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;
    /**
     * 杂项数据源参数分录字段映射（入参分录）
     */
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;

    /**
     * 杂项数据源请求头参数分录字段映射
     */
    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;

    /**
     * 将二次认证参数分录转换为 JSON 字符串
     */
    private String buildSecondAuthParamJson() {
        IDataModel model = this.getModel();
        // A null entry collection yields "{}".
        DynamicObjectCollection rows = model.getEntryEntity("second_treeentryentity");
        Map<String, Object> paramMap = new LinkedHashMap<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                String paramName = safeString(row.get("second_parameter_name"));
                // Rows without a parameter name are left out of the JSON.
                if (paramName.isEmpty()) {
                    continue;
                }
                String defaultValue = safeString(row.get("second_default_value"));
                if (!defaultValue.isEmpty()) {
                    paramMap.put(paramName, defaultValue);
                } else {
                    // 根据字段类型使用合理的零值
                    String paramType = safeString(row.get("second_field_type"));
                    // This check is case-sensitive. "Integer" needs its own test because it does
                    // not contain "int". For example, "Integer" gives 0 and "String" gives "".
                    if (paramType.contains("int") || paramType.contains("number") || paramType.contains("Integer")) {
                        paramMap.put(paramName, 0);
                    } else {
                        paramMap.put(paramName, "");
                    }
                }
            }
        }
        // PrettyFormat indents with tabs, and each tab is replaced by four spaces.
        // WriteMapNullValue keeps entries whose value is null.
        return JSON.toJSONString(paramMap,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue
        ).replaceAll("\t", "    ");
    }

    /**
     * 处理二次认证插件返回数据并写入认证测试状态
     */
    private void handleSecondAuthTestResult(Object returnData) {
        String firstResult = this.getPageCache().get("__authTestFirstResult");
        // The first-step result is removed as soon as it is read, so a later second-step callback
        // cannot pair with a stale first result.
        this.getPageCache().remove("__authTestFirstResult");
        String secondResult;
        if (returnData != null) {
            String result = returnData.toString();
            // This is a substring match: any return text containing either word counts as success.
            if (result.contains("success") || result.contains("成功")) {
                secondResult = "success";
            } else {
                secondResult = "error";
            }
        } else {
            secondResult = "error";
        }
        // 两步都成功才算成功
        String finalResult = ("success".equals(firstResult) && "success".equals(secondResult))
                ? "success" : "error";
        this.getModel().setValue("auth_test_result", finalResult);
        persistTestResult("auth_test_result", finalResult);
        // The auth snapshot is re-taken after the result is written. The snapshot excludes
        // auth_test_result, so writing the result does not count as a change.
        this.getPageCache().put("__authSnapshot", captureAuthSnapshot());
    }

    /**
     * 查找当前连接器下杂项类型的第一条数据源记录，并打开 eafc_im_ds_test 测试页面
     */
    private void testArchiveDataSource(String contentId) {
        Long mainPk = resolveMainPk();
        // Testing needs a saved main record. The same prompt is shown when no list-type data
        // source exists yet.
        if (mainPk == null) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("group", "=", mainPk),
                new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)
        };
        DynamicObject[] records = BusinessDataServiceHelper.load(
                "eafc_im_ds", "id,name", filters);
        if (records == null || records.length == 0) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        // Only the first record returned by load is tested.
        Object firstDsId = records[0].getPkValue();
        openDsTestPage(firstDsId, "list_test_result");
    }

    /**
     * 辅助数据源：打开 eafc_im_ds_test 测试页面
     */
    private void testAuxDataSource(String tabKey) {
        // Auxiliary data-source ids are cached per tab key, and no cached id means the tab has not
        // been saved.
        String dsIdStr = this.getPageCache().get("aux_ds_id_" + tabKey);
        if (dsIdStr == null || dsIdStr.isEmpty()) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        openDsTestPage(Long.valueOf(dsIdStr), "ds_test_result");
    }

    /**
     * 打开 eafc_im_ds_test 测试页面（自动构建参数）
     */
    private void openDsTestPage(Object dsId, String resultFieldKey) {
        openDsTestPage(dsId, resultFieldKey, null, null);
    }

    private void openDsTestPage(Object dsId, String resultFieldKey, String urlOverride) {
        openDsTestPage(dsId, resultFieldKey, urlOverride, null);
    }

    /**
     * 打开 eafc_im_ds_test 测试页面。
     * urlOverride: 已拼接好的 url，若为 null 则从数据源记录推导。
     * extraParams: 额外注入到 customParams 的参数，key 为参数名，value 参数值。
     */
    private void openDsTestPage(Object dsId, String resultFieldKey, String urlOverride, Map<String, Object> extraParams) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(dsId, "eafc_im_ds");
        if (ds == null) {
            this.getView().showTipNotification("数据源记录不存在");
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eafc_im_ds_test");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        // 构建参数
        Map<String, Object> params = buildDsTestParams(ds);
        // 覆盖由外部提供的 url
        if (urlOverride != null) {
            params.put("url", urlOverride);
        }
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        fsp.setCustomParams(params);
        // The callback id carries the field that should receive the test result when the dialog
        // closes.
        fsp.setCloseCallBack(new CloseCallBack(this, "dsTestCallback_" + resultFieldKey));
        this.getView().showForm(fsp);
    }

    /**
     * 根据 eafc_im_system 的 eafc_http_protocol / eafc_ip / eafc_port 构建授权测试的基础地址
     */
    private String resolveAuthTestBaseUrl(Long mainPk) {
        try {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    mainPk,
                    "eafc_im_system");
            // A missing system record or an error yields "" rather than a partial address.
            if (system == null) {
                return "";
            }
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            return (protocol + "://" + ip + portPart) + "";
        } catch (Exception e) {
            log.error("解析授权测试基础URL失败: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 构建完整 URL
     */
    private String buildFullUrl(Long mainPk, String requestPath) {
        try {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    mainPk,
                    "eafc_im_system");
            // When the system record is missing or loading fails, the path is returned unchanged
            // without a base.
            if (system == null) {
                return requestPath;
            }
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            if (requestPath.isEmpty()) {
                return (protocol + "://" + ip + portPart) + "";
            }
            // 判断 requestPath 是否以 / 开头
            if (requestPath.startsWith("/")) {
                return (protocol + "://" + ip + portPart) + requestPath;
            } else {
                return (protocol + "://" + ip + portPart) + "/" + requestPath;
            }
        } catch (Exception e) {
            log.error("构建完整URL失败: {}", e.getMessage());
            return requestPath;
        }
    }

    /**
     * 从数据源 DynamicObject 构建测试需要的参数 Map。
     * 使用入参分录（参数名称/字段类型/默认值）作为入参值。
     */
    private Map<String, Object> buildDsTestParams(DynamicObject ds) {
        Map<String, Object> params = Maps.newHashMap();
        // name
        ILocaleString nameValue = ds.getLocaleString("name");
        // The locale value of the name is preferred, with the raw string as fallback.
        params.put("name", nameValue != null ? nameValue.getLocaleValue() : ds.getString("name"));
        // url = baseUrl + requestUrl
        DynamicObject group = ds.getDynamicObject("group");
        String url;
        if (group != null) {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    group.getPkValue(),
                    "eafc_im_system");
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            String requestUrl = StringUtil.defaultIfBlank(ds.getString("eafc_request_url"), "");
            if (requestUrl.isEmpty()) {
                url = (protocol + "://" + ip + portPart) + "";
            } else if (requestUrl.startsWith("/")) {
                url = (protocol + "://" + ip + portPart) + requestUrl;
            } else {
                url = (protocol + "://" + ip + portPart) + "/" + requestUrl;
            }
        } else {
            url = StringUtil.defaultIfBlank(ds.getString("eafc_request_url"), "");
        }
        // 分录 eafc_entryentity_in：参数名称 / 字段类型 / 默认值
        DynamicObjectCollection entity = ds.getDynamicObjectCollection("eafc_entryentity_in");
        DynamicObjectCollection headerEntity = ds.getDynamicObjectCollection("fpy_entryentity_header");
        // Duplicate header names keep the last row's value. LinkedHashMap keeps row order in the
        // JSON.
        String headerJson = JSON.toJSONString(headerEntity.stream().collect(Collectors.toMap(
                        p -> p.getString("fpy_req_header_name"),
                        p -> p.getString("fpy_req_header_value"),
                        (a, b) -> b,
                        LinkedHashMap::new)),
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        // 构建参数 JSON（字段类型决定类型，默认值决定值）
        Map<String, Object> paramMap = new LinkedHashMap<>();
        for (DynamicObject p : entity) {
            // The data-source parameter name is preferred, and the plain request parameter name is
            // used when it is blank. Rows with neither name are left out of the JSON.
            String paramName = StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name"));
            if (paramName == null || paramName.isEmpty()) {
                continue;
            }
            String defaultValue = p.getString("eafc_default_value");
            if (defaultValue != null && !defaultValue.isEmpty()) {
                paramMap.put(paramName, defaultValue);
            } else {
                // 根据字段类型使用合理的零值
                String paramType = StringUtil.defaultIfBlank(p.getString("eafc_req_param_type"), "");
                // Same zero-value rule as the second-auth entry: a type containing "int", "number"
                // or "Integer" gives 0, any other type gives "".
                if (paramType.contains("int") || paramType.contains("number") || paramType.contains("Integer")) {
                    paramMap.put(paramName, 0);
                } else {
                    paramMap.put(paramName, "");
                }
            }
        }
        String paramJson = JSON.toJSONString(paramMap,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        String interfaceType = ds.getString("eafc_interface_type");
        params.put("interfaceType", interfaceType);
        // Only interface type "1" takes this branch. Any other value, including null, builds a
        // SOAP body instead.
        if ("1".equals(interfaceType)) {
            String requestType = ds.getString("eafc_request_type");
            params.put("requestType", requestType);
            // With request type "2", parameters travel only in the param JSON and are not appended
            // to the url.
            if (StringUtil.equals(requestType, "2")) {
                // 不拼接url参数
            } else {
                // 拼接url参数
                String query = entity.stream().map(p ->
                        StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")) + "=" + p.getString("eafc_default_value")
                ).collect(Collectors.joining("&"));
                if (!query.isEmpty()) {
                    url = url + "?" + query;
                }
            }
            params.put("param", paramJson);
            params.put("header", headerJson);
        } else {
            String soapType = ds.getString("eafc_soap_type");
            params.put("soapType", soapType);
            params.put("namespace", ds.getString("eafc_ws_namespace"));
            params.put("method", ds.getString("eafc_ws_method"));
            params.put("soapAction", ds.getString("eafc_soap_action"));
            Map<String, Object> soapParamMap = entity.stream().collect(Collectors.toMap(
                    p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")),
                    p -> (p.getString("eafc_default_value")),
                    (a, b) -> b,
                    LinkedHashMap::new));
            // soap xml
            params.put("param", getSoapXml(soapParamMap, soapType + "", ds.getString("eafc_ws_namespace") + "", ds.getString("eafc_ws_method") + ""));
            // header
            params.put("header", headerJson);
        }
        // The url is set after any query is appended. openDsTestPage may later replace it with
        // urlOverride, and extraParams are applied last, so they can replace any key.
        params.put("url", url);
        // dsType
        DynamicObject dsType = ds.getDynamicObject("eafc_im_dstype");
        // Without a data-source type, no dsType parameter is sent and auth variables are not
        // fetched.
        String dsTypeNumber = (dsType != null) ? dsType.getString("number") : null;
        if (dsType != null) {
            params.put("dsType", dsTypeNumber);
        }
        // 测试变量池：认证变量 + 签名变量
        Map<String, String> combinedVars = new LinkedHashMap<>();
        // 认证变量（数据源类型编码不为 1 时）
        if (group != null && dsTypeNumber != null && !"1".equals(dsTypeNumber)) {
            try {
                Map<String, String> authVars = ConnectorAuthTokenService.getInstance().refreshAuthVariables(
                        group.getPkValue(), null);
                if (authVars != null && !authVars.isEmpty()) {
                    combinedVars.putAll(authVars);
                    log.info("[测试变量预取] dsType={}, 获取到授权变量 keys={}", dsTypeNumber, authVars.keySet());
                } else {
                    log.info("[测试变量预取] dsType={}, 未获取到授权变量，测试将使用模板原文", dsTypeNumber);
                }
            } catch (Exception ex) {
                log.error("[测试变量预取] 预取授权变量失败，测试将使用模板原文: {}", ex.getMessage());
            }
        }
        // 签名变量预取（读取签名算法配置，计算签名结果注入为变量）
        DynamicObjectCollection sigEntry = ds.getDynamicObjectCollection("signature_entryentity");
        if (sigEntry != null && !sigEntry.isEmpty()) {
            try {
                List<DynamicObject> sortedSigRows = new ArrayList<>(sigEntry);
                // Sorting by seq fixes the order in which values are joined into the signature
                // source text, so reordering rows changes the computed signature.
                sortedSigRows.sort(Comparator.comparingInt(a -> toSeq(a.get("seq"))));
                StringBuilder sigSourceText = new StringBuilder();
                int enabledSigCount = 0;
                for (DynamicObject row : sortedSigRows) {
                    Object enableVal = row.get("signature_enable");
                    // A row counts as enabled only if its value is Boolean TRUE or the text
                    // "true". Anything else, including null, skips the row.
                    boolean enabled = Boolean.TRUE.equals(enableVal) || "true".equals(String.valueOf(enableVal));
                    log.info("[测试签名提取] 分录行: enableVal={}, enabled={}, varName={}",
                            enableVal, enabled, safeString(row.get("signature_variable_name")));
                    if (!enabled) continue;
                    enabledSigCount++;
                    // 签名变量值：优先从预置签名变量映射表获取实际值
                    String varName = safeString(row.get("signature_variable_name"));
                    if (!varName.isEmpty()) {
                        String presetVal = ConnectorAuthTokenService.resolvePresetSignatureVariable(varName);
                        if (presetVal != null) {
                            // 避免覆盖认证接口已提供的值
                            combinedVars.putIfAbsent(varName, presetVal);
                            // The signature source text is the enabled rows' values joined with no
                            // separator, in seq order. For example, row A resolves to preset "x1"
                            // and row B has no preset, so the text becomes "x1B".
                            sigSourceText.append(presetVal);
                        } else {
                            sigSourceText.append(varName);
                        }
                    }
                }
                log.info("[测试签名提取] 分录总行数={}, 启用行数={}, sigSourceText={}",
                        sortedSigRows.size(), enabledSigCount, sigSourceText);
                // Enabled rows with an empty variable name still raise this count, so a signature
                // can be computed over an empty source text.
                if (enabledSigCount > 0) {
                    String algorithm = StringUtil.defaultIfBlank(ds.getString("signature_algorithm"), "");
                    String rawSigKey = StringUtil.defaultIfBlank(ds.getString("signature_key"), "");
                    log.info("[测试签名提取] algorithm={}, rawSigKey={}", algorithm,
                            rawSigKey.isEmpty() ? "(空)" : "(已设置,长度=" + rawSigKey.length() + ")");
                    // Both settings must be non-blank. The key itself is not passed to
                    // computeSignature. After stripBraces it becomes the variable name that
                    // receives the result.
                    if (!algorithm.isEmpty() && !rawSigKey.isEmpty()) {
                        String sigResult = computeSignature(algorithm, sigSourceText.toString());
                        log.info("[测试签名提取] computeSignature 返回: {}", sigResult);
                        if (sigResult != null) {
                            String signatureKeyName = stripBraces(rawSigKey);
                            if (!signatureKeyName.isEmpty()) {
                                // 避免覆盖认证接口已提供的值
                                combinedVars.putIfAbsent(signatureKeyName, sigResult);
                                log.info("[测试签名提取] 签名结果注入变量池: signature_key={}, sigResult={}",
                                        signatureKeyName, sigResult);
                            }
                        }
                    }
                }
                log.info("[测试签名提取] 签名变量已提取, keys={}", combinedVars.keySet());
            } catch (Exception ex) {
                log.error("[测试签名提取] 提取签名变量失败: {}", ex.getMessage());
            }
        } else {
            log.info("[测试签名提取] signature_entryentity 为空: sigEntry={}", sigEntry == null ? "null" : "size=" + sigEntry.size());
        }
        // authVars is sent only when at least one auth or signature variable was collected.
        if (!combinedVars.isEmpty()) {
            params.put("authVars", JSON.toJSONString(combinedVars));
        }
        return params;
    }

    /**
     * 文件服务器：直接测试连接并提示
     */
    private void testAuxFileServer(String tabKey) {
        String fsIdStr = this.getPageCache().get("aux_fs_id_" + tabKey);
        if (fsIdStr == null || fsIdStr.isEmpty()) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        DynamicObject fsRecord = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(fsIdStr), "eafc_im_fs");
        if (fsRecord == null) {
            this.getView().showTipNotification("文件服务器记录不存在，请先暂存");
            return;
        }
        FileSystem fileSystem = new FileSystem();
        fileSystem.setType(fsRecord.getString("eafc_fs_type"));
        fileSystem.setIp(fsRecord.getString("eafc_fs_ip"));
        Object portVal = fsRecord.get("eafc_fs_port");
        // A null port stays null instead of being parsed.
        fileSystem.setPort(portVal != null ? Integer.valueOf(portVal.toString()) : null);
        fileSystem.setUser(fsRecord.getString("eafc_fs_user"));
        fileSystem.setPassword(fsRecord.getString("eafc_fs_pwd"));
        fileSystem.setBucket(fsRecord.getString("eafc_fs_bucket"));
        fileSystem.setWorkDir(fsRecord.getString("eafc_work_dir"));
        try {
            FileSystemService fileSystemService = FileSystemFactory.getFileSystemService(fileSystem);
            if (fileSystemService != null && fileSystemService.testConnect()) {
                this.getView().showSuccessNotification("连接成功");
                this.getModel().setValue("fs_test_result", "success");
                persistFsTestResult(Long.valueOf(fsIdStr), "success");
            } else {
                this.getView().showErrorNotification("连接失败");
                this.getModel().setValue("fs_test_result", "error");
                persistFsTestResult(Long.valueOf(fsIdStr), "error");
            }
            if (fileSystemService != null) {
                fileSystemService.close();
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification("测试异常：" + ex.getMessage());
            this.getModel().setValue("fs_test_result", "error");
            persistFsTestResult(Long.valueOf(fsIdStr), "error");
        }
        // The tab is saved first, then its cached aux_fs_data_ entry becomes the new snapshot and
        // the dirty flag for the tab is cleared.
        saveAuxTabData(tabKey);
        String prefix = "aux_fs_data_";
        this.getPageCache().put("__auxSnapshot_" + tabKey, this.getPageCache().get(prefix + tabKey));
        this.getPageCache().remove("__auxDirty_" + tabKey);
    }

    /**
     * 捕获认证页签当前状态快照（不含测试结果字段）
     */
    private String captureAuthSnapshot() {
        IDataModel model = this.getModel();
        JSONObject snap = new JSONObject();
        for (String formField : DS_FIELD_MAPPING.values()) {
            // The test result field is excluded, so recording a result never makes the snapshot
            // differ.
            if ("auth_test_result".equals(formField)) continue;
            snap.put(formField, snapshotValue(model.getValue(formField)));
        }
        // Entry snapshots are stored under keys prefixed "__", next to the plain form-field
        // values.
        snap.put("__firstEntry", captureEntrySnapshot(model, "first_treeentryentity", DS_ENTRY_IN_FIELD_MAPPING.values()));
        snap.put("__secondEntry", captureEntrySnapshot(model, "second_treeentryentity", SECOND_ENTRY_FIELD_MAPPING.values()));
        snap.put("__signatureEntry", captureEntrySnapshot(model, "signature_entryentity", SIGNATURE_ENTRY_FIELD_MAPPING.values()));
        return snap.toJSONString();
    }

    /**
     * 捕获杂项获取数据源页签当前状态快照（不含测试结果字段）
     */
    private String captureListSnapshot() {
        IDataModel model = this.getModel();
        JSONObject snap = new JSONObject();
        for (String formField : LIST_DS_FIELD_MAPPING.values()) {
            // The test result field is excluded, so recording a result never makes the snapshot
            // differ.
            if ("list_test_result".equals(formField)) continue;
            snap.put(formField, snapshotValue(model.getValue(formField)));
        }
        snap.put("__inEntry", captureEntrySnapshot(model, "in_treeentryentity", LIST_DS_ENTRY_IN_FIELD_MAPPING.values()));
        snap.put("__headerEntry", captureEntrySnapshot(model, "list_head_entryentity", LIST_DS_HEADER_FIELD_MAPPING.values()));
        return snap.toJSONString();
    }
}
