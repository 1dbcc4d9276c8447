/*
 * Reads and maintains archive organizations and their structure tree, and allocates fonds numbers.
 * queryEafcOrgStruct builds a node map keyed by organization id from both tables and caches it as
 * JSON in the app cache; getStructChild and setTreeView consume that map. queryFullId, setFullPath
 * and convertFullIdToNumber derive path fields from saved structure rows, so rows must be saved
 * before their paths are computed, as updateEafcOrg does when syncing business units.
 * getEafcOrgNum and removeCacheEafcOrgNum reserve and release numbers through a second cache
 * entry.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.bos.CommonConst;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;

/**
 * 档案组织工具：档案组织（eafc_arc_org）及其结构（eafc_org_structure）。
 * 结构节点以 eafc_arcorg 指向档案组织，eafc_arcorg_parent 为上级档案组织（0 为顶级），
 * 全路径 eafc_fullfid / eafc_fullnumber / eafc_fullname 以 "!" 连接。
 */
public class EafcOrgUtil {

    private static final String ARC_ORG = "eafc_arc_org";
    private static final String ORG_STRUCT = "eafc_org_structure";
    /**
     * Separator used in the full id and number paths.
     */
    private static final String SPLIT = "!";
    /**
     * Parent id of top-level nodes, and the id of the virtual root.
     */
    private static final String TOP_ID = "0";

    /** 结构缓存与预占编号缓存 */
    private static final String CACHE_REGION = "eafc_arc_org";
    /**
     * Cache entry that holds the serialized node map written by queryEafcOrgStruct.
     */
    private static final String STRUCT_CACHE_KEY = "EAFC_ORG_STRUCT_CACHE";
    /**
     * Cache entry that holds the reserved numbers as one comma-joined string.
     */
    private static final String NUM_CACHE_KEY = "EAFC_ORG_NUM_CACHE";

    private EafcOrgUtil() {
    }

    /**
     * 根组织：业务单元为平台根组织的档案组织，没有时为null
     */
    public static DynamicObject getRootOrg() {
        // Matches by the id of the linked business unit. If no archive organization is linked to
        // the root organization, the result is null.
        return BusinessDataServiceHelper.loadSingle(ARC_ORG, "id,number,name,eafc_orgfield",
                new QFilter("eafc_orgfield.id", "=", CommonConst.ROOT_ORG_ID).toArray());
    }

    /**
     * 树的根节点：根组织的节点；还没有根组织时为虚拟节点"0"（即顶级）
     */
    public static TreeNode rootNode() {
        DynamicObject rootOrg = getRootOrg();
        if (rootOrg == null) {
            // With no root organization, this virtual node has no parent and the id "0", so
            // top-level nodes sit under it.
            return new TreeNode(null, TOP_ID, ResManager.loadKDString("档案组织", "EafcOrgUtil_0", "eafc-syset"));
        }
        // The real root is itself placed under "0", with its own number as the long number.
        TreeNode node = new TreeNode(TOP_ID, rootOrg.getString("id"), rootOrg.getString("name"));
        node.setLongNumber(rootOrg.getString("number"));
        return node;
    }

