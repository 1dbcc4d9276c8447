/*
 * Static helpers that create a new empty object of the named entity, look up its coding rule and
 * return a number from it; readCodeRule asks the service through readNumber and getCodeRule
 * through getNumber. When no rule is found, both throw a KDBizException with a localized message
 * asking to enable the coding rule.
 */
package kd.eafc.syset.utils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleUtil {

    /**
     * 按编码规则预读编号
     * @param billName  单据实体
     */
    public static String readCodeRule(String billName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(billName);
        // The rule is looked up by the type name of the new object, with the object itself and
        // null as the remaining arguments.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        if (codeRule != null) {
            String number = CodeRuleServiceHelper.readNumber(codeRule, dynamicObject);
            return number;
        } else {
            throw new KDBizException(ResManager.loadKDString("请启用编码规则","CodeRuleUtil_0","eafc-syset"));
        }
    }

    /**
     * 按编码规则获取编号
     * @param billName  单据实体
     */
    public static String getCodeRule(String billName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(billName);
        // Same lookup as readCodeRule; only the number call differs.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        if (codeRule != null) {
            String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
            return number;
        } else {
            throw new KDBizException(ResManager.loadKDString("请启用编码规则","CodeRuleUtil_0","eafc-syset"));
        }
    }
}
