/*
 * Renames and reshapes an interface response's data according to a configured output tree. The
 * Tree constructor turns config rows into Nodes linked by parent id. transformByTreeMapping copies
 * total, then sends data either key by key through findByDsName and mapValue (main-body mode) or
 * through mapChildren from the roots. mapValue and mapChildren recurse into each other down the
 * tree, and convert coerces leaf values by type. Output objects are built ordered, so mapped
 * fields follow tree row order.
 */
package kd.eafc.base.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按出参树配置转换接口返回数据
 * <p>
 * 树的每一行给出源字段名（dsNameField）、结果字段名（resNameField）、类型（typeField：string/number/boolean/object/array）
 * 与父行（parentField）。源记录按树改名、改形：数组与对象按子行逐层转换，结果名为空的对象把子字段平铺到上一层，
 * 有结果名的对象即使源数据已平铺也重新组装为对象；结果名为空的字段沿用源字段名。
 */
public class TreeMappingTransformer {

    private static final String TYPE_ARRAY = "array";
    private static final String TYPE_OBJECT = "object";

    private TreeMappingTransformer() {
    }

    /**
     * @param info {"total": n, "data": {...}}；有主体数据时 data 以主体数据的源字段名为键，值为记录数组
     * @param cfg  hasMainBody、entryEntities（出参树分录行）、dsNameField、resNameField、typeField、parentField
     * @return {"total": n, "data": 转换后的数据}
     */
    public static JSONObject transformByTreeMapping(JSONObject info, JSONObject cfg) {
        // Ordered result; a null info gives an empty object holding neither total nor data.
        JSONObject result = new JSONObject(true);
        if (info == null) {
            return result;
        }
        // A null cfg gives an empty tree, so non-main-body data maps to an empty object.
        Tree tree = new Tree(cfg);
        if (info.containsKey("total")) {
            result.put("total", info.get("total"));
        }
        Object data = info.get("data");
        // Non-object data (an array, a scalar or null) passes through unchanged; when info has no
        // data key, data is still put as null.
        if (!(data instanceof JSONObject)) {
            result.put("data", data);
            return result;
        }
        JSONObject dataObj = (JSONObject) data;
        if (cfg != null && cfg.getBooleanValue("hasMainBody")) {
            // 主体数据：data 下每个键对应树中同名的数组行（优先）或任意同名行
            JSONObject outData = new JSONObject(true);
            // Keys with no tree row are copied as is, and matched keys take the row's output name;
            // two keys with the same output name overwrite each other, and the last one wins.
            for (Map.Entry<String, Object> entry : dataObj.entrySet()) {
                Node node = tree.findByDsName(entry.getKey());
                if (node == null) {
                    outData.put(entry.getKey(), entry.getValue());
                } else {
                    outData.put(node.outName(), tree.mapValue(node, entry.getValue()));
                }
            }
            result.put("data", outData);
        } else {
            result.put("data", tree.mapChildren(tree.roots, dataObj));
        }
        return result;
    }

    /**
     * One config row; id is used only to resolve parents, and type is raw text compared with
     * array, object and convert's codes.
     */
    private static final class Node {
        Object id;
        String dsName;
        String resName;
        String type;
        final List<Node> children = new ArrayList<>();

        /**
         * For example, dsName amount with a blank resName stays amount.
         */
        String outName() {
            return isBlank(resName) ? dsName : resName;
        }
    }

    private static final class Tree {
        /**
         * roots holds rows without a resolvable parent; all holds every row in config order and is
         * what findByDsName scans.
         */
        final List<Node> roots = new ArrayList<>();
        final List<Node> all = new ArrayList<>();

        Tree(JSONObject cfg) {
            if (cfg == null) {
                return;
            }
            // Blank field names fall back to defaults, e.g. no parentField means each row's parent
            // is read from pid.
            String dsField = defaultName(cfg.getString("dsNameField"), "dsName");
            String resField = defaultName(cfg.getString("resNameField"), "resName");
            String typeField = defaultName(cfg.getString("typeField"), "type");
            String parentField = defaultName(cfg.getString("parentField"), "pid");
            Object rows = cfg.get("entryEntities");
            // A missing entryEntities, or anything other than a collection, gives no rows.
            Collection<?> rowList = rows instanceof Collection ? (Collection<?>) rows : Collections.emptyList();
            Map<String, Node> byId = new LinkedHashMap<>();
            Map<Node, String> parentOf = new LinkedHashMap<>();
            for (Object row : rowList) {
                Node node = new Node();
                // The id always comes from the field named id, unlike the four configurable
                // columns.
                node.id = read(row, "id");
                node.dsName = str(read(row, dsField));
                node.resName = str(read(row, resField));
                node.type = str(read(row, typeField));
                all.add(node);
                if (node.id != null) {
                    // Ids are keyed as strings, so a numeric 5 and a text 5 link; with duplicate
                    // ids, the later row becomes the parent target.
                    byId.put(String.valueOf(node.id), node);
                }
                Object pid = read(row, parentField);
                parentOf.put(node, pid == null ? null : String.valueOf(pid));
            }
            // Parents are resolved in a second pass, so a child may come before its parent in the
            // rows.
            for (Node node : all) {
                String pid = parentOf.get(node);
                // A pid that is null, "0", or an id that no row has makes the node a root; so does
                // a row naming itself as parent.
                Node parent = (pid == null || "0".equals(pid)) ? null : byId.get(pid);
                if (parent == null || parent == node) {
                    roots.add(node);
                } else {
                    // Children keep config order, which sets output field order.
                    parent.children.add(node);
                }
            }
        }