    /**
     * 全部档案组织节点，以档案组织id为键，上级取自结构（没有结构节点的为顶级）。
     *
     * @param refresh true 重新查询并更新缓存；false 优先取缓存
     */
    public static Map<String, TreeNode> queryEafcOrgStruct(boolean refresh) {
        IAppCache cache = AppCache.get(CACHE_REGION);
        if (!refresh) {
            // A blank or missing cache entry falls through to a fresh query, which also refills
            // the cache.
            String json = cache.get(STRUCT_CACHE_KEY, String.class);
            if (StringUtil.isNotBlank(json)) {
                return fromCacheJson(json);
            }
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(ARC_ORG, "id,number,name", new QFilter[0]);
        DynamicObjectCollection structs = QueryServiceHelper.query(ORG_STRUCT,
                "eafc_arcorg,eafc_arcorg_parent,eafc_fullnumber", new QFilter[0]);
        Map<Long, DynamicObject> structMap = new HashMap<>();
        for (DynamicObject struct : structs) {
            // If one organization has several structure rows, the last one read wins.
            structMap.put(struct.getLong("eafc_arcorg"), struct);
        }
        List<DynamicObject> orgList = new ArrayList<>(orgs);
        // Sorting by number, with blank treated as "", fixes the map order and so the order of
        // siblings in the tree.
        orgList.sort(Comparator.comparing(o -> StringUtil.isBlank(o.getString("number")) ? "" : o.getString("number")));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject org : orgList) {
            long id = org.getLong("id");
            DynamicObject struct = structMap.get(id);
            // An organization with no structure row is treated as top-level, under "0".
            long parentId = struct == null ? 0L : struct.getLong("eafc_arcorg_parent");
            TreeNode node = new TreeNode(String.valueOf(parentId), String.valueOf(id), org.getString("name"));
            String fullNumber = struct == null ? null : struct.getString("eafc_fullnumber");
            // The long number is the structure's full number when one is set, otherwise the
            // organization's own number.
            node.setLongNumber(StringUtil.isBlank(fullNumber) ? org.getString("number") : fullNumber);
            nodes.put(String.valueOf(id), node);
        }
        // Every query rewrites the cache, forced refreshes included.
        cache.put(STRUCT_CACHE_KEY, toCacheJson(nodes));
        return nodes;
    }

    /**
     * 重新查询档案组织结构并更新缓存
     */
    public static void updateOrgCache() {
        queryEafcOrgStruct(true);
    }

    /**
     * 构建档案组织树并展示到树控件
     */
    public static void initEafcOrg(IFormView view, String treeKey) {
        // Always forces a refresh, so the tree reflects the current tables.
        setTreeView(view, treeKey, queryEafcOrgStruct(true));
    }

    /**
     * 按上级关系把节点挂成树并展示：上级不在节点中的为顶级节点，值为null的键跳过
     */
    public static void setTreeView(IFormView view, String treeKey, Map<String, TreeNode> nodeMap) {
        TreeView treeView = view.getControl(treeKey);
        // Clears the tree first, so repeated calls do not duplicate nodes.
        treeView.deleteAllNodes();
        for (TreeNode top : linkTree(nodeMap)) {
            treeView.addNode(top);
        }
    }

    /**
     * 由节点的上级id挂成树（节点为副本），返回顶级节点
     */
    private static List<TreeNode> linkTree(Map<String, TreeNode> nodeMap) {
        // Copies are linked, so addChild never changes the caller's or the cached nodes. Null
        // values are skipped.
        Map<String, TreeNode> copies = new LinkedHashMap<>();
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode v = entry.getValue();
            if (v != null) {
                TreeNode copy = new TreeNode(v.getParentid(), v.getId(), v.getText());
                copy.setLongNumber(v.getLongNumber());
                copies.put(v.getId(), copy);
            }
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : copies.values()) {
            // A node whose parent is null, itself, or absent from the map becomes a top node. For
            // example, a parent of "0" with no "0" node in the map makes it top-level.
            TreeNode parent = node.getParentid() == null || node.getParentid().equals(node.getId())
                    ? null : copies.get(node.getParentid());
            if (parent == null) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return tops;
    }

