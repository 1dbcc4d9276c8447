package kd.eafc.syset.formplugin;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form plugin for editing a connector. It also checks and carries out row deletions in the in and
 * out tree entries.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * True only while this class itself is deleting or clearing rows.
     */
    private boolean clearingChildRowsForTypeChange = false;

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // This handler re-enters itself, because the row deletions below go through the model and
        // raise beforeDeleteRow again. While the flag is set, those nested events pass straight
        // through without validation or cancelling.
        if (clearingChildRowsForTypeChange) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        if (entryProp == null) {
            super.beforeDeleteRow(e);
            return;
        }
        String entryName = entryProp.getName();
        boolean isInEntry = "in_treeentryentity".equals(entryName);
        boolean isOutEntry = "out_treeentryentity".equals(entryName);
        if (!isInEntry && !isOutEntry) {
            super.beforeDeleteRow(e);
            return;
        }
        // The type column has a different name in each entry, and it decides whether a parent row
        // needs children.
        String fieldTypeKey = isInEntry ? "list_cfg_in_field_type" : "arc_cfg_out_field_type";
        int[] rowIndexs = e.getRowIndexs();
        // With a null or empty index list, nothing is checked and the deletion is not cancelled.
        if (rowIndexs != null && rowIndexs.length != 0) {
            DynamicObjectCollection rows = getModel().getEntryEntity(entryName);
            // With no rows for this entry, return without cancelling.
            if (rows == null) {
                return;
            }
            Set<Object> deletedRowIds = new HashSet<Object>();
            for (int idx : rowIndexs) {
                // Indices outside the collection are ignored here and in every later pass over
                // rowIndexs.
                if (idx >= 0 && idx < rows.size()) {
                    Object rowId = ((DynamicObject) rows.get(idx)).get("id");
                    if (rowId != null) {
                        deletedRowIds.add(rowId);
                    }
                }
            }
            Map<Object, Integer> deleteCountByParent = new HashMap<Object, Integer>();
            for (int idx : rowIndexs) {
                if (idx >= 0 && idx < rows.size()) {
                    Object pid = ((DynamicObject) rows.get(idx)).get("pid");
                    // A null or 0L pid marks a top-level row. Such rows have no parent to protect
                    // and are not counted.
                    if (pid != null && !Long.valueOf(0L).equals(pid)) {
                        deleteCountByParent.merge(pid, 1, Integer::sum);
                    }
                }
            }
            for (Map.Entry<Object, Integer> entry : deleteCountByParent.entrySet()) {
                Object parentId = entry.getKey();
                int deleteCount = entry.getValue().intValue();
                // When the parent is deleted in the same request, its children go with it, so the
                // at-least-one-child rule does not apply.
                if (deletedRowIds.contains(parentId)) {
                    continue;
                }
                DynamicObject parentRow = isInEntry ? findInEntryRowById(rows, parentId)
                        : findOutEntryRowById(rows, parentId);
                if (parentRow == null) {
                    continue;
                }
                String parentType = safeString(parentRow.get(fieldTypeKey));
                // Only parents of type object or array must keep at least one child. Other types
                // may lose all of theirs.
                if (!"object".equals(parentType) && !"array".equals(parentType)) {
                    continue;
                }
                int remaining = 0;
                for (DynamicObject child : (Iterable<DynamicObject>) rows) {
                    if (parentId.equals(child.get("pid"))) {
                        remaining++;
                    }
                }
                // remaining counts every current child of the parent, including the ones being
                // deleted. A parent with 2 children allows deleting 1 (2 > 1) but blocks deleting
                // both (2 <= 2). One blocked parent cancels the whole deletion.
                if (remaining <= deleteCount) {
                    getView().showTipNotification(ResManager.loadKDString("对象或数组类型必须至少有一条子数据。", "EditConnectorFormPlugin_80", "eafc-syset", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            boolean hasRowWithChild = false;
            for (int idx : rowIndexs) {
                if (idx >= 0 && idx < rows.size()) {
                    Object rowId = ((DynamicObject) rows.get(idx)).get("id");
                    // Skip rows with id 0L. Top-level rows carry pid 0L, so they would otherwise
                    // all count as children of such a row.
                    if (rowId != null && !Long.valueOf(0L).equals(rowId)) {
                        for (DynamicObject child : (Iterable<DynamicObject>) rows) {
                            if (rowId.equals(child.get("pid"))) {
                                hasRowWithChild = true;
                                break;
                            }
                        }
                        if (hasRowWithChild) {
                            break;
                        }
                    }
                }
            }
            // None of the selected rows has children, so return without cancelling and let the
            // normal deletion go ahead.
            if (!hasRowWithChild) {
                return;
            }
            // Raise the flag around the child clearing, so any row deletion it causes skips this
            // handler. finally lowers the flag again even if clearing throws.
            clearingChildRowsForTypeChange = true;
            try {
                for (int idx : rowIndexs) {
                    if (idx >= 0 && idx < rows.size()) {
                        Object rowId = ((DynamicObject) rows.get(idx)).get("id");
                        if (rowId != null && !Long.valueOf(0L).equals(rowId)) {
                            if (isInEntry) {
                                clearChildRowsOfInEntry(rows, rowId);
                            } else {
                                clearChildRowsOfOutEntry(rows, rowId);
                            }
                        }
                    }
                }
            } finally {
                clearingChildRowsForTypeChange = false;
            }
            // Cancel the original request and delete the rows by hand instead. The requested
            // indices were taken before the child rows were cleared, so the rows are matched again
            // by id in a fresh read of the collection.
            e.setCancel(true);
            DynamicObjectCollection updatedRows = getModel().getEntryEntity(entryName);
            List<Integer> indicesToDelete = new ArrayList<Integer>();
            for (int idx : rowIndexs) {
                if (idx >= 0 && idx < rows.size()) {
                    Object origRowId = ((DynamicObject) rows.get(idx)).get("id");
                    // A requested row with a null id cannot be found again, so it is left out of
                    // the manual deletion.
                    if (origRowId != null) {
                        for (int j = 0; j < updatedRows.size(); ++j) {
                            if (origRowId.equals(((DynamicObject) updatedRows.get(j)).get("id"))) {
                                indicesToDelete.add(j);
                                break;
                            }
                        }
                    }
                }
            }
            // Delete from the highest index down, so removing one row never shifts the index of a
            // row still waiting to be deleted. For example, indices [2, 5] are deleted as 5 and
            // then 2.
            indicesToDelete.sort(Comparator.reverseOrder());
            clearingChildRowsForTypeChange = true;
            try {
                for (int deleteIdx : indicesToDelete) {
                    ((DynamicObject) updatedRows.get(deleteIdx)).set("pid", 0L);
                    getModel().deleteEntryRow(entryName, deleteIdx);
                }
            } finally {
                clearingChildRowsForTypeChange = false;
            }
            // The default deletion was cancelled, so the view refresh and the path recalculation
            // have to happen here. The in entry also recalculates value sources.
            getView().updateView(entryName);
            if (isInEntry) {
                recalculateNodePaths();
                recalculateValueSources();
            } else {
                recalculateOutNodePaths();
            }
        }
    }

    private static final Map<String, String> FIELD_MAPPING;
    private static final Map<String, String> DS_FIELD_MAPPING;
    private static final Map<String, String> LIST_DS_FIELD_MAPPING;
    private static final Pattern TEMPLATE_VAR_PATTERN;
    private static final Set<String> SYSTEM_VARIABLE_FIELDS;
    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;
    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;
    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;
    private static final String[] SIGNATURE_REQUIRED_FIELDS;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;
    private static final String[] CONTENT_CLEAR_FIELDS;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;
    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING;
    private static final Map<String, String> AUX_DS_FIELD_MAPPING;
    private static final Map<String, String> DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> DS_IN_FIELD_MAPPING;
    private static final Map<String, String> DS_OUT_FIELD_MAPPING;
    private static final Map<String, String> AUX_FS_FIELD_MAPPING;
    private static final Map<String, String> FS_CONN_FIELD_MAPPING;
    private static final String[] DS_CLEAR_FIELDS;
    private static final String[] FS_CLEAR_FIELDS;
    private static final String[] FS_CONN_CLEAR_FIELDS;
    private static final String[] DS_CLEAR_ENTRIES;
    private static final String[] FS_CLEAR_ENTRIES;
    private static final String[] DS_HEADER_ENTRY_COLS;
    private static final String[] DS_REQUEST_ENTRY_COLS;
    private static final String[] DS_RESPONSE_ENTRY_COLS;
    private static final String[] FS_CONN_ENTRY_COLS;

    static {
        // Every mapping below is a LinkedHashMap wrapped as unmodifiable, so it iterates in
        // insertion order and cannot be changed after class initialisation.
        Map<String, String> m = new LinkedHashMap<String, String>(18);
        m.put("number", "system_number");
        m.put("name", "system_name");
        m.put("eafc_desc", "system_desc");
        m.put("eafc_ip", "service_address");
        m.put("eafc_port", "port");
        m.put("eafc_http_protocol", "transmission_protocol");
        m.put("authentication_method", "auth_method_radio_group");
        FIELD_MAPPING = Collections.unmodifiableMap(m);

        // The key is the eafc_-side name and the value the list_-prefixed form field, the same
        // direction as in DS_FIELD_MAPPING.
        Map<String, String> lm = new LinkedHashMap<String, String>(16);
        lm.put("number", "list_datasource_number");
        lm.put("name", "list_datasource_name");
        lm.put("eafc_interface_type", "list_interface_type");
        lm.put("eafc_request_type", "list_request_method");
        lm.put("eafc_soap_type", "list_soap_protocol");
        lm.put("eafc_ws_namespace", "list_namespace");
        lm.put("eafc_ws_method", "list_method_name");
        lm.put("eafc_soap_action", "list_soap_action");
        lm.put("eafc_request_url", "list_request_address");
        lm.put("eafc_ds_desc", "list_datasource_desc");
        lm.put("eafc_test_result", "list_test_result");
        LIST_DS_FIELD_MAPPING = Collections.unmodifiableMap(lm);

        Map<String, String> m1 = new LinkedHashMap<String, String>(16);
        m1.put("number", "auth_datasource_number");
        m1.put("name", "auth_datasource_name");
        m1.put("eafc_interface_type", "auth_interface_type");
        m1.put("eafc_request_type", "auth_request_method");
        m1.put("eafc_request_url", "auth_request_address");
        m1.put("eafc_soap_type", "auth_soap_protocol");
        m1.put("eafc_ws_namespace", "auth_namespace");
        m1.put("eafc_ws_method", "auth_method_name");
        m1.put("eafc_soap_action", "auth_soap_action");
        m1.put("eafc_ds_desc", "auth_datasource_desc");
        // The last entries map a field to the same name, unlike the renaming entries before them.
        m1.put("protocol_type_radio_group", "protocol_type_radio_group");
        m1.put("auth_method_radio_group", "auth_method_radio_group");
        m1.put("grant_type", "grant_type");
        m1.put("cus_token_interface", "cus_token_interface");
        m1.put("cus_token_request_method", "cus_token_request_method");
        m1.put("cus_token_second_auth", "cus_token_second_auth");
        m1.put("token_second_interface", "token_second_interface");
        m1.put("startup_signature", "startup_signature");
        m1.put("signature_algorithm", "signature_algorithm");
        m1.put("signature_key", "signature_key");
        m1.put("eafc_test_result", "auth_test_result");
        DS_FIELD_MAPPING = Collections.unmodifiableMap(m1);

        // The match is greedy, and . does not cross line breaks. Searched with find, "{{a}} x
        // {{b}}" matches as one span from the first {{ to the last }}.
        TEMPLATE_VAR_PATTERN = Pattern.compile("\\{\\{.*\\}\\}");

        // These names are compared exactly, including case.
        SYSTEM_VARIABLE_FIELDS = Collections.unmodifiableSet(new HashSet<String>(
                java.util.Arrays.asList("organizationNo", "period", "pageSize", "currentPage",
                        "doctype", "bookNo", "ids")));

        Map<String, String> m2 = Maps.newLinkedHashMapWithExpectedSize(6);
        m2.put("eafc_req_param_name", "first_parameter_name");
        m2.put("eafc_req_param_type", "first_field_type");
        m2.put("eafc_req_param_desc", "first_field_desc");
        m2.put("eafc_req_param_need", "first_required");
        m2.put("eafc_req_ds_param_name", "first_datasource_field");
        m2.put("eafc_default_value", "first_default_value");
        DS_ENTRY_IN_FIELD_MAPPING = Collections.unmodifiableMap(m2);

        // Key and value are identical in every entry, so copying through this map moves each value
        // into a field of the same name. The same holds for the maps at 276, 289, 298 and 307.
        Map<String, String> m3 = Maps.newLinkedHashMapWithExpectedSize(6);
        m3.put("second_parameter_name", "second_parameter_name");
        m3.put("second_field_type", "second_field_type");
        m3.put("second_field_desc", "second_field_desc");
        m3.put("second_required", "second_required");
        m3.put("second_datasource_field", "second_datasource_field");
        m3.put("second_default_value", "second_default_value");
        SECOND_ENTRY_FIELD_MAPPING = Collections.unmodifiableMap(m3);

        Map<String, String> m4 = Maps.newLinkedHashMapWithExpectedSize(3);
        m4.put("signature_variable_name", "signature_variable_name");
        m4.put("signature_explanation", "signature_explanation");
        m4.put("signature_enable", "signature_enable");
        SIGNATURE_ENTRY_FIELD_MAPPING = Collections.unmodifiableMap(m4);

        Map<String, String> m5 = Maps.newLinkedHashMapWithExpectedSize(4);
        m5.put("eafc_res_param_name", "resp_field");
        m5.put("eafc_res_param_type", "resp_field_type");
        m5.put("eafc_res_param_desc", "resp_field_desc");
        m5.put("eafc_res_param_need", "resp_required");
        DS_ENTRY_OUT_FIELD_MAPPING = Collections.unmodifiableMap(m5);

        Map<String, String> m6 = Maps.newLinkedHashMapWithExpectedSize(4);
        m6.put("resp_field2", "resp_field2");
        m6.put("resp_field_type2", "resp_field_type2");
        m6.put("resp_field_desc2", "resp_field_desc2");
        m6.put("resp_required2", "resp_required2");
        RESP_TREE_ENTRY_2_FIELD_MAPPING = Collections.unmodifiableMap(m6);

        SIGNATURE_REQUIRED_FIELDS = new String[]{"signature_algorithm", "signature_key"};

        Map<String, String> m7 = new LinkedHashMap<String, String>(4);
        m7.put("rule_extracted_field", "rule_extracted_field");
        m7.put("rule_extracted_transform", "rule_extracted_transform");
        m7.put("rule_extracted_variable", "rule_extracted_variable");
        RULE_EXTRACT_FIELD_MAPPING = Collections.unmodifiableMap(m7);

        CONTENT_CLEAR_FIELDS = new String[]{"content_code", "content_name", "content_type", "content_desc", "enable_status_feedback",
                "main_file_archive_way", "print_template", "main_file_server", "attachment_archive_way", "attachment_server", "enable_encryption"};

        Map<String, String> m8 = new LinkedHashMap<String, String>(4);
        m8.put("rule_extracted_field2", "rule_extracted_field2");
        m8.put("rule_extracted_transform2", "rule_extracted_transform2");
        m8.put("rule_extracted_variable2", "rule_extracted_variable2");
        RULE_EXTRACT_FIELD_MAPPING_2 = Collections.unmodifiableMap(m8);

        // Same keys as DS_ENTRY_IN_FIELD_MAPPING, but the values are the list_cfg_in columns.
        // beforeDeleteRow reads one of them, list_cfg_in_field_type.
        Map<String, String> m9 = Maps.newLinkedHashMapWithExpectedSize(6);
        m9.put("eafc_req_param_name", "list_cfg_in_field");
        m9.put("eafc_req_param_type", "list_cfg_in_field_type");
        m9.put("eafc_req_param_desc", "list_cfg_in_field_desc");
        m9.put("eafc_req_param_need", "list_cfg_in_required");
        m9.put("eafc_req_ds_param_name", "list_cfg_in_ds_field");
        m9.put("eafc_default_value", "list_default_value");
        LIST_DS_ENTRY_IN_FIELD_MAPPING = Collections.unmodifiableMap(m9);

        Map<String, String> hm = Maps.newLinkedHashMapWithExpectedSize(3);
        hm.put("fpy_req_header_name", "list_parameter_name");
        hm.put("fpy_req_header_value", "list_parameter_value");
        hm.put("fpy_req_header_desc", "list_parameter_desc");
        LIST_DS_HEADER_FIELD_MAPPING = Collections.unmodifiableMap(hm);

        // Extends the four response keys of DS_ENTRY_OUT_FIELD_MAPPING with the datasource field
        // and the arc_cfg_out conversion and main-body columns. beforeDeleteRow reads
        // arc_cfg_out_field_type.
        Map<String, String> m10 = Maps.newLinkedHashMapWithExpectedSize(8);
        m10.put("eafc_res_param_name", "arc_cfg_out_field");
        m10.put("eafc_res_param_type", "arc_cfg_out_field_type");
        m10.put("eafc_res_param_desc", "arc_cfg_out_field_desc");
        m10.put("eafc_res_param_need", "arc_cfg_out_required");
        m10.put("eafc_res_ds_param_name", "arc_cfg_out_ds_field");
        m10.put("arc_cfg_out_conver_rule", "arc_cfg_out_conver_rule");
        m10.put("arc_cfg_out_conver_para", "arc_cfg_out_conver_para");
        m10.put("arc_cfg_out_main_body", "arc_cfg_out_main_body");
        CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING = Collections.unmodifiableMap(m10);

        // The direction is reversed compared with DS_FIELD_MAPPING. Here the keys are the
        // form-side names and the values the eafc_ or plain entity names.
        Map<String, String> m11 = new LinkedHashMap<String, String>(16);
        m11.put("datasource_name", "name");
        m11.put("datasource_number", "number");
        m11.put("interface_type", "eafc_interface_type");
        m11.put("request_method", "eafc_request_type");
        m11.put("soap_protocol", "eafc_soap_type");
        m11.put("namespace", "eafc_ws_namespace");
        m11.put("method_name", "eafc_ws_method");
        m11.put("soap_action", "eafc_soap_action");
        m11.put("request_address", "eafc_request_url");
        m11.put("datasource_desc", "eafc_ds_desc");
        m11.put("ds_test_result", "eafc_test_result");
        AUX_DS_FIELD_MAPPING = Collections.unmodifiableMap(m11);

        Map<String, String> m12 = new LinkedHashMap<String, String>(4);
        m12.put("head_parameter_name", "fpy_req_header_name");
        m12.put("head_parameter_value", "fpy_req_header_value");
        m12.put("head_parameter_desc", "fpy_req_header_desc");
        DS_HEADER_FIELD_MAPPING = Collections.unmodifiableMap(m12);

        Map<String, String> m13 = new LinkedHashMap<String, String>(8);
        m13.put("request_field_name", "eafc_req_param_name");
        m13.put("request_field_type", "eafc_req_param_type");
        m13.put("request_field_desc", "eafc_req_param_desc");
        m13.put("request_field_required", "eafc_req_param_need");
        m13.put("request_datasource_field", "eafc_req_ds_param_name");
        m13.put("request_default_value", "eafc_default_value");
        DS_IN_FIELD_MAPPING = Collections.unmodifiableMap(m13);

        Map<String, String> m14 = new LinkedHashMap<String, String>(8);
        m14.put("response_field_name", "eafc_res_param_name");
        m14.put("response_field_type", "eafc_res_param_type");
        m14.put("response_field_desc", "eafc_res_param_desc");
        m14.put("ccfield_required", "eafc_res_param_need");
        m14.put("response_datasource_field", "eafc_res_ds_param_name");
        DS_OUT_FIELD_MAPPING = Collections.unmodifiableMap(m14);

        // The form-side password field maps directly to eafc_fs_pwd, and file_server_usage_status
        // maps to enable.
        Map<String, String> m15 = new LinkedHashMap<String, String>(12);
        m15.put("file_server_name", "name");
        m15.put("file_server_number", "number");
        m15.put("file_server_type", "eafc_fs_type");
        m15.put("file_server_mount_point", "eafc_nfs_path");
        m15.put("connection_cfg_ip", "eafc_fs_ip");
        m15.put("connection_cfg_port", "eafc_fs_port");
        m15.put("connection_cfg_login_user", "eafc_fs_user");
        m15.put("connection_cfg_password", "eafc_fs_pwd");
        m15.put("connection_cfg_bucket", "eafc_fs_bucket");
        m15.put("connection_cfg_work_dir", "eafc_work_dir");
        m15.put("fs_test_result", "eafc_test_result");
        m15.put("file_server_usage_status", "enable");
        AUX_FS_FIELD_MAPPING = Collections.unmodifiableMap(m15);

        Map<String, String> m16 = new LinkedHashMap<String, String>(8);
        m16.put("connection_cfg_tenant", "eafc_tenantid");
        m16.put("connection_cfg_data_cente", "eafc_accountid");
        m16.put("connection_cfg_appid", "eafc_appid");
        m16.put("connection_cfg_app_passwo", "eafc_appsecret");
        m16.put("connection_cfg_user", "eafc_user");
        m16.put("connection_cfg_user_flag", "eafc_usertype");
        m16.put("connection_cfg_bos_addrss", "eafc_erpurl");
        FS_CONN_FIELD_MAPPING = Collections.unmodifiableMap(m16);

        // Also clears datasource_type, which has no entry in AUX_DS_FIELD_MAPPING.
        DS_CLEAR_FIELDS = new String[]{
                "datasource_name", "datasource_number", "datasource_type",
                "interface_type", "request_method", "soap_protocol",
                "namespace", "method_name", "soap_action",
                "request_address", "datasource_desc", "ds_test_result"
        };

        FS_CLEAR_FIELDS = new String[]{
                "file_server_name", "file_server_number", "file_server_type",
                "file_server_mount_point",
                "connection_cfg_ip", "connection_cfg_port", "connection_cfg_login_user",
                "connection_cfg_password", "connection_cfg_bucket", "connection_cfg_work_dir",
                "file_server_usage_status", "fs_test_result"
        };

        // Lists the same names in the same order as the keys of FS_CONN_FIELD_MAPPING, as
        // FS_CONN_ENTRY_COLS does.
        FS_CONN_CLEAR_FIELDS = new String[]{
                "connection_cfg_tenant", "connection_cfg_data_cente", "connection_cfg_appid",
                "connection_cfg_app_passwo", "connection_cfg_user", "connection_cfg_user_flag", "connection_cfg_bos_addrss"
        };

        DS_CLEAR_ENTRIES = new String[]{
                "treeentryentity", "request_treeentryentity", "response_treeentryentity2"
        };
        FS_CLEAR_ENTRIES = new String[]{"connection_entryentity"};

        // Each of these column lists matches the keys of DS_HEADER_FIELD_MAPPING,
        // DS_IN_FIELD_MAPPING and DS_OUT_FIELD_MAPPING in name and order.
        DS_HEADER_ENTRY_COLS = new String[]{"head_parameter_name", "head_parameter_value", "head_parameter_desc"};
        DS_REQUEST_ENTRY_COLS = new String[]{"request_field_name", "request_field_type", "request_field_desc", "request_field_required", "request_datasource_field", "request_default_value"};
        DS_RESPONSE_ENTRY_COLS = new String[]{"response_field_name", "response_field_type", "response_field_desc", "ccfield_required", "response_datasource_field"};
        FS_CONN_ENTRY_COLS = new String[]{"connection_cfg_tenant", "connection_cfg_data_cente", "connection_cfg_appid",
                "connection_cfg_app_passwo", "connection_cfg_user", "connection_cfg_user_flag", "connection_cfg_bos_addrss"};
    }
}
