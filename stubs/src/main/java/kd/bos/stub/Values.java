package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the host platform (internal): value conversion and comparison for fields and
 * filters.
 */
public final class Values {

    private Values() {
    }

    public static Object defaultValue(IDataEntityProperty p, DynamicObject owner) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), owner);
        }
        if (p instanceof MulBasedataProp) {
            return new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), owner);
        }
        if (!(p instanceof FieldProp)) {
            return null;
        }
        switch (((FieldProp) p).getFieldType()) {
            case "text":
            case "combo":
            case "largetext":
                return "";
            case "localetext":
                return new LocaleString();
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "checkbox":
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value to the Java type of a field type string. */
    public static Object convert(String fieldType, Object v) {
        if (v == null) {
            return "localetext".equals(fieldType) ? new LocaleString() : null;
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "largetext":
                return toStr(v);
            case "localetext":
                if (v instanceof ILocaleString) {
                    return v;
                }
                if (v instanceof java.util.Map) {
                    // a locale value read back from JSON: language -> text
                    LocaleString ls = new LocaleString();
                    ((java.util.Map<?, ?>) v).forEach((k, t) -> ls.put(String.valueOf(k), toStr(t)));
                    return ls;
                }
                return new LocaleString(toStr(v));
            case "integer":
                if (isBlank(v)) {
                    return 0;
                }
                long l = toLong(v);
                // an id written to an integer field keeps all its digits
                return l == (int) l ? (Object) (int) l : (Object) l;
            case "long":
                return isBlank(v) ? 0L : toLong(v);
            case "decimal":
                return isBlank(v) ? BigDecimal.ZERO : toDecimal(v);
            case "checkbox":
            case "boolean":
                return toBool(v);
            case "date":
            case "datetime":
                return isBlank(v) ? null : toDate(v);
            default:
                return v;
        }
    }

    private static boolean isBlank(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    /** A base data field value from an id, a record or null (an id of 0 or blank is null). */
    public static Object toRef(String entity, Object v) {
        if (v == null || v instanceof DynamicObject || v instanceof Ref) {
            return v;
        }
        Object id = normalizeId(v);
        return id == null ? null : new Ref(entity, id);
    }

    /** An id as Long when it is numeric, null when empty or 0. */
    public static Object normalizeId(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return normalizeId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            long l = ((Number) v).longValue();
            return l == 0 ? null : (Object) l;
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** The id held by a base data field value (0L when empty). */
    public static Object refId(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : pk;
        }
        return v == null ? 0L : v;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Ref) {
            return toLong(((Ref) v).id);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("不是日期: " + s);
    }

    /** A value as it takes part in a comparison: text, number, date or boolean. */
    public static Object comparable(Object v) {
        if (v instanceof Ref) {
            return comparable(((Ref) v).id);
        }
        if (v instanceof DynamicObject) {
            return comparable(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Whether a field value counts as empty ({@code is null}): null, blank text or id 0. */
    public static boolean isEmpty(Object v) {
        Object c = comparable(v);
        return c == null || (c instanceof String && ((String) c).trim().isEmpty())
            || (v instanceof Ref && normalizeId(((Ref) v).id) == null);
    }

    /** Compares a field value with a filter value; 0 when equal. Incomparable values are unequal. */
    public static int compare(Object field, Object value) {
        Object a = comparable(field);
        Object b = comparable(value);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            // empty text equals an empty value
            Object other = a == null ? b : a;
            if (other instanceof String && ((String) other).isEmpty()) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = asDecimal(a);
            BigDecimal y = asDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal asDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The items of a filter value for {@code in}: a collection, an array or one value. */
    public static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }
}
