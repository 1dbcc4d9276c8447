package kd.eafc.syset.formplugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.ConnectorAuthTokenService;

/**
 * Form plugin that copies connector entry grids between the form model and a data-source object,
 * previews signatures, and handles the closing of child dialogs for extraction rules and
 * connection tests.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * In every mapping the key is the data-source field and the value is the form field. The write
     * methods copy value to key, and the load methods copy key to value.
     */
    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;
    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;

    /**
     * Rebuilds the response entries of the data source from the form tree. Every row gets a fresh
     * global id, so the data-source ids change on every write, and parent links are re-pointed to
     * those new ids.
     */
    private void writeRespEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("eafc_entryentity_out");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("resp_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);
            Object srcPk = formRow.getPkValue();
            // A row with a null primary key gets no map entry, so any row that names it as parent
            // ends up as a root.
            if (srcPk != null) {
                // If two rows share a primary key, the later one wins and children link to it.
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);
            for (Map.Entry<String, String> entry : DS_ENTRY_OUT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                // A field that fails to copy is skipped and stays unset on the target row; the
                // rest of that row is still copied.
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // The parents are resolved in a second pass because a child row can come before its parent
        // in the form order. Index i lines up formRows with dsRowList because both were filled in
        // the same order.
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);
            Object srcPid = formRow.get("pid");
            // A pid that is null or not found among the copied rows becomes 0, which makes the row
            // a root.
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            // Here the parent goes to resp_parententryid, while the other tree writers use pid.
            dsRow.set("resp_parententryid", parentDsPk);
            // seq is 1-based and follows the current form row order, not any earlier seq value.
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Same two-pass copy as the response entries, but for the second response tree, and the parent
     * id is stored in pid.
     */
    private void writeRespTree2ToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("resp_treeentryentity2");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("resp_treeentryentity2");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);
            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);
            // 复制字段
            for (Map.Entry<String, String> entry : RESP_TREE_ENTRY_2_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // 2. 第二次遍历：用旧pid查map得到新id，赋值到新数据包
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);
            Object srcPid = formRow.get("pid");
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            dsRow.set("pid", parentDsPk);
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Same two-pass copy for the second tree entry, and the parent id is stored in pid.
     */
    private void writeSecondEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("second_treeentryentity");
        target.clear();

        DynamicObjectCollection formRows = getModel().getEntryEntity("second_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }

        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());

        // 1. 第一次遍历：复制全部字段 + 新建ID
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);

            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);

            // 复制字段
            for (Map.Entry<String, String> entry : SECOND_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // 2. 第二次遍历：用旧pid查map得到新id，赋值到新数据包
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);

            Object srcPid = formRow.get("pid");
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            dsRow.set("pid", parentDsPk);

            // 序号从1开始
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Clears the signature grid and refills it from the data source in the data-source row order.
     */
    private void loadSignatureEntryFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        model.deleteEntryData("signature_entryentity");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("signature_entryentity");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        // The returned indexes are positions in the form entry. The rows are fetched through them
        // instead of assuming they start at 0.
        int[] rowIndexes = model.batchCreateNewEntryRow("signature_entryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("signature_entryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            for (Map.Entry<String, String> entry : SIGNATURE_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dst.set(formField, src.get(dsField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        getView().updateView("signature_entryentity");
    }

    /**
     * Flat copy with no ids and no parent links. seq is renumbered from 1 in form order.
     */
    private void writeSignatureEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("signature_entryentity");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("signature_entryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = target.addNew();
            for (Map.Entry<String, String> entry : SIGNATURE_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Builds the signature source text and shows the computed result in signature_result.
     */
    private void handleSignaturePreview() {
        IDataModel model = getModel();
        StringBuilder sb = new StringBuilder();
        int enabledCount = 0;
        DynamicObjectCollection rows = model.getEntryEntity("signature_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // The rows are sorted on a copy, so the grid order is not changed. List.sort is
            // stable, so rows with equal seq keep their grid order.
            List<DynamicObject> sortedRows = new ArrayList<>(rows);
            sortedRows.sort((first, second) -> {
                int firstSeq = toSeq(first.get("seq"));
                int secondSeq = toSeq(second.get("seq"));
                return Integer.compare(firstSeq, secondSeq);
            });
            for (DynamicObject row : sortedRows) {
                Object enableVal = row.get("signature_enable");
                // Only a Boolean true enables a row; null or any other type counts as disabled.
                boolean enabled = enableVal instanceof Boolean && (Boolean) enableVal;
                if (!enabled) {
                    continue;
                }
                // An enabled row with a null name still counts toward enabledCount but adds no
                // text.
                enabledCount++;
                Object name = row.get("signature_variable_name");
                if (name != null) {
                    // The pieces are joined with no separator. A preset variable adds its resolved
                    // value; any other name adds itself. For example, enabled rows "a" and "b"
                    // with no presets give "ab".
                    String presetValue = ConnectorAuthTokenService.resolvePresetSignatureVariable(name.toString());
                    if (presetValue != null) {
                        sb.append(presetValue);
                    } else {
                        sb.append(name);
                    }
                }
            }
        }
        if (enabledCount == 0) {
            model.setValue("signature_result", null);
            getView().showTipNotification(ResManager.loadKDString("请至少启用一个签名变量。", "EditConnectorFormPlugin_10", "eafc-syset", new Object[0]));
            return;
        }
        String sourceText = sb.toString();
        String algoVal = safeString(model.getValue("signature_algorithm"));
        String keyVal = safeString(model.getValue("signature_key"));
        if (keyVal.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先填写签名变量名。", "EditConnectorFormPlugin_10", "eafc-syset", new Object[0]));
            return;
        }
        if (algoVal.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择签名算法。", "EditConnectorFormPlugin_11", "eafc-syset", new Object[0]));
            return;
        }
        try {
            String result = computeSignature(algoVal, sourceText, keyVal);
            if (result == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("不支持的签名算法：%s", "EditConnectorFormPlugin_11", "eafc-syset", new Object[0]), algoVal));
                return;
            }
            model.setValue("signature_result", result);
        } catch (Exception ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("签名计算失败：%s", "EditConnectorFormPlugin_12", "eafc-syset", new Object[0]), ex.getMessage()));
        }
    }

    private static String computeSignature(String algorithm, String text) throws Exception {
        return computeSignature(algorithm, text, null);
    }

    /**
     * The algorithm is matched case-insensitively. SHA-256 and SHA-1 match any name that contains
     * them, while MD5 and AES must match exactly. Any other name returns null, which the caller
     * reports as unsupported. The key is used only for AES. Null text is treated as empty input.
     */
    private static String computeSignature(String algorithm, String text, String key) throws Exception {
        if (algorithm == null) {
            return null;
        }
        String upper = algorithm.toUpperCase();
        byte[] textBytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (upper.contains("SHA256") || upper.contains("SHA-256")) {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(sha256Digest.digest(textBytes));
        }
        if (upper.contains("SHA1") || upper.contains("SHA-1")) {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            return bytesToHex(sha1Digest.digest(textBytes));
        }
        if ("MD5".equals(upper)) {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            return bytesToHex(md5Digest.digest(textBytes));
        }
        if ("AES".equals(upper)) {
            // 输出为 IV + 密文 的十六进制串
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("AES key is required");
            }
            // The key's UTF-8 bytes are fitted to 16 bytes, which is AES-128.
            byte[] aesKey = normalizeAesKey(key.getBytes(StandardCharsets.UTF_8), 16);
            // The 12-byte IV is random on each call, so the same text and key give a different
            // result every time. The IV comes first in the output so the result can be split back
            // apart.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            // In GCM mode the output is the ciphertext followed by the 16-byte tag (128 bits). For
            // 5 bytes of text the hex result is (12 + 5 + 16) * 2 = 66 characters.
            byte[] encrypted = cipher.doFinal(textBytes);
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return bytesToHex(result);
        }
        return null;
    }

    /**
     * A key of exactly the right size is returned as is. A shorter key is padded with zero bytes,
     * so a 5-byte key gets 11 zero bytes. A longer key is cut, so a 20-byte key keeps its first 16
     * bytes.
     */
    private static byte[] normalizeAesKey(byte[] src, int size) {
        if (src != null && src.length == size) {
            return src;
        }
        byte[] dst = new byte[size];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, size));
        }
        return dst;
    }

    /**
     * Null or unparseable values give 0, so such rows sort before every row with seq 1 or higher.
     */
    private static int toSeq(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null) {
            return 0;
        }
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Lowercase hex with two characters per byte. The & 0xFF turns negative bytes into the range
     * 0..255, so 0x0A becomes "0a" and (byte) -1 becomes "ff".
     */
    private static String bytesToHex(byte[] bytes){
        StringBuilder sb=new StringBuilder(bytes.length*2);
        for(byte b:bytes){int v=b&0xFF;
            if(v<16){sb.append('0');}
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Opens the extraction-rule dialog for exactly one selected response row, and refuses when a
     * rule with the same transform path already exists.
     */
    private void handleAddExtractionRule() {
        EntryGrid grid = (EntryGrid) getView().getControl("resp_treeentryentity");
        int[] selectedRows = grid == null ? null : grid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先在响应参数分录中选择一行数据。", "EditConnectorFormPlugin_13", "eafc-syset", new Object[0]));
            return;
        }
        if (selectedRows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条响应参数分录数据。", "EditConnectorFormPlugin_14", "eafc-syset", new Object[0]));
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("resp_treeentryentity");
        // Guards against a selection index that is no longer inside the entry.
        if (rows == null || selectedRows[0] >= rows.size()) {
            return;
        }
        DynamicObject row = rows.get(selectedRows[0]);
        Object respFieldVal = row.get("resp_field");
        String fieldStr = respFieldVal == null ? "" : respFieldVal.toString();
        String transformPath = buildTreePath(row, rows, "resp_field");
        // 校验：当前分录中是否已存在相同的转换规则
        DynamicObjectCollection existingRows = getModel().getEntryEntity("rule_extracte_entryentity");
        // An empty path skips the duplicate check entirely.
        if (existingRows != null && !transformPath.isEmpty()) {
            for (DynamicObject existRow : existingRows) {
                Object existTransform = existRow.get("rule_extracted_transform");
                String existStr = existTransform == null ? "" : existTransform.toString();
                if (transformPath.equals(existStr)) {
                    getView().showTipNotification(ResManager.loadKDString("该转换规则已存在，请勿重复添加。", "EditConnectorFormPlugin_15", "eafc-syset", new Object[0]));
                    return;
                }
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_add_extraction_rule");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("extraction_field", fieldStr);
        param.setCustomParam("rule_extracted_transform", transformPath);
        param.setCloseCallBack(new CloseCallBack(this, "callback_add_extraction_rule"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("callback_add_extraction_rule".equals(actionId)) {
            handleRuleCallback(closedCallBackEvent, "rule_extracte_entryentity",
                    "rule_extracted_field", "rule_extracted_variable", "rule_extracted_transform");
        } else if ("callback_add_extraction_rule2".equals(actionId)) {
            handleRuleCallback(closedCallBackEvent, "rule_extracte_entryentit2",
                    "rule_extracted_field2", "rule_extracted_variable2", "rule_extracted_transform2");
        } else if (actionId != null && actionId.startsWith("dsTestCallback_")) {
            String resultField = actionId.substring("dsTestCallback_".length());
            Object returnData = closedCallBackEvent.getReturnData();
            // 第二次授权验证：单独处理
            if ("dsTestCallback_auth_test_result_second".equals(actionId)) {
                handleSecondAuthTestResult(returnData);
                return;
            }
            if (returnData == null) {
                // No return data while the first auth step is pending counts as a failed auth
                // test. Any other callback without data is ignored.
                if ("auth_test_result".equals(resultField) && "pending".equals(getPageCache().get("__authTestFirstResult"))) {
                    getPageCache().remove("__authTestFirstResult");
                    getModel().setValue("auth_test_result", "error");
                    persistTestResult("auth_test_result", "error");
                    getPageCache().put("__authSnapshot", captureAuthSnapshot());
                    return;
                }
                return;
            }
            String result = returnData.toString();
            // Any reply whose text contains success or 成功 counts as success; everything else
            // counts as error.
            String testResult = (result.contains("success") || result.contains("成功")) ? "success" : "error";
            // 第一次授权验证通过 → 自动发起第二次授权验证
            if ("auth_test_result".equals(resultField) && "pending".equals(getPageCache().get("__authTestFirstResult"))) {
                // The pending marker is replaced by the first result before the second step opens.
                // While the second step runs, the marker is therefore no longer pending.
                getPageCache().put("__authTestFirstResult", testResult);
                if ("success".equals(testResult)) {
                    openSecondAuthTest();
                } else {
                    getPageCache().remove("__authTestFirstResult");
                    getModel().setValue("auth_test_result", "error");
                    persistTestResult("auth_test_result", "error");
                    // The snapshot is taken after the result is stored, so it reflects the tested
                    // state.
                    getPageCache().put("__authSnapshot", captureAuthSnapshot());
                }
                return;
            }
            getModel().setValue(resultField, testResult);
            persistTestResult(resultField, testResult);
            if ("auth_test_result".equals(resultField)) {
                getPageCache().put("__authSnapshot", captureAuthSnapshot());
            } else if ("list_test_result".equals(resultField)) {
                getPageCache().put("__listSnapshot", captureListSnapshot());
            } else if ("ds_test_result".equals(resultField)) {
                String auxTab = getPageCache().get("__auxCurrentTab");
                if (auxTab != null && auxTab.startsWith("aux_ds_")) {
                    // The tab data is saved first so that the page cache holds the current content
                    // when it is copied into the snapshot. After that the dirty flag is cleared.
                    saveAuxTabData(auxTab);
                    String prefix = "aux_ds_data_";
                    getPageCache().put("__auxSnapshot_" + auxTab, getPageCache().get(prefix + auxTab));
                    getPageCache().remove("__auxDirty_" + auxTab);
                }
            }
        }
    }

    private void handleRuleCallback(ClosedCallBackEvent event,
            String entryKey, String fieldKey, String variableKey, String transformKey) {
        Object returnData = event.getReturnData();
        // A return value that is not a Map, such as null when the dialog is closed without
        // confirming, adds no row.
        if (!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) returnData;
        String extractionField = data.getOrDefault("extraction_field", "");
        String variableName = data.getOrDefault("variable_name", "");
        String transform = data.getOrDefault("rule_extracted_transform", "");
        // The variable is wrapped as a placeholder, so token becomes {{token}}. An empty name
        // stays empty.
        String ruleVariable = variableName.isEmpty() ? "" : "{{" + variableName + "}}";
        int newRowIndex = getModel().createNewEntryRow(entryKey);
        getModel().setValue(fieldKey, extractionField, newRowIndex);
        getModel().setValue(variableKey, ruleVariable, newRowIndex);
        getModel().setValue(transformKey, transform, newRowIndex);
        getView().updateView(entryKey);
    }

    /**
     * Same load pattern as the signature grid, but for the extraction rules.
     */
    private void loadRuleExtractFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        model.deleteEntryData("rule_extracte_entryentity");

        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("rule_extracte_entryentity");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }

        int[] rowIndexes = model.batchCreateNewEntryRow("rule_extracte_entryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("rule_extracte_entryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dst.set(formField, src.get(dsField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        getView().updateView("rule_extracte_entryentity");
    }

    /**
     * Flat copy of the extraction rules with seq renumbered from 1 in form order.
     */
    private void writeRuleExtractToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("rule_extracte_entryentity");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("rule_extracte_entryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = target.addNew();
            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
            dsRow.set("seq", i + 1);
        }
    }
}
