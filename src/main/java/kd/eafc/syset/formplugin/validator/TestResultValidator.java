/*
 * Collects every related test target whose stored test result is not the success marker and
 * returns one summary message, or the empty string when all pass. validate walks four groups in a
 * fixed order: the authorization data source (only when an authentication method is set), the
 * data-list source, the auxiliary sources and the file servers. All four are found through their
 * group field equal to the main record's primary key. getTestStatusDesc decides pass, untested or
 * failed for each row, and safeName supplies a placeholder for unnamed rows.
 */
package kd.eafc.syset.formplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Checks that all related data-source and file-server rows have an
 * {@code eafc_test_result} of exactly {@link #TEST_SUCCESS}; any other value
 * (failed or unset) is reported.
 */
public class TestResultValidator implements OnlineValidator {

    private static final String DS_ENTITY = "eafc_im_ds";
    private static final String FS_ENTITY = "eafc_im_fs";
    private static final String FIELD_TEST_RESULT = "eafc_test_result";
    private static final String FIELD_NAME = "name";
    private static final String TEST_SUCCESS = "success";
    private static final String AUTH_NO_AUTH = "no_auth";

    /**
     * Data-source types are matched by the number of the referenced eafc_im_dstype, not by its id.
     */
    private static final String DS_TYPE_NUMBER_AUTH = "1";
    private static final String DS_TYPE_NUMBER_LIST = "2";
    private static final String[] DS_TYPE_NUMBERS_AUX = {"3", "4", "5"};

    private static final String DS_LOAD_FIELDS = "id,name,eafc_test_result";
    private static final String FS_LOAD_FIELDS = "id,name,eafc_test_result";

    @Override
    public String validate(DynamicObject mainRecord) {
        if (mainRecord == null) {
            return "";
        }
        Object mainPk = mainRecord.getPkValue();
        // Without a primary key no related rows can be looked up, so the check passes silently.
        if (mainPk == null) {
            return "";
        }

        List<String> failures = new ArrayList<String>();

        String authMethod = mainRecord.getString("authentication_method");
        // Null, empty and no_auth skip the authorization check entirely; any other value requires
        // an authorization row, and its absence is reported as not configured rather than
        // untested.
        if (authMethod != null
                && !authMethod.isEmpty()
                && !AUTH_NO_AUTH.equals(authMethod)) {
            DynamicObject authDs = loadSingleDs(mainPk, DS_TYPE_NUMBER_AUTH);
            if (authDs == null) {
                failures.add(ResManager.loadKDString(
                        "授权接口(未配置)",
                        "TestResultValidator_auth_not_configured", "eafc-syset"));
            } else {
                String desc = getTestStatusDesc(authDs);
                if (desc != null) {
                    failures.add(ResManager.loadKDString(
                            "授权接口",
                            "TestResultValidator_auth", "eafc-syset") + desc);
                }
            }
        }

        DynamicObject listDs = loadSingleDs(mainPk, DS_TYPE_NUMBER_LIST);
        // Unlike the authorization source, an absent data-list source is not reported.
        if (listDs != null) {
            String desc = getTestStatusDesc(listDs);
            if (desc != null) {
                failures.add(ResManager.loadKDString(
                        "数据清单接口",
                        "TestResultValidator_list", "eafc-syset") + desc);
            }
        }

        DynamicObject[] auxDsArr = loadAuxDs(mainPk);
        if (auxDsArr != null) {
            // Each auxiliary row of types 3, 4 or 5 is reported separately with its name in
            // brackets, e.g. 数据源[未命名](未测试) for an unnamed, untested row.
            for (DynamicObject auxDs : auxDsArr) {
                String desc = getTestStatusDesc(auxDs);
                if (desc != null) {
                    String name = auxDs.getString(FIELD_NAME);
                    failures.add(ResManager.loadKDString(
                            "数据源",
                            "TestResultValidator_ds", "eafc-syset")
                            + "[" + safeName(name) + "]" + desc);
                }
            }
        }

        // File servers are selected by group alone, so every file-server row of the main record is
        // checked.
        DynamicObject[] fsArr = loadFsRecords(mainPk);
        if (fsArr != null) {
            for (DynamicObject fs : fsArr) {
                String desc = getTestStatusDesc(fs);
                if (desc != null) {
                    String name = fs.getString(FIELD_NAME);
                    failures.add(ResManager.loadKDString(
                            "文件服务器",
                            "TestResultValidator_fs", "eafc-syset")
                            + "[" + safeName(name) + "]" + desc);
                }
            }
        }

        if (failures.isEmpty()) {
            return "";
        }
        // Failures are joined in the order collected: authorization first, then data-list,
        // auxiliary and file-server entries.
        return ResManager.loadKDString(
                "以下测试未通过或未测试，请全部测试通过后再上线：",
                "TestResultValidator_summary", "eafc-syset")
                + String.join(ResManager.loadKDString("、", "TestResultValidator_join", "eafc-syset"), failures);
    }

    /**
     * Only the literal {@link #TEST_SUCCESS} value counts as passing; a blank
     * value means not tested, any other value means the test failed.
     *
     * @return display suffix (e.g. {@code "(未测试)"}) or {@code null} when passing
     */
    private String getTestStatusDesc(DynamicObject dsRecord) {
        // Example: "success" passes, null or "  " gives the untested suffix, and "fail" or
        // "SUCCESS" gives the failed suffix, since the comparison is exact and case-sensitive.
        String result = dsRecord.getString(FIELD_TEST_RESULT);
        if (TEST_SUCCESS.equals(result)) {
            return null;
        }
        if (result == null || result.trim().isEmpty()) {
            return ResManager.loadKDString(
                    "(未测试)",
                    "TestResultValidator_not_tested", "eafc-syset");
        }
        return ResManager.loadKDString(
                "(测试失败)",
                "TestResultValidator_failed", "eafc-syset");
    }

    private DynamicObject loadSingleDs(Object mainPk, String dstypeNumber) {
        DynamicObject[] arr = BusinessDataServiceHelper.load(
                DS_ENTITY,
                DS_LOAD_FIELDS,
                new QFilter[]{
                        new QFilter("group", QCP.equals, mainPk),
                        new QFilter("eafc_im_dstype.number", QCP.equals, dstypeNumber)
                });
        // When more than one row of the type matches, only the first returned row is checked.
        return (arr == null || arr.length == 0) ? null : arr[0];
    }

    private DynamicObject[] loadAuxDs(Object mainPk) {
        return BusinessDataServiceHelper.load(
                DS_ENTITY,
                DS_LOAD_FIELDS,
                new QFilter[]{
                        new QFilter("group", QCP.equals, mainPk),
                        new QFilter("eafc_im_dstype.number", QCP.in, DS_TYPE_NUMBERS_AUX)
                });
    }

    private DynamicObject[] loadFsRecords(Object mainPk) {
        return BusinessDataServiceHelper.load(
                FS_ENTITY,
                FS_LOAD_FIELDS,
                new QFilter[]{new QFilter("group", QCP.equals, mainPk)});
    }

    /**
     * Blank or whitespace-only names are replaced by the localized 未命名 label, so the bracketed
     * part is never empty.
     */
    private static String safeName(String name) {
        return (name == null || name.trim().isEmpty())
                ? ResManager.loadKDString(
                        "未命名",
                        "TestResultValidator_unnamed", "eafc-syset")
                : name;
    }
}