        /**
         * Returns the first array-typed row with this source name, else the first row of any type
         * with it, else null; e.g. rows items(object) then items(array) give the array row.
         */
        Node findByDsName(String dsName) {
            Node any = null;
            for (Node node : all) {
                if (dsName.equals(node.dsName)) {
                    if (TYPE_ARRAY.equals(node.type)) {
                        return node;
                    }
                    if (any == null) {
                        any = node;
                    }
                }
            }
            return any;
        }

        Object mapValue(Node node, Object value) {
            if (TYPE_ARRAY.equals(node.type)) {
                // A non-JSONArray value, or an array row without children, is returned unchanged;
                // object items go through the children, and other items, such as numbers, are
                // kept.
                if (!(value instanceof JSONArray) || node.children.isEmpty()) {
                    return value;
                }
                JSONArray out = new JSONArray();
                for (Object item : (JSONArray) value) {
                    out.add(item instanceof JSONObject ? mapChildren(node.children, (JSONObject) item) : item);
                }
                return out;
            }
            if (TYPE_OBJECT.equals(node.type)) {
                // Recurses only for a JSONObject value with child rows; otherwise the value passes
                // through unchanged.
                if (value instanceof JSONObject && !node.children.isEmpty()) {
                    return mapChildren(node.children, (JSONObject) value);
                }
                return value;
            }
            // Any other type is a leaf handled by convert.
            return convert(node.type, value);
        }

        /**
         * Source fields with no row are dropped; a row whose source field is absent is skipped
         * unless one of the first two object branches handles it.
         */
        JSONObject mapChildren(List<Node> nodes, JSONObject src) {
            JSONObject out = new JSONObject(true);
            for (Node child : nodes) {
                // A row without a source name is skipped together with its whole subtree.
                if (isBlank(child.dsName)) {
                    continue;
                }
                boolean isObject = TYPE_OBJECT.equals(child.type);
                // Fields are read from the nested object under dsName if there is one, else from
                // src itself; e.g. head(object, blank resName) with child code (number) turns
                // {head:{code:1}} into {code:1}, and putAll lets these fields overwrite earlier
                // ones with the same name.
                if (isObject && isBlank(child.resName)) {
                    // 结果名为空的对象：子字段平铺到当前层
                    Object nested = src.get(child.dsName);
                    out.putAll(mapChildren(child.children, nested instanceof JSONObject ? (JSONObject) nested : src));
                } else if (isObject && !child.children.isEmpty() && !(src.get(child.dsName) instanceof JSONObject)) {
                    // 源数据已平铺的对象：按子行重新组装
                    out.put(child.outName(), mapChildren(child.children, src));
                } else if (src.containsKey(child.dsName)) {
                    // Taken by non-object rows, and by named object rows whose value is an object
                    // or that have no children. The branch above handles named object rows with
                    // children whose value is not an object, even when no child field exists,
                    // which yields an empty object. For example, row info(object, resName detail,
                    // child name) with src {name:"a"} gives {detail:{name:"a"}}.
                    out.put(child.outName(), mapValue(child, src.get(child.dsName)));
                }
            }
            return out;
        }
    }

    /**
     * Null stays null. number, int or 2 give a BigDecimal parsed from the trimmed text unless the
     * value is already a Number, keeping the original if parsing fails: " 12.50 " gives 12.50, and
     * "abc" stays "abc". string or 1 give toString, and any other type passes through.
     */
    private static Object convert(String type, Object value) {
        if (value == null) {
            return null;
        }
        if ("number".equals(type) || "int".equals(type) || "2".equals(type)) {
            if (value instanceof Number) {
                return value;
            }
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if ("boolean".equals(type)) {
            // Boolean.valueOf ignores case: "TRUE" gives true, while "yes" or "1" give false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
        }
        if ("string".equals(type) || "1".equals(type)) {
            return value.toString();
        }
        return value;
    }

    /**
     * Reads a column from a DynamicObject or a Map row; other row types give null, as does any
     * RuntimeException thrown by DynamicObject.get.
     */
    private static Object read(Object row, String field) {
        if (row instanceof DynamicObject) {
            try {
                return ((DynamicObject) row).get(field);
            } catch (RuntimeException e) {
                // 分录没有该字段
                return null;
            }
        }
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(field);
        }
        return null;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static String defaultName(String name, String dflt) {
        return isBlank(name) ? dflt : name;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
