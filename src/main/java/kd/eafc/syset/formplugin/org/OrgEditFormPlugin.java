/*
 * Edits an archive-system org structure with two trees: the left tree shows the full org structure
 * from OrgUtils.getOrgStruct(), and the right tree shows the archive structure. Checking nodes
 * stores each tree's checked ids in the page cache as a comma-joined string. Add copies the left
 * checked nodes into the right structure, and remove deletes the right checked nodes unless a bill
 * refers to them. Both edits write the right structure back to the page cache as JSON, and Save
 * returns its keys to the parent view. Pressing Enter in a search box steps through the nodes that
 * match, one per press, keeping its position in the page cache.
 */
package kd.eafc.syset.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.EafcOrgUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织编辑表单插件
 */
public class OrgEditFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(OrgEditFormPlugin.class);

    /**
     * Page-cache key for the edited right structure, a JSON map from id to TreeNode. When it is
     * absent, getEafcOrgOfCache falls back to the saved structure.
     */
    private static final String EAFC_ORG_STRUCT_CACHE = "eafc_org_struct_cache";
    /**
     * Page-cache keys holding each tree's checked ids as a comma-joined string, read back by
     * getCacheNodeIds.
     */
    private static final String ORG_LEFT_NODE_IDS = "org_left_node_ids";
    private static final String ORG_RIGHT_NODE_IDS = "org_right_node_ids";
    private static final String LEFT_TREE_KEY = "org_tree";
    private static final String RIGHT_TREE_KEY = "eafc_tree";
    private static final String EAFC_LEFT_SERCH_KEY = "eafc_left_serch";
    private static final String EAFC_RIGHT_SERCH_KEY = "eafc_right_serch";
    /**
     * Model field keys whose boolean value, when true, makes a check or uncheck in the matching
     * tree also cover the node's structure children.
     */
    private static final String EAFC_UNCHILD_LEFT_KEY = "eafc_unchild_left";
    private static final String EAFC_UNCHILD_RIGHT_KEY = "eafc_unchild_right";
    private static final String EAFC_CANCEL_LEFT_KEY = "eafc_cancel_left";
    private static final String EAFC_CANCEL_RIGHT_KEY = "eafc_cancel_right";
    private static final String BTN_ADD_KEY = "btn_add";
    private static final String BTN_REMOVE_KEY = "btn_remove";
    private static final String EAFC_TOOLBARAP_KEY = "eafc_toolbarap";
    private static final String EAFC_REFRESH_KEY = "eafc_refresh";
    private static final String BAR_SAVE_KEY = "bar_save";
    /**
     * Search state. All four keys are written together on a match and removed together when the
     * matches are used up.
     */
    private static final String SEARCH_TEXT_CACHE = "search_text";
    private static final String SEARCH_INDEX_CACHE = "search_index";
    private static final String SEARCH_IDS_CACHE = "search_ids";
    private static final String SEARCH_KEY_CACHE = "search_key";

    /***        监听注册        ***/

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items are not click events; they reach itemClick through the separate item-click
        // registration on the next line.
        this.addClickListeners(BTN_ADD_KEY, BTN_REMOVE_KEY, EAFC_CANCEL_LEFT_KEY, EAFC_CANCEL_RIGHT_KEY);
        this.addItemClickListeners(EAFC_TOOLBARAP_KEY);

        TreeView treeLeft = this.getControl(LEFT_TREE_KEY);
        // Each control is null-checked, so a layout without one tree or search box still registers
        // the other listeners.
        if (treeLeft != null) {
            treeLeft.addTreeNodeCheckListener(this);
        }
        TreeView treeRight = this.getControl(RIGHT_TREE_KEY);
        if (treeRight != null) {
            treeRight.addTreeNodeCheckListener(this);
        }

        Search eafcLeftSerch = getView().getControl(EAFC_LEFT_SERCH_KEY);
        if (eafcLeftSerch != null) {
            eafcLeftSerch.addEnterListener(this);
        }
        Search eafcRightSerch = getView().getControl(EAFC_RIGHT_SERCH_KEY);
        if (eafcRightSerch != null) {
            eafcRightSerch.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both trees are built only when new data is created.
        initLeftTreeOld();
        initRightTree();
    }

    /***        按钮        ***/

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADD_KEY:
                addOrgToEafcOld();
                break;
            case BTN_REMOVE_KEY:
                removeEafcOrg();
                break;
            case EAFC_CANCEL_LEFT_KEY:
                TreeView leftTree = this.getControl(LEFT_TREE_KEY);
                // Uses every key of the full org structure, so any checked node in this tree is
                // cleared, and so are the ids cached for it under ORG_LEFT_NODE_IDS.
                leftTree.uncheckNodes(Lists.newArrayList(OrgUtils.getOrgStruct().keySet()));
                this.getPageCache().remove(ORG_LEFT_NODE_IDS);
                break;
            case EAFC_CANCEL_RIGHT_KEY:
                TreeView rightTree = this.getControl(RIGHT_TREE_KEY);
                // Uses every key of the right-side structure.
                rightTree.uncheckNodes(Lists.newArrayList(getEafcOrgOfCache().keySet()));
                // Only the cached selection is cleared. The structure stored under
                // EAFC_ORG_STRUCT_CACHE is left as edited.
                this.getPageCache().remove(ORG_RIGHT_NODE_IDS);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case EAFC_REFRESH_KEY:
                // 放弃未保存的调整，按已保存的数据重建两棵树
                this.getPageCache().remove(EAFC_ORG_STRUCT_CACHE);
                this.getPageCache().remove(ORG_LEFT_NODE_IDS);
                this.getPageCache().remove(ORG_RIGHT_NODE_IDS);
                initLeftTreeOld();
                initRightTree();
                break;
            case BAR_SAVE_KEY:
                Map<String, TreeNode> eafcCache = getEafcOrgOfCache();
                // For keys "101" and "205" the parent receives "101,205", in the map's key order.
                // If no add or remove has run, getEafcOrgOfCache loads the saved structure, so the
                // saved ids are returned unchanged.
                String join = StringUtils.join(eafcCache.keySet(), ",");
                this.getView().returnDataToParent(join);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /***        搜索框回车监听        ***/

    @Override
    public void search(SearchEnterEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String text = evt.getText();
        // A blank entry returns before any search state is read or changed.
        if (StringUtils.isBlank(text)) {
            return;
        }

        if (StringUtils.equals(key, EAFC_LEFT_SERCH_KEY)) {
            searchTree(text, LEFT_TREE_KEY);
        } else if (StringUtils.equals(key, EAFC_RIGHT_SERCH_KEY)) {
            searchTree(text, RIGHT_TREE_KEY);
        }
    }

    /***        树视图监听        ***/

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        String treeName = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(treeName, LEFT_TREE_KEY)) {
            // Each tree is paired with its own include-children field and its own checked-id cache
            // key.
            cacheCheckedNode(evt.getNodeId(), evt.getChecked(), LEFT_TREE_KEY, EAFC_UNCHILD_LEFT_KEY, ORG_LEFT_NODE_IDS);
        } else if (StringUtils.equals(treeName, RIGHT_TREE_KEY)) {
            cacheCheckedNode(evt.getNodeId(), evt.getChecked(), RIGHT_TREE_KEY, EAFC_UNCHILD_RIGHT_KEY, ORG_RIGHT_NODE_IDS);
        }
    }

    /***        初始化左边树        ***/

    private void initLeftTreeOld() {
        Map<String, TreeNode> treeMap = OrgUtils.getOrgStruct();
        OrgUtils.setTreeViewOld(this.getView(), LEFT_TREE_KEY, treeMap);
    }

    /***        初始化右边树        ***/

    private void initRightTree() {
        EafcOrgUtil.initEafcOrg(this.getView(), RIGHT_TREE_KEY);
    }

    /***        选中        ***/

    private void cacheCheckedNode(Object id, boolean checked, String treeKey, String unChildKey, String cacheKey) {
        // The field value is unboxed here, so it must hold a Boolean.
        boolean includeChild = (boolean) this.getModel().getValue(unChildKey);
        Set<Long> orgNodeIds = getCacheNodeIds(cacheKey);
        // By default only the clicked id is affected, so the id must parse as a long.
        Set<Long> structChild = Sets.newHashSet(Long.parseLong(id.toString()));
        if (includeChild) {
            // The child set comes from the helper for the tree that was clicked, so the right tree
            // uses its own structure.
            structChild = RIGHT_TREE_KEY.equals(treeKey) ? EafcOrgUtil.getStructChild(id, true) : OrgUtils.getStructChild(id, true);
        }
        Map<String, TreeNode> allOrg = getOrgMap(treeKey);
        List<TreeNode> childNodeList = structChild.stream().map(v -> allOrg.get(v.toString())).collect(Collectors.toList());
        TreeView tree = this.getControl(treeKey);
        if (checked) {
            orgNodeIds.addAll(structChild);
            // The nodes are checked without cascading, because structChild already lists every
            // node that should be checked.
            tree.checkNodesWithoutChild(childNodeList);
        } else {
            TreeNode treeNode = allOrg.get(id.toString());
            // On uncheck with children included, the loop also collects every ancestor until a
            // parent id is missing from the map. For example, unchecking C under B under A gives
            // {C and its children, B, A}, so no ancestor stays checked over an unchecked child.
            while (treeNode != null && includeChild) {
                structChild.add(Long.parseLong(treeNode.getId()));
                treeNode = allOrg.get(treeNode.getParentid());
            }
            orgNodeIds.removeAll(structChild);
            tree.unCheckNodesWithoutChild(structChild.stream().map(Object::toString).collect(Collectors.toList()));
        }
        log.info("选中，treeKey：{}，ids：{}", treeKey, orgNodeIds);
        // The whole set is written back on each event. An empty set becomes an empty string, which
        // getCacheNodeIds reads as no selection.
        this.getPageCache().put(cacheKey, StringUtils.join(orgNodeIds, ","));
    }

    private Set<Long> getCacheNodeIds(String cacheKey) {
        String orgNode = this.getPageCache().get(cacheKey);
        Set<Long> orgNodeIds;
        if (StringUtils.isNotBlank(orgNode)) {
            // For example, "3,5" becomes {3, 5}. A set is used, so repeated ids collapse to one.
            orgNodeIds = Arrays.stream(StringUtils.split(orgNode, ",")).map(Long::parseLong).collect(Collectors.toSet());
        } else {
            orgNodeIds = Sets.newHashSet();
        }
        return orgNodeIds;
    }

    /***        添加至归档体系        ***/

    private void addOrgToEafcOld() {
        Set<Long> orgNodeIds = getCacheNodeIds(ORG_LEFT_NODE_IDS);
        if (orgNodeIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织", "OrgEditFormPlugin_0", "eafc-syset"));
        }
        Map<String, TreeNode> allOrg = OrgUtils.getOrgStruct();
        // Each cached left id is looked up in a freshly loaded full structure.
        List<TreeNode> childNodeList = orgNodeIds.stream().map(v -> allOrg.get(v.toString())).collect(Collectors.toList());
        Map<String, TreeNode> eafcOrgStruct = getEafcOrgOfCache();
        childNodeList.forEach(v -> {
            // Entries are put by id, so a node already in the right structure is replaced rather
            // than duplicated.
            TreeNode node = eafcOrgStruct.put(v.getId(), v);
        });

        // 补齐无关联节点
        childNodeList.forEach(v -> {
            if (eafcOrgStruct.get(v.getParentid()) == null) {
                eafcOrgStruct.put(v.getParentid(), allOrg.get(v.getParentid()));
            }
        });

        log.info("添加，treeKey：{}，ids：{}", RIGHT_TREE_KEY, eafcOrgStruct);
        // The cache write comes before the redraw, so later reads through getEafcOrgOfCache see
        // the added nodes.
        this.getPageCache().put(EAFC_ORG_STRUCT_CACHE, JSONObject.toJSONString(eafcOrgStruct));
        OrgUtils.setTreeViewOld(this.getView(), RIGHT_TREE_KEY, eafcOrgStruct);
        this.getView().updateView();
    }

    /**
     * Reads the edited right structure, or the saved one when nothing has been cached. Callers
     * that change the returned map must write it back under EAFC_ORG_STRUCT_CACHE, as add and
     * remove do.
     */
    private Map<String, TreeNode> getEafcOrgOfCache() {
        String eafcOrg = this.getPageCache().get(EAFC_ORG_STRUCT_CACHE);
        Map<String, TreeNode> eafcOrgStruct;
        if (StringUtils.isBlank(eafcOrg)) {
            eafcOrgStruct = OrgUtils.queryEafcOrgStructOld(false);
        } else {
            eafcOrgStruct = OrgUtils.jsonToTreeNodeMap(eafcOrg);
        }
        return eafcOrgStruct;
    }

    private Map<String, TreeNode> getEafcOrgOfCacheOld() {
        String eafcOrg = this.getPageCache().get(EAFC_ORG_STRUCT_CACHE);
        Map<String, TreeNode> eafcOrgStruct;
        if (StringUtils.isBlank(eafcOrg)) {
            eafcOrgStruct = OrgUtils.queryEafcOrgStructOld(false);
        } else {
            eafcOrgStruct = OrgUtils.jsonToTreeNodeMap(eafcOrg);
        }
        return eafcOrgStruct;
    }

    /***        归档体系移除        ***/

    private void removeEafcOrg() {
        Set<Long> orgNodeIds = getCacheNodeIds(ORG_RIGHT_NODE_IDS);
        if (orgNodeIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择归档组织", "OrgEditFormPlugin_1", "eafc-syset"));
            return;
        }
        // 检查组织是否已被单据引用
        QFilter useQf = new QFilter("org_id", "in", orgNodeIds);
        // One referencing bill is enough to block the whole removal. The message names that bill's
        // org and business.
        DynamicObject useBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "org.name,eafc_business.eafc_businessname", new QFilter[]{useQf});
        if (useBill != null) {
            String orgName = useBill.getLocaleString("org.name").getLocaleValue();
            String buName = useBill.getString("eafc_business.eafc_businessname");
            String fmt = ResManager.loadKDString("%s：存在引用不能被移除，\"%s\"的字段\"业务组织\"引用了此归档体系", "OrgEditFormPlugin_2", "eafc-syset");
            this.getView().showTipNotification(String.format(fmt, orgName, buName));
            return;
        }
        // 从归档体系中移除勾选的节点
        Map<String, TreeNode> eafcOrgStruct = getEafcOrgOfCache();
        // Only the checked ids are removed. The checked-id cache is cleared next because those
        // nodes no longer exist in the right tree.
        orgNodeIds.forEach(v -> eafcOrgStruct.remove(v.toString()));
        this.getPageCache().put(EAFC_ORG_STRUCT_CACHE, JSONObject.toJSONString(eafcOrgStruct));
        this.getPageCache().remove(ORG_RIGHT_NODE_IDS);
        OrgUtils.setTreeViewOld(this.getView(), RIGHT_TREE_KEY, eafcOrgStruct);
    }

    /***        搜索        ***/

    private void searchTree(String text, String treeKey) {
        int searchIndex = 0;
        String[] ids = null;
        String cacheText = this.getPageCache().get(SEARCH_TEXT_CACHE);
        String searchKey = this.getPageCache().get(SEARCH_KEY_CACHE);
        // A new search starts whenever the text or the tree differs from the cached ones.
        // Otherwise the search continues from the cached index and match list.
        if (StringUtils.equals(cacheText, text) && StringUtils.equals(searchKey, treeKey)) {
            // This parse relies on the index key being present whenever the text and key match,
            // which holds because all four keys are written and removed together.
            searchIndex = Integer.parseInt(this.getPageCache().get(SEARCH_INDEX_CACHE));
            ids = StringUtils.split(this.getPageCache().get(SEARCH_IDS_CACHE), ",");
        }
        Map<String, TreeNode> allOrg = getOrgMap(treeKey);
        if (ids == null) {
            List<String> idList = Lists.newArrayList();
            for (Map.Entry<String, TreeNode> entry : allOrg.entrySet()) {
                // A node matches when its text or its long number contains the entry,
                // case-sensitively, and matches are kept in the map's iteration order.
                if (StringUtils.contains(entry.getValue().getText(), text) || StringUtils.contains(entry.getValue().getLongNumber(), text)) {
                    idList.add(entry.getKey());
                }
            }
            ids = idList.toArray(new String[0]);
            // Starting at -1 makes the first increment below land on match 0.
            searchIndex = -1;
        }
        TreeView tree = this.getControl(treeKey);
        // Every node is unchecked first, so that only the current match shows as checked. The
        // checked-id caches are not changed by this.
        tree.uncheckNodes(Lists.newArrayList(allOrg.keySet()));
        if (ids.length > 0) {
            // With three matches, presses one to three check matches 0, 1 and 2. The fourth press
            // reaches index 3, which equals the length, so it reports completion and clears the
            // state, and the fifth press starts over. When there are no matches, nothing is
            // checked and no state is saved.
            searchIndex++;
            if (searchIndex < ids.length) {
                String currentId = ids[searchIndex];
                TreeNode currentCheckedNode = allOrg.get(currentId);
                tree.checkNodeWithoutChild(currentCheckedNode);
                this.getPageCache().put(SEARCH_TEXT_CACHE, text);
                this.getPageCache().put(SEARCH_KEY_CACHE, treeKey);
                this.getPageCache().put(SEARCH_INDEX_CACHE, searchIndex + "");
                this.getPageCache().put(SEARCH_IDS_CACHE, StringUtils.join(ids, ","));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已完成搜索。", "OrgEditFormPlugin_3", "eafc-syset"));
                this.getPageCache().remove(SEARCH_INDEX_CACHE);
                this.getPageCache().remove(SEARCH_IDS_CACHE);
                this.getPageCache().remove(SEARCH_TEXT_CACHE);
                this.getPageCache().remove(SEARCH_KEY_CACHE);
            }
        }
        log.info("搜索，treeKey：{}，关键字：{}，下标：{}，ids：{}", treeKey, text, searchIndex, ids);
    }

    /**
     * Gives the id-to-node map behind the given tree. An unknown key returns an empty map.
     */
    private Map<String, TreeNode> getOrgMap(String treeKey) {
        if (StringUtils.equals(treeKey, LEFT_TREE_KEY)) {
            return OrgUtils.getOrgStruct();
        } else if (StringUtils.equals(treeKey, RIGHT_TREE_KEY)) {
            return getEafcOrgOfCache();
        }
        return Maps.newHashMap();
    }
}
