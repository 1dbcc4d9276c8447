/*
 * Rebuilds the serial records of the given numbering rules from data that is already numbered. It
 * reads which form and field each rule numbers, deletes the rules' serial rows, and scans every
 * row of each form. It splits each number into a feature code and trailing digits, keeps the
 * highest serial per feature, and saves one record per feature.
 */
package kd.eafc.common.service.impl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;

/**
 * 自定义档号生成服务实现
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    private static final String SERIAL_ENTITY = "eafc_common_serial";

    /**
     * 流水段总在编号末尾（流水号后不能存在其他编码），其前面的部分即特征码
     */
    private static final Pattern SERIAL_PATTERN = Pattern.compile("^(.*?)(\\d+)$");

    /**
     * 清空规则现有的流水记录，再按已编号数据（表单 eafc_form_type 的字段 eafc_serial_field）
     * 重建：每个特征码一条，billno 取该特征码下最大的流水号。
     */
    @Override
    public void requireSerial(String[] ruleNumbers) {
        if (ruleNumbers == null || ruleNumbers.length == 0) {
            return;
        }
        QFilter ruleFilter = new QFilter("fpy_source_code", "in", Arrays.asList(ruleNumbers));
        // The sources must be read before the delete below, because the deleted rows are the only
        // place the form and field are recorded. A rule with no rows gets nothing rebuilt.
        DynamicObjectCollection serials = QueryServiceHelper.query(SERIAL_ENTITY,
                "fpy_source_code,eafc_form_type,eafc_serial_field", new QFilter[]{ruleFilter});
        // 规则 -> 编号所在的表单与字段
        Map<String, String[]> sources = new LinkedHashMap<>();
        for (DynamicObject serial : serials) {
            String[] source = {serial.getString("fpy_source_code"), serial.getString("eafc_form_type"),
                    serial.getString("eafc_serial_field")};
            // The joined rule|form|field key keeps each distinct source once, even when many
            // serial rows share it.
            sources.putIfAbsent(String.join("|", source), source);
        }
        DeleteServiceHelper.delete(SERIAL_ENTITY, new QFilter[]{ruleFilter});

        List<DynamicObject> rebuilt = new ArrayList<>();
        Date now = new Date();
        for (String[] source : sources.values()) {
            String formType = source[1];
            String field = source[2];
            // 特征码 -> {流水号, 数据主键}
            Map<String, Object[]> maxSerials = new LinkedHashMap<>();
            // Reads every row of the form, with no filter.
            for (DynamicObject data : QueryServiceHelper.query(formType, "id," + field, new QFilter[]{})) {
                String number = data.getString(field);
                // A null number becomes empty and, like a number without trailing digits, is
                // skipped. The lazy feature group leaves all trailing digits to the serial group,
                // so "AB120042" gives feature "AB" and serial "120042".
                Matcher matcher = SERIAL_PATTERN.matcher(number == null ? "" : number);
                if (!matcher.matches()) {
                    continue;
                }
                String feature = matcher.group(1);
                String serialNo = matcher.group(2);
                Object[] max = maxSerials.get(feature);
                // BigInteger compares serials of any length without overflow and ignores leading
                // zeros; on a tie, the first row read is kept. For example, "0042" then "105"
                // under one feature keeps "105".
                if (max == null || new BigInteger(serialNo).compareTo(new BigInteger((String) max[0])) > 0) {
                    maxSerials.put(feature, new Object[]{serialNo, data.get("id")});
                }
            }
            for (Map.Entry<String, Object[]> entry : maxSerials.entrySet()) {
                DynamicObject serial = BusinessDataServiceHelper.newDynamicObject(SERIAL_ENTITY);
                // billno keeps the serial text as stored, leading zeros included.
                serial.set("billno", entry.getValue()[0]);
                serial.set("eafc_feature_code", entry.getKey());
                serial.set("eafc_feature_md5", DigestUtils.md5Hex(entry.getKey()));
                serial.set("eafc_data_pk", String.valueOf(entry.getValue()[1]));
                serial.set("eafc_form_type", formType);
                serial.set("eafc_serial_field", field);
                serial.set("fpy_source_code", source[0]);
                serial.set("createtime", now);
                serial.set("modifytime", now);
                rebuilt.add(serial);
            }
        }
        // Nothing is saved when no number matched, which leaves the rules with no serial rows.
        if (!rebuilt.isEmpty()) {
            SaveServiceHelper.save(rebuilt.toArray(new DynamicObject[0]));
        }
    }
}
