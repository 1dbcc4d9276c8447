package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Types;

/**
 * Stand-in for the host platform: numbering rules. The rule of an entity comes from its metadata
 * ({@code coderule: {prefix: X, length: 4}}) or from a stored {@code bos_coderule} record
 * ({@code bizobject}, {@code prefix}, {@code length}); the next number is the prefix and the next
 * serial of the entity, zero-padded.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SERIALS = new ConcurrentHashMap<>();

    static {
        Store.onReset(SERIALS::clear);
    }

    private CodeRuleServiceHelper() {
    }

    /** The rule of the entity, or null when it has none. */
    @SuppressWarnings("unchecked")
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        Meta meta = Meta.get(entityNumber);
        Object rule = meta == null ? null : meta.raw.get("coderule");
        if (rule instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) rule;
            Object len = m.get("length");
            return new CodeRuleInfo(entityNumber, m.get("prefix") == null ? "" : m.get("prefix").toString(),
                len == null ? 4 : Integer.parseInt(len.toString()));
        }
        if (Types.exists("bos_coderule")) {
            for (DynamicObject r : Query.find("bos_coderule", new QFilter("bizobject", "=", entityNumber).toArray())) {
                return new CodeRuleInfo(entityNumber, r.getString("prefix"), r.getInt("length") == 0 ? 4 : r.getInt("length"));
            }
        }
        return null;
    }

    /** The next number, leaving the serial as it is. */
    public static String readNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
        return format(rule, SERIALS.getOrDefault(rule.getBizObjectId(), 0) + 1);
    }

    /** The next number; the serial moves on. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
        return format(rule, SERIALS.merge(rule.getBizObjectId(), 1, Integer::sum));
    }

    private static String format(CodeRuleInfo rule, int serial) {
        String s = String.valueOf(serial);
        StringBuilder sb = new StringBuilder(rule.getPrefix());
        for (int i = s.length(); i < rule.getLength(); i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
