/*
 * Edits an inspection schema whose per-type settings are kept as JSON strings in the properties
 * named by InspectSchemaConstant.PropertyMapping, while the form shows them as flat fields ending
 * in a type code such as js1_2. After loading, each JSON string is unpacked into those fields and
 * their enable and checkbox flags. After a successful save, the record is reloaded, its flat
 * fields are grouped by getAllConfigMap, packed back into JSON and updated again. Save is blocked
 * when another schema of the same creating org has the same priority. Toggling an enable field
 * keeps eafc_detection_type and the level default in step.
 */
package kd.eafc.syset.formplugin.inspect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.syset.common.inspect.InspectSchemaConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子质检报检配置基类插件
 */
public class InspectSchemaBasePlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增时初始化组织和默认值
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a form opened in ADDNEW status gets the current org and the default strings. Other
        // statuses keep the values the new data already has.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.initNewInspectSchemaField();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs once the stored record is in the model, so the JSON properties are unpacked into
        // the flat form fields each time an existing schema is opened.
        this.initEditInspectSchemaField();
    }

    /**
     * 初始化编辑的质检方案Model字段
     */
    private void initEditInspectSchemaField() {
        // For each mapped property, a null or empty JSON string is skipped and every other one is
        // unpacked. Afterwards, the three fpy_item_add fields get the same default string a new
        // schema gets, but only if they are still empty.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        for (InspectSchemaConstant.PropertyMapping value : InspectSchemaConstant.PropertyMapping.values()) {
            String property = dynamicObject.getString(value.getPropertyName());
            JSONObject inspectObject = JSONObject.parseObject(property);
            if (inspectObject == null || inspectObject.isEmpty()) {
                continue;
            }
            this.jsonConvertToModelField(inspectObject);
        }
        // 未设置时填充默认值
        if (StringUtil.isEmpty(this.getModel().getValue("fpy_item_add_js1_2"))) {
            this.getModel().setValue("fpy_item_add_js1_2", "1,2,3,4");
        }
        if (StringUtil.isEmpty(this.getModel().getValue("fpy_item_add_js1_3"))) {
            this.getModel().setValue("fpy_item_add_js1_3", "1,2,3,4");
        }
        if (StringUtil.isEmpty(this.getModel().getValue("fpy_item_add_js2_4"))) {
            this.getModel().setValue("fpy_item_add_js2_4", "1,2,3,4");
        }
    }

    /**
     * json数据转化为key-value格式的Model字段数据
     *
     * @param inspectObject json格式的质检检测方案数据
     */
    private void jsonConvertToModelField(JSONObject inspectObject) {
        // Each top-level key is a type code such as js1_2 and each value is its detail object, so
        // the type's eafc_enable_ field is set true first. A disabled type stored as eafc_enable
        // false maps back to that same field name below and resets it to false.
        inspectObject.forEach((typeCode, inspectDetailObject) -> {
            // 只有存在json数据说明此时是启用的状态
            String enableKey = "eafc_enable_" + typeCode;
            // model字段是全局，需要自适应当前类型的字段
            this.getModel().setValue(enableKey, true);
            JSONObject jsonObject = (JSONObject) inspectDetailObject;
            jsonObject.forEach((fieldName, fieldValue) -> {
                // 单选字段JSON标签
                if (fieldValue instanceof JSONArray) {
                    // An array lists the checked option keys. Each key joined with the type code
                    // names a boolean field that is set true, for example key a in type js1_2 sets
                    // a_js1_2.
                    JSONArray array = (JSONArray) fieldValue;
                    for (Object o : array) {
                        String metaDataPropertyName = o + "_" + typeCode;
                        this.getModel().setValue(metaDataPropertyName, true);
                    }
                    // 无JSON标签
                } else {
                    // A scalar is written to fieldName_typeCode, which reverses the jsonKey cut
                    // made in initInspectDetailSchemaObject. Its companion checkbox
                    // fieldName_l_typeCode is also ticked when checkInitCheckBoxFlag allows it.
                    String metaDataPropertyName = fieldName + "_" + typeCode;
                    this.getModel().setValue(metaDataPropertyName, fieldValue);
                    String fieldCheckBoxName = fieldName + "_l_" + typeCode;
                    // 根据页面上是否存在复选框，判断是否需要设置复选框元数据的标签
                    boolean flag = this.checkInitCheckBoxFlag(metaDataPropertyName, fieldCheckBoxName);
                    if (flag) {
                        this.getModel().setValue(fieldCheckBoxName, true);
                    }
                }
            });
        });
    }

    /**
     * 检测并判断是否初始化复选框字段
     *
     * @param metaDataPropertyName 元数据字段名
     * @param fieldLGroupName      复选框字段
     * @return 是否进行初始化复选框字段
     */
    private boolean checkInitCheckBoxFlag(String metaDataPropertyName, String fieldLGroupName) {
        // 包含“level_”的元数据字段不初始化复选框
        if (metaDataPropertyName.contains("level_")) {
            return false;
        }
        // A checkbox name with no control on this view is not ticked. Level fields are refused
        // above whatever controls exist.
        if (this.getView().getControl(fieldLGroupName) == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            // On save, the stored schema with the same createorg and eafc_priority_level is looked
            // up; if none is found, save proceeds.
            String priority = (String) this.getModel().getValue("eafc_priority_level");
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            QFilter qFilter = new QFilter("createorg", "=", createOrg.getPkValue());
            qFilter.and(new QFilter("eafc_priority_level", "=", priority));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_inspect_schema", "number", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return;
            }
            String number = (String) this.getModel().getValue("number");
            // A match with the same number is the record being edited. A different number means
            // another schema already holds this priority for the org, so save is cancelled with an
            // error.
            if (!number.equals(dynamicObject.get("number"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("同一组织下不能存在相同优先级的配置项", "InspectSchemaBasePlugin_0", "eafc-syset", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (!result.isSuccess()) {
                return;
            }
            // Only the first successful primary key is used. The record is read back from storage,
            // its JSON properties are rebuilt from the current form values, and it is written with
            // a second update.
            Object pkValue = result.getSuccessPkIds().get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, this.getModel().getDataEntityType());
            // 将model中key-value格式的字段转化为json格式
            this.modelFieldConvertToJson(dynamicObject);
            // 当前操作为保存操作，更新
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 将Model字段中key-value格式的质检方案检测方式数据转化为Json格式
     *
     * @param dynamicObject 质检方案实体
     */
    private void modelFieldConvertToJson(DynamicObject dynamicObject) {
        // The properties are grouped once. For each mapping value v, the groups js+v and gd+v are
        // merged into one map, so a single JSON string holds both families for that value. A
        // property is rewritten only when at least one field exists for it.
        Map<String, Map<String, Set<String>>> allConfigMap = this.getAllConfigMap();
        for (InspectSchemaConstant.PropertyMapping valueProp : InspectSchemaConstant.PropertyMapping.values()) {
            String value = valueProp.getValue();
            Map<String, Set<String>> conifgMap = new HashMap(8);
            Map<String, Set<String>> jsConfigMap = allConfigMap.get("js".concat(value));
            Map<String, Set<String>> gdConfigMap = allConfigMap.get("gd".concat(value));
            if (jsConfigMap != null && !jsConfigMap.isEmpty()) {
                conifgMap.putAll(jsConfigMap);
            }
            if (gdConfigMap != null && !gdConfigMap.isEmpty()) {
                conifgMap.putAll(gdConfigMap);
            }
            if (!conifgMap.isEmpty()) {
                JSONObject inspectObject = this.initInspectSchemaObject(conifgMap);
                dynamicObject.set(valueProp.getPropertyName(), inspectObject.toString());
            }
        }
    }

    /**
     * 根据Model和视图Model构建质检方案检测类型Json数据
     *
     * @param configMap 质检方案配置Map，格式：js/gd +检测类型 + 字段Map
     *                  <>
     *                  1: 字段名: 对应的Model字段
     *                  2: 字段类型: 该字段是否富有特殊类型
     *                  3: 字段数据: 字段对应Model的数据
     * @return 质检检测方案JSON实体
     */
    private JSONObject initInspectSchemaObject(Map<String, Set<String>> configMap) {
        // 对于JSON的key名固定已定义
        final JSONObject inspectObject = new JSONObject();
        configMap.forEach((typeCode, propertyNameSet) -> {
            // 未启用的检测类型只保存未启用标记
            String enableKey = "eafc_enable_" + typeCode;
            // Each inner key such as js1_2 becomes a JSON key. A disabled type stores only
            // eafc_enable false, so its other field values are not persisted.
            Boolean enableFlag = (Boolean) this.getModel().getValue(enableKey);
            if (!enableFlag) {
                JSONObject detailObj = new JSONObject();
                detailObj.put("eafc_enable", false);
                inspectObject.put(typeCode, detailObj);
                return;
            }
            JSONObject inspectDetailObject = this.initInspectDetailSchemaObject(typeCode, propertyNameSet);
            inspectObject.put(typeCode, inspectDetailObject);
        });
        return inspectObject;
    }

    /**
     * 根据Model和视图Model构建质检方案检测方案详情Json对象
     *
     * @param typeCode        对应检测类型编码
     * @param propertyNameSet Model字段属性
     * @return 质检方案检测方案详情Json对象
     */
    private JSONObject initInspectDetailSchemaObject(String typeCode, Set<String> propertyNameSet) {
        JSONObject inspectDetailObject = new JSONObject();
        // 遍历Model中所有字段
        for (String fieldKey : propertyNameSet) {
            // 1、检测字段是否需要进行转换为JSON格式，目前存在一下几种情况：
            //  1.1、存在JSON标签：只处理checkBox打勾数据，不打勾代表未选择不进行保存
            //  1.2、features标签：不处理
            //  1.3、无标签：单选和数字类型需要处理
            boolean flag = this.checkFieldConvertToJsonFlag(typeCode, fieldKey);
            if (!flag) {
                continue;
            }
            // The value is read only for fields that passed checkFieldConvertToJsonFlag, so
            // unticked checkbox-guarded values never reach the JSON.
            Object value = this.getModel().getValue(fieldKey);
            // jsonKey drops the underscore and the type code from the end: fpy_item_add_js1_2 with
            // type js1_2 gives fpy_item_add.
            String jsonKey = fieldKey.substring(0, fieldKey.indexOf(typeCode) - 1);
            // 基础JSON字段
            if (Boolean.TRUE.equals(value)) {
                // 筛选标签json_array类型
                JSONArray selectedData = inspectDetailObject.getJSONArray("selectedData");
                // A ticked boolean goes into the selectedData array, which is created on first use
                // and read back as an array on load. An unticked boolean is left out, and any
                // other value is stored under jsonKey as is.
                if (selectedData == null) {
                    selectedData = new JSONArray();
                    inspectDetailObject.put("selectedData", selectedData);
                }
                // 存储打勾的属性key值
                selectedData.add(jsonKey);
            } else if (!Boolean.FALSE.equals(value)) {
                // 文本/数字JSON字段
                inspectDetailObject.put(jsonKey, value);
            }
            // 无数据匹配不进行保存
        }
        return inspectDetailObject;
    }

    /**
     * 校验当前字段是否需要转化为JSON
     *
     * @param typeCode 字段固定关键字
     * @param fieldKey 对应modelKey的属性名称
     * @return 当前字段是否需要转化为JSON
     */
    private boolean checkFieldConvertToJsonFlag(String typeCode, String fieldKey) {
        // 包含_l_的是复选框字段，不进行处理
        if (fieldKey.contains("_l_")) {
            return false;
        }
        // 启用字段不进行处理
        if (fieldKey.contains("enable_")) {
            return false;
        }
        // Level and virus fields are kept before any value or checkbox test. Checkbox and enable
        // fields are dropped above, because they are rebuilt on load rather than saved.
        if (fieldKey.contains("level_")) {
            return true;
        }
        if (fieldKey.contains("virus_")) {
            return true;
        }
        // Boolean values are always kept so the caller can tell ticked from unticked. For other
        // values, the companion checkbox decides.
        Object value = this.getModel().getValue(fieldKey);
        // 配置项为boolean类型
        if (Boolean.TRUE.equals(value) || Boolean.FALSE.equals(value)) {
            return true;
        }
        // The checkbox name puts _l_ before the type code, so fpy_item_add_js1_2 becomes
        // fpy_item_add_l_js1_2. With no such control the value is kept; otherwise it is kept only
        // when that checkbox is ticked.
        String checkBoxField = fieldKey.replace("_" + typeCode, "_l_" + typeCode);
        Control control = this.getView().getControl(checkBoxField);
        if (control == null) {
            return true;
        }
        // 是否有对应的存在单选标签
        return (Boolean) this.getModel().getValue(checkBoxField);
    }

    /**
     * 获取全量的配置Map
     * <>
     * 1: 字段名: 对应的Model字段
     * 2: 字段类型: 该字段是否富有特殊类型
     * 3: 字段数据: 字段对应Model的数据
     *
     * @return 全量的配置Map
     */
    private Map<String, Map<String, Set<String>>> getAllConfigMap() {
        // Builds a two-level grouping of the form entity's own properties. The outer key is js or
        // gd plus the next character, the inner key is the name from js or gd to its end, and each
        // leaf set holds the full property names.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        Map<String, Map<String, Set<String>>> configMap;
        if (properties == null) {
            configMap = new HashMap<>(0);
            return configMap;
        }
        configMap = new HashMap(properties.size());
        for (IDataEntityProperty prop : properties) {
            // Only properties whose name contains js or gd and whose alias is empty take part. A
            // name containing both is grouped under js, because js is tested first.
            if (prop != null &&
                    ((StringUtils.contains(prop.getName(), "js") || StringUtils.contains(prop.getName(), "gd")) && StringUtils.isEmpty(prop.getAlias()))) {
                String propName = prop.getName();
                if (StringUtils.isEmpty(propName)) {
                    continue;
                }
                String outterKey = "";
                if (propName.contains("js")) {
                    int jsIndex = propName.indexOf("js");
                    // Example: fpy_item_add_js1_2 gives outer key js1 here and inner key js1_2
                    // below.
                    outterKey = propName.substring(jsIndex, jsIndex + 3);
                } else if (propName.contains("gd")) {
                    int gdIndex = propName.indexOf("gd");
                    outterKey = propName.substring(gdIndex, gdIndex + 3);
                }
                Map<String, Set<String>> detailMap = configMap.computeIfAbsent(outterKey, k -> new HashMap(8));
                String detailPropsKey = "";
                if (propName.contains("js")) {
                    detailPropsKey = propName.substring(propName.indexOf("js"));
                } else if (propName.contains("gd")) {
                    detailPropsKey = propName.substring(propName.indexOf("gd"));
                }

                // Properties sharing a suffix, such as eafc_enable_js1_2 and fpy_item_add_js1_2,
                // land in one set, which later becomes one JSON type entry.
                Set<String> detailPropNames = detailMap.computeIfAbsent(detailPropsKey, k -> new HashSet(8));
                detailPropNames.add(prop.getName());
            }
        }
        return configMap;
    }

    /**
     * 初始化新增的质检方案Model字段
     */
    private void initNewInspectSchemaField() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // The current request's org, read from cache, is set as both creating and using org. The
        // save check in beforeDoOperation reads createorg's primary key.
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getOrgId()), "bos_org");
        dataEntity.set("createorg", currentOrg);
        dataEntity.set("useorg", currentOrg);
        // 设置默认值
        this.getModel().setValue("fpy_item_add_js1_2", "1,2,3,4");
        // These are the same defaults that initEditInspectSchemaField fills into empty fields when
        // an existing schema is opened.
        this.getModel().setValue("fpy_item_add_js1_3", "1,2,3,4");
        this.getModel().setValue("fpy_item_add_js2_4", "1,2,3,4");
    }

    /**
     * 启用字段变更时同步检测类型和检测级别
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.contains("enable_")) {
            // Any property whose name contains enable_ triggers both sync steps, using the new
            // value of the first change in the set.
            Boolean flag = (Boolean) e.getChangeSet()[0].getNewValue();
            this.enablePropertyChangeDetectionType(name, flag);
            this.enablePropertyChangeLevel(name, flag);
        }
    }

    /**
     * 处理检测类型字段变更
     *
     * @param name     字段名称
     * @param newValue 字段的值
     */
    private void enablePropertyChangeDetectionType(String name, Boolean newValue) {
        int index = -1;
        if (name.contains("js")) {
            index = name.indexOf("js");
        } else if (name.contains("gd")) {
            index = name.indexOf("gd");
        }
        // typeNumber is js or gd plus one character, for example eafc_enable_js1_2 gives js1.
        // PropertyMapping maps it to the value kept in the comma-separated eafc_detection_type.
        String typeNumber = name.substring(index, index + 3);
        String value = InspectSchemaConstant.PropertyMapping.getValueByNumber(typeNumber);
        String detectionType = (String) this.getModel().getValue("eafc_detection_type");
        String[] detectionTypeArray = detectionType.split(",");
        List<String> detectionTypeList = new ArrayList(detectionTypeArray.length + 1);
        Collections.addAll(detectionTypeList, detectionTypeArray);
        if (newValue) {
            // Enabling appends the value only when a substring test on the whole stored string
            // does not find it.
            if (!StringUtils.contains(detectionType, value)) {
                detectionTypeList.add(value);
            }
        } else {
            if (StringUtils.contains(detectionType, value)) {
                // Disabling keeps the value if any other non-aliased enable field of the same type
                // is still true, for example eafc_enable_js1_3 after js1_2 was unticked. Only when
                // none remain is the value removed.
                DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
                Optional<IDataEntityProperty> optional = properties.stream().filter(item -> {
                    return StringUtils.contains(item.getName(), "enable_" + typeNumber) && StringUtils.isEmpty(item.getAlias());
                }).filter(item -> {
                    return (Boolean) this.getModel().getValue(item.getName());
                }).findAny();
                if (optional.isPresent()) {
                    return;
                }
                detectionTypeList.remove(value);
            }
        }
        if (detectionTypeList.isEmpty()) {
            this.getModel().setValue("eafc_detection_type", "");
        } else {
            // An empty stored string splits into one blank entry, which is dropped here. Every
            // remaining entry must parse as an integer for the numeric sort, so a stored 3,1 with
            // 2 added is saved as 1,2,3.
            String newDetectionType = detectionTypeList.stream().filter(StringUtils::isNotEmpty).sorted(Comparator.comparingInt(Integer::parseInt)).collect(Collectors.joining(","));
            this.getModel().setValue("eafc_detection_type", newDetectionType);
        }
    }

    /**
     * 启用时为空的检测级别设置默认值
     *
     * @param name 字段名称
     * @param flag 字段的值
     */
    private void enablePropertyChangeLevel(String name, Boolean flag) {
        if (flag) {
            String typeSuffix = "";
            if (name.contains("js")) {
                typeSuffix = name.substring(name.indexOf("js"));
            } else if (name.contains("gd")) {
                typeSuffix = name.substring(name.indexOf("gd"));
            }
            // Only enabling fills a default. The level field is eafc_level_ plus the name from js
            // or gd to its end, so eafc_enable_js1_2 targets eafc_level_js1_2, which gets
            // ControlLevel.STRICT when empty. Disabling leaves the level untouched.
            String levelFieldName = "eafc_level_" + typeSuffix;
            String value = (String) this.getModel().getValue(levelFieldName);
            if (StringUtils.isEmpty(value)) {
                this.getModel().setValue(levelFieldName, InspectSchemaConstant.ControlLevel.STRICT);
            }
        }
    }
}