    /**
     * 档案组织id本身，includeChild为true时再加上全部下级；"0"为顶级，其下级为全部档案组织
     */
    public static Set<Long> getStructChild(Object id, Boolean includeChild) {
        Set<Long> ids = new LinkedHashSet<>();
        // A null or blank id gives an empty set, and a non-numeric id throws
        // NumberFormatException.
        if (id == null || StringUtil.isBlank(id.toString())) {
            return ids;
        }
        String key = id.toString();
        ids.add(Long.parseLong(key));
        if (Boolean.TRUE.equals(includeChild)) {
            Map<String, List<String>> childMap = new HashMap<>();
            // Uses the cached structure, so the children can lag behind recent changes until the
            // cache is refreshed.
            for (TreeNode node : queryEafcOrgStruct(false).values()) {
                childMap.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node.getId());
            }
            // A depth-first walk with an explicit stack. An id is pushed only the first time it is
            // added, so a cycle cannot loop forever. For example, "0" collects 0 plus every
            // organization reachable from the top-level nodes.
            List<String> stack = new ArrayList<>(Collections.singletonList(key));
            while (!stack.isEmpty()) {
                String cur = stack.remove(stack.size() - 1);
                for (String child : childMap.getOrDefault(cur, Collections.emptyList())) {
                    if (ids.add(Long.parseLong(child))) {
                        stack.add(child);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 档案组织id -> 上级档案组织id（0 为顶级），取自结构
     */
    public static Map<Long, Long> getParentIdMap(List<Long> arcOrgIds) {
        // Organizations without a structure row are absent from the map, not mapped to 0.
        Map<Long, Long> parentMap = new HashMap<>();
        DynamicObjectCollection structs = QueryServiceHelper.query(ORG_STRUCT, "eafc_arcorg,eafc_arcorg_parent",
                new QFilter("eafc_arcorg", "in", arcOrgIds).toArray());
        for (DynamicObject struct : structs) {
            parentMap.put(struct.getLong("eafc_arcorg"), struct.getLong("eafc_arcorg_parent"));
        }
        return parentMap;
    }

    /**
     * 上级档案组织，顶级或没有结构时为null
     */
    public static DynamicObject getParentOrg(long arcOrgId) {
        Long parentId = getParentIdMap(Collections.singletonList(arcOrgId)).get(arcOrgId);
        // An absent parent and a parent of 0 both mean no parent.
        if (parentId == null || parentId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(parentId, ARC_ORG);
    }

    /**
     * 从顶级到自身的档案组织id路径，如 [100, 205, 318]
     */
    public static List<Long> queryFullId(long arcOrgId) {
        Map<Long, Long> parentMap = new HashMap<>();
        // Loads the whole structure table once and walks upward in memory.
        for (DynamicObject struct : QueryServiceHelper.query(ORG_STRUCT, "eafc_arcorg,eafc_arcorg_parent", new QFilter[0])) {
            parentMap.put(struct.getLong("eafc_arcorg"), struct.getLong("eafc_arcorg_parent"));
        }
        List<Long> path = new ArrayList<>();
        Long cur = arcOrgId;
        // Stops at 0, at an id with no row, or at an id already on the path, so a cycle ends the
        // walk. For example, 318→205→100→0 collects [318, 205, 100], reversed below. An
        // organization with no row still yields just itself.
        while (cur != null && cur != 0L && !path.contains(cur)) {
            path.add(cur);
            cur = parentMap.get(cur);
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * 按已保存的上级关系重算结构节点的全路径 id 与全编码
     */
    public static void setFullPath(DynamicObject struct) {
        // Reads the parent chain from saved rows, so a parent change not yet saved on this object
        // is not reflected. eafc_fullname is not set here.
        List<Long> fullIds = queryFullId(struct.getLong("eafc_arcorg"));
        struct.set("eafc_fullfid", fullIds.stream().map(String::valueOf).collect(Collectors.joining(SPLIT)));
        struct.set("eafc_fullnumber", String.join(SPLIT, convertFullIdToNumber(fullIds)));
    }

    /**
     * 档案组织id依次换成编码（取结构节点的编码：保存中的档案组织尚未入库，其结构节点已先保存）
     */
    public static List<String> convertFullIdToNumber(List<Long> fullIds) {
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject struct : QueryServiceHelper.query(ORG_STRUCT, "eafc_arcorg,number",
                new QFilter("eafc_arcorg", "in", fullIds).toArray())) {
            numbers.put(struct.getLong("eafc_arcorg"), struct.getString("number"));
        }
        // The order follows fullIds, and an id without a structure row maps to null.
        return fullIds.stream().map(numbers::get).collect(Collectors.toList());
    }

    /**
     * 下一个未用的全宗号（4位数字），并在缓存中预占，直到 removeCacheEafcOrgNum 释放
     *
     * @param exclude 另外不可使用的编号
     */
    public static synchronized String getEafcOrgNum(Set<String> exclude) {
        // The class lock serializes callers within this JVM, and exclude must not be null. Cached
        // reservations and both number fields of every organization count as used.
        Set<String> used = new HashSet<>(exclude);
        used.addAll(getReservedNums());
        for (DynamicObject org : QueryServiceHelper.query(ARC_ORG, "eafc_arcnumber,eafc_general_num", new QFilter[0])) {
            used.add(org.getString("eafc_arcnumber"));
            used.add(org.getString("eafc_general_num"));
        }
        int max = 0;
        for (String num : used) {
            // Only strings of 1 to 9 digits count, which keeps parseInt within int range. Blank
            // and non-numeric values are ignored.
            if (StringUtil.isNotBlank(num) && num.matches("\\d{1,9}")) {
                max = Math.max(max, Integer.parseInt(num));
            }
        }
        // For example, the used numbers "0003", "0012" and "A1" give max 12 and next "0013". Past
        // 9999 the result simply has more digits.
        String next = String.format("%04d", max + 1);
        // The reservation list is read again, the new number is added, and the whole list is
        // written back.
        Set<String> reserved = getReservedNums();
        reserved.add(next);
        AppCache.get(CACHE_REGION).put(NUM_CACHE_KEY, String.join(",", reserved));
        return next;
    }

    /**
     * 释放预占的编号
     */
    public static synchronized void removeCacheEafcOrgNum(String num) {
        Set<String> reserved = getReservedNums();
        // The cache is rewritten only when the number was actually reserved.
        if (reserved.remove(num)) {
            AppCache.get(CACHE_REGION).put(NUM_CACHE_KEY, String.join(",", reserved));
        }
    }

    private static Set<String> getReservedNums() {
        String value = AppCache.get(CACHE_REGION).get(NUM_CACHE_KEY, String.class);
        Set<String> reserved = new LinkedHashSet<>();
        if (StringUtil.isNotBlank(value)) {
            // A blank entry gives an empty set, and each call returns a new mutable set.
            Collections.addAll(reserved, value.split(","));
        }
        return reserved;
    }

    /**
     * 同步业务单元：没有档案组织的业务单元新建档案组织（沿用业务单元id，类型全宗），
     * 已有的更新名称与编码；新建的按业务单元上下级挂到结构中并写全路径。
     */
    public static void updateEafcOrg(IFormView view) {
        DynamicObjectCollection bosOrgs = QueryServiceHelper.query("bos_org", "id,number,name,parent", new QFilter[0]);
        Map<Long, DynamicObject> arcByOrg = new HashMap<>();
        Set<Long> arcIds = new HashSet<>();
        // Existing archive organizations are indexed by their linked business unit. arcIds holds
        // every existing id, so a new organization never takes an id already in use.
        for (DynamicObject arcOrg : BusinessDataServiceHelper.load(ARC_ORG, "id,number,name,eafc_orgfield", new QFilter[0])) {
            arcIds.add(arcOrg.getLong("id"));
            // A zero link id means no business unit is linked, so such organizations match no
            // unit.
            if (arcOrg.getLong("eafc_orgfield_id") != 0L) {
                arcByOrg.put(arcOrg.getLong("eafc_orgfield_id"), arcOrg);
            }
        }
        List<DynamicObject> saveList = new ArrayList<>();
        Set<Long> newIds = new HashSet<>();
        for (DynamicObject bosOrg : bosOrgs) {
            long orgId = bosOrg.getLong("id");
            DynamicObject arcOrg = arcByOrg.get(orgId);
            if (arcOrg == null) {
                arcOrg = BusinessDataServiceHelper.newDynamicObject(ARC_ORG);
                // The business unit's id is reused only when no archive organization already has
                // it. Otherwise the id is left for the save to assign.
                if (!arcIds.contains(orgId)) {
                    arcOrg.set("id", orgId);
                }
                arcOrg.set("eafc_orgfield", orgId);
                arcOrg.set("creator", RequestContext.get().getCurrUserId());
                arcOrg.set("createtime", new Date());
                arcOrg.set("enable", EafcArcOrgConstant.Enable.VAR_1.getValue());
                arcOrg.set("status", EafcArcOrgConstant.Status.VAR_C.getValue());
                arcOrg.set("eafc_type", EafcArcOrgConstant.Type.VAR_2.getValue());
                arcOrg.set("eafc_arcnumber", bosOrg.getString("number"));
                newIds.add(orgId);
            } else if (StringUtil.equals(arcOrg.getString("name"), bosOrg.getString("name"))
                    && StringUtil.equals(arcOrg.getString("number"), bosOrg.getString("number"))) {
                // An existing organization whose name and number already match is left out of the
                // save.
                continue;
            }
            arcOrg.set("name", bosOrg.getString("name"));
            arcOrg.set("number", bosOrg.getString("number"));
            saveList.add(arcOrg);
        }
        // When nothing changed, the method returns without touching the structure or the cache.
        if (saveList.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("EAFC_IS_SYNC_ORG", Boolean.TRUE.toString());
        // Saves through the platform save operation, passing the sync flag as an operation
        // variable.
        OperationServiceHelper.executeOperate("save", ARC_ORG, saveList.toArray(new DynamicObject[0]), option);

        // 新建的档案组织按业务单元的上下级挂到结构中
        Map<Long, Long> arcIdByOrg = new HashMap<>();
        // Queried again after the save, so the ids assigned to new organizations are known.
        for (DynamicObject arcOrg : QueryServiceHelper.query(ARC_ORG, "id,eafc_orgfield", new QFilter[0])) {
            arcIdByOrg.put(arcOrg.getLong("eafc_orgfield"), arcOrg.getLong("id"));
        }
        Map<Long, Long> bosParent = new HashMap<>();
        Map<Long, String> bosName = new HashMap<>();
        Map<Long, String> bosNumber = new HashMap<>();
        for (DynamicObject bosOrg : bosOrgs) {
            bosParent.put(bosOrg.getLong("id"), bosOrg.getLong("parent"));
            bosName.put(bosOrg.getLong("id"), bosOrg.getString("name"));
            bosNumber.put(bosOrg.getLong("id"), bosOrg.getString("number"));
        }
        // Archive organizations that already have a structure row; they get no new node.
        Set<Long> hasStruct = getParentIdMap(new ArrayList<>(arcIdByOrg.values())).keySet();
        List<DynamicObject> structs = new ArrayList<>();
        for (Long orgId : newIds) {
            Long id = arcIdByOrg.get(orgId);
            // Skips units whose archive organization is not found after the save, or that already
            // have a structure row.
            if (id == null || hasStruct.contains(id)) {
                continue;
            }
            // The parent is the archive organization linked to the unit's parent unit. When there
            // is none, the node goes under 0.
            Long parent = arcIdByOrg.get(bosParent.get(orgId));
            DynamicObject struct = BusinessDataServiceHelper.newDynamicObject(ORG_STRUCT);
            struct.set("name", bosName.get(orgId));
            struct.set("number", bosNumber.get(orgId));
            struct.set("eafc_arcorg", id);
            struct.set("eafc_arcorg_parent", parent == null ? 0L : parent);
            structs.add(struct);
        }
        // All new nodes are saved before any path is computed, because the path methods read saved
        // rows and a new node's parent may itself be new.
        SaveServiceHelper.save(structs.toArray(new DynamicObject[0]));
        // 全路径在全部节点保存后计算
        for (DynamicObject struct : structs) {
            setFullPath(struct);
        }
        // A second write stores the computed paths, and then the cache is rebuilt.
        SaveServiceHelper.update(structs.toArray(new DynamicObject[0]));
        updateOrgCache();
    }

    private static String toCacheJson(Map<String, TreeNode> nodes) {
        // Each node is stored as [parentId, id, text, longNumber]. Child links are not stored, so
        // setTreeView links them again.
        JSONArray array = new JSONArray();
        for (TreeNode node : nodes.values()) {
            JSONArray item = new JSONArray();
            item.add(node.getParentid());
            item.add(node.getId());
            item.add(node.getText());
            item.add(node.getLongNumber());
            array.add(item);
        }
        return array.toJSONString();
    }

    private static Map<String, TreeNode> fromCacheJson(String json) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        // Rebuilds the nodes in the stored order, keyed by id, matching the order in which
        // toCacheJson wrote them.
        for (Object o : JSON.parseArray(json)) {
            JSONArray item = (JSONArray) o;
            TreeNode node = new TreeNode(item.getString(0), item.getString(1), item.getString(2));
            node.setLongNumber(item.getString(3));
            nodes.put(node.getId(), node);
        }
        return nodes;
    }
}
