/*
 * Runs save and enable on batches of unsaved eafc_custom_arcnumber rules through
 * OperationServiceHelper and compares the collected messages and the ids that succeeded. rule()
 * builds a rule for one tree node and one category, adding an entry row for each segment array.
 * The first test shows that every record of a batch gets its own checks, with messages in batch
 * order. The second shows that enabling two rules of the same category together refuses both.
 */
package kd.eafc.syset.opplugin.arcnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** The save and enable rules of a number rule, checked for every record of a batch. */
class CustomArcNumberValidatorTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    /** a rule of a tree node with segments given as {attribute type, value, serial basis, format, length, initial} */
    private static DynamicObject rule(long tree, long category, String[]... segments) {
        // Each segment array must hold six strings, read by index 0 to 5. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eafc_custom_arcnumber");
        rule.set("eafc_custom_numtree", tree);
        // The multi-select category is set as an array holding one id.
        rule.set("eafc_business_mult", new Object[]{category});
        for (String[] s : segments) {
            DynamicObject row = rule.getDynamicObjectCollection("eafc_entryentity").addNew();
            row.set("eafc_attributetype", s[0]);
            row.set("eafc_fixval", s[1]);
            row.set("eafc_serialbasis", s[2]);
            row.set("eafc_format", s[3]);
            row.set("eafc_length", s[4]);
            row.set("eafc_initial", s[5]);
        }
        return rule;
    }

    private static OperationResult run(String op, DynamicObject... rules) {
        return OperationServiceHelper.executeOperate(op, "eafc_custom_arcnumber", rules, OperateOption.create());
    }

    private static List<String> messages(OperationResult r) {
        // Keeps the messages in the order the operation reported them, which lets the test compare
        // a whole batch with one list.
        return r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    /**
     * A serial segment (type 4) with basis 2, length 4 and initial value 1.
     */
    private static final String[] SERIAL = {"4", "", "2", "", "4", "1"};
    /**
     * A constant segment (type 7) with the value FP and zero length and initial.
     */
    private static final String[] CONSTANT = {"7", "FP", "2", "", "0", "0"};

    @Test
    void everyRecordOfASaveBatchIsChecked() {
        // Six rules go in and only one is saved, so the seven messages cover five refused records,
        // one record's messages after another's. Rule 1 puts a constant after a serial. Rule 3 has
        // no segments.
        OperationResult r = run("save",
                rule(1003, 2002, SERIAL, CONSTANT),
                rule(1004, 2002, new String[]{"4", "", "4", "", "4", "1"}),
                rule(1004, 2001),
                rule(1003, 2001, new String[]{"6", "eafc_code", "2", "", "0", "0"}, new String[]{"7", "", "2", "", "0", "0"}),
                rule(1001, 2001, new String[]{"1", "piece_num", "2", "", "0", "0"}),
                rule(1005, 2001, new String[]{"7", "H", "4", "", "0", "0"}, SERIAL));
        assertEquals(List.of("流水号后不能存在其他编码 ", "除了盒号规则,当前编号规则不能使用非依据的流水号依据规则 ", "请录入规则",
                "显示格式不能为空", "请设置分录下的值", "分录内的长度不能为空", "分录内的起止值格式不能为空"), messages(r));
        // only the box rule, which may use a serial without basis, is saved
        assertEquals(1, r.getSuccessPkIds().size());
    }

    @Test
    void enablingTwoRulesOfOneCategoryTogetherIsRefused() {
        DynamicObject[] two = {rule(1003, 2001, CONSTANT, SERIAL), rule(1003, 2001, SERIAL)};
        // Each save passes on its own because same-category rules are only checked on enable.
        assertEquals(2, run("save", two).getSuccessPkIds().size());
        DynamicObject[] saved = BusinessDataServiceHelper.load("eafc_custom_arcnumber", "id",
                new QFilter[]{new QFilter("eafc_custom_numtree", "=", 1003L)});
        // The two stored rules are enabled in one call, and each is refused with the same message.
        OperationResult r = run("enable", saved);
        assertEquals(List.of("不能存在相同适用分类并且启用的规则", "不能存在相同适用分类并且启用的规则"), messages(r));
        assertEquals(0, r.getSuccessPkIds().size());
    }
}
