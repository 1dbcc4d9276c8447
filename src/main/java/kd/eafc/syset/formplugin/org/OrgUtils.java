/*
 * Tree helpers for the organization editing form. getOrgStruct reads every bos_org row once and
 * turns it into TreeNodes keyed by id, with parent links and long numbers. getStructChild indexes
 * that map by parent and walks it to collect descendants, and jsonToTreeNodeMap rebuilds nodes
 * from JSON. The two methods ending in Old only delegate to EafcOrgUtil.
 */
package kd.eafc.syset.formplugin.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.EafcOrgUtil;

/**
 * 组织编辑界面（业务组织树 + 归档体系树）的树工具
 */
public class OrgUtils {

    private OrgUtils() {
    }

    /**
     * 业务组织（bos_org）树，以组织id为键；长编码为自顶级起的编码以"!"连接，顶级的上级为"0"
     */
    public static Map<String, TreeNode> getOrgStruct() {
        Map<String, DynamicObject> orgs = new LinkedHashMap<>();
        // Rows come sorted by number, and the LinkedHashMap keeps that order for the nodes.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name,parent", new QFilter[0], "number")) {
            orgs.put(org.getString("id"), org);
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject org : orgs.values()) {
            String parentId = org.getString("parent");
            // Null parents and parents missing from the result both become "0", so such
            // organizations are top-level.
            if (parentId == null || !orgs.containsKey(parentId)) {
                parentId = "0";
            }
            TreeNode node = new TreeNode(parentId, org.getString("id"), org.getString("name"));
            List<String> numbers = new ArrayList<>();
            DynamicObject cur = org;
            // Walks up the parent chain and puts each number in front: C under B under A gives
            // "A!B!C". The size bound stops after at most orgs.size()+1 numbers, so a parent cycle
            // ends the walk with repeated segments instead of looping.
            while (cur != null && numbers.size() <= orgs.size()) {
                numbers.add(0, cur.getString("number"));
                // A parent id not in the result maps to null and ends the walk.
                cur = orgs.get(cur.getString("parent"));
            }
            node.setLongNumber(String.join("!", numbers));
            nodes.put(node.getId(), node);
        }
        return nodes;
    }

    /**
     * 把节点挂成树展示到树控件
     */
    public static void setTreeViewOld(IFormView view, String treeKey, Map<String, TreeNode> treeMap) {
        EafcOrgUtil.setTreeView(view, treeKey, treeMap);
    }

    /**
     * 业务组织id本身，includeChild为true时再加上业务组织树中的全部下级（可修改的集合）
     */
    public static Set<Long> getStructChild(Object id, boolean includeChild) {
        Set<Long> ids = new LinkedHashSet<>();
        // The id is parsed from its string form, so a Long or a numeric String both work; anything
        // else throws NumberFormatException.
        ids.add(Long.parseLong(id.toString()));
        if (includeChild) {
            Map<String, List<String>> childMap = new HashMap<>();
            for (TreeNode node : getOrgStruct().values()) {
                // Groups child ids by parent id, with top-level organizations under "0"; the
                // organization tree is queried again on every call.
                childMap.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node.getId());
            }
            // Depth-first walk using the list as a stack: 1 with children 2 and 3, and 2 with
            // child 4, gives {1, 2, 3, 4}; ids.add returning false stops a revisited id, so a
            // cycle cannot loop.
            List<String> stack = new ArrayList<>(Collections.singletonList(id.toString()));
            while (!stack.isEmpty()) {
                for (String child : childMap.getOrDefault(stack.remove(stack.size() - 1), Collections.emptyList())) {
                    if (ids.add(Long.parseLong(child))) {
                        stack.add(child);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 归档体系（档案组织结构），以档案组织id为键
     */
    public static Map<String, TreeNode> queryEafcOrgStructOld(boolean refresh) {
        return EafcOrgUtil.queryEafcOrgStruct(refresh);
    }

    /**
     * JSON（fastjson 序列化的 Map&lt;String, TreeNode&gt;）转回节点，只取 id、parentid、text、longNumber
     */
    public static Map<String, TreeNode> jsonToTreeNodeMap(String json) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        JSONObject obj = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            // Each top-level value must be a JSON object: null is skipped and other types throw
            // ClassCastException; children and all other node fields are dropped.
            JSONObject value = (JSONObject) entry.getValue();
            if (value == null) {
                continue;
            }
            TreeNode node = new TreeNode(value.getString("parentid"), value.getString("id"), value.getString("text"));
            node.setLongNumber(value.getString("longNumber"));
            nodes.put(entry.getKey(), node);
        }
        return nodes;
    }
}
