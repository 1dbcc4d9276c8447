/*
 * Builds and drives a tree-navigated list of custom archive numbering rules. refreshNode lays out
 * a fixed tree: a "show all" root, an "encoding rules" group and a "title rules" group, whose
 * leaves are eafc_custom_numtree records matched against two hard-coded number lists. Clicking a
 * node stores its id both in a field, which nodeClickFilter turns into the list filter, and in the
 * page cache, which the serial-sync button and the eafc_new operation read back. Both actions
 * refuse the root and the group nodes and act only on a leaf rule; eafc_new opens
 * eafc_custom_arcnumber in a new tab, and closing that form refreshes this list.
 */
package kd.eafc.syset.formplugin.arcnumber;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * Tree ids are either one of the three fixed ROOT_* strings or a numeric eafc_custom_numtree id,
 * and every id check below relies on that split.
 */
public class CustomArcNumberListPlugin extends AbstractTreeListPlugin {


	/**
	 * Copy of the clicked node id for nodeClickFilter; treeNodeClick sets it together with the
	 * page-cache entry.
	 */
	private String currNodeId;
	
	/**
	 * ROOT_NUM_ID and ROOT_NAME_ID are the group nodes; the last two constants are a page-cache
	 * key and a close-callback action id.
	 */
	private static final String ROOT_ID = "root_id_0";
	private static final String ROOT_NUM_ID = "root_num_id_0";
	private static final String ROOT_NAME_ID = "root_name_id_0";
	private static final String FOCUS_CURR_NODE_ID_CACHE = "FOCUS_CURR_NODE_ID_CACHE";
	private static final String NUMTREE_FORM_CLOSE_BACK = "NUMTREE_FORM_CLOSE_BACK";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		getView().setVisible(false, "flexpanel_treebtn");
		
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 流水号同步按钮
		if ("fpy_sync_serial".equals(itemKey)) {
			TreeNode root = getTreeModel().getRoot();
			String rootId = root.getId();
			String currNodeId = getView().getPageCache().get(FOCUS_CURR_NODE_ID_CACHE);
			// The sync needs a concrete rule; no selection, the root or a group is rejected before
			// the id is parsed.
			if (currNodeId == null || StringUtil.equals(rootId, currNodeId)
					|| ROOT_NUM_ID.equals(currNodeId) || ROOT_NAME_ID.equals(currNodeId)) {
				getView().showTipNotification(ResManager.loadKDString("先选择自定义编号的对应节点", "CustomArcNumberListPlugin_0", "eafc-syset", new Object[] {}));
				return;
			}
			// 查询出对应的numtree节点
			DynamicObject customNumTree = QueryServiceHelper.queryOne("eafc_custom_numtree", "number",
					new QFilter("id", "=", Long.parseLong(currNodeId)).toArray());
			String numTreeNum = customNumTree.getString("number");
			
			// 执行单个自定义规则的流水号修复
			ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
			// Repairs the serial of this one rule only, passed as a single-element array.
			metaGen.requireSerial(new String[] {numTreeNum});
			
			getView().showSuccessNotification(ResManager.loadKDString("修复流水号完成!", "CustomArcNumberListPlugin_1",
					"eafc-syset", new Object[]{}));
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	
	/**
	 * Numbers of the rules shown under "encoding rules"; the list order sets the order of the
	 * leaves in the tree.
	 */
	private List<String> getNumTreeNumberList(){
		return Arrays.asList("SYS_001", "SYS_002", "SYS_005", "SYS_007", "SYS_003");
	}
	
	/**
	 * Numbers of the rules shown under "title rules", kept apart from the list above so each group
	 * filters on its own set.
	 */
	private List<String> getNumTreeNameList(){
		return Arrays.asList("SYS_008", "SYS_004", "SYS_006", "SYS_010");
	}
	
	public void refreshNode(RefreshNodeEvent e) {
		// Loads every rule record once, with no filter; the loops below pick from it in memory by
		// number.
		DynamicObjectCollection queryObjs = QueryServiceHelper.query("eafc_custom_numtree", "id,name,number",
				new QFilter[] {});
		String firstId = ROOT_ID;
		// 添加顶节点
		TreeNode rootNode = new TreeNode(null, ROOT_ID, ResManager.loadKDString("展示全部", "CustomArcNumberListPlugin_2", "eafc-syset", new Object[]{}));
		// 添加二级节点
		TreeNode treeNumNode = new TreeNode(rootNode.getId(), ROOT_NUM_ID, ResManager.loadKDString("编码规则", "CustomArcNumberListPlugin_3", "eafc-syset", new Object[]{}));
		TreeNode treeNameNode = new TreeNode(rootNode.getId(), ROOT_NAME_ID, ResManager.loadKDString("题名规则", "CustomArcNumberListPlugin_4", "eafc-syset", new Object[]{}));
		rootNode.addChild(treeNumNode);
		rootNode.addChild(treeNameNode);
		// For each listed number, the first record with that number becomes a leaf, and a number
		// with no record adds nothing.
		getNumTreeNumberList().forEach(item->{
			queryObjs.stream().filter(que->item.equals(que.getString("number"))).findFirst().ifPresent(que->{
				String name = que.getString("name");
				String id = que.getString("id");
				treeNumNode.addChild(new TreeNode(rootNode.getId(), id, name));
			});
		});
		getNumTreeNameList().forEach(item->{
			queryObjs.stream().filter(que->item.equals(que.getString("number"))).findFirst().ifPresent(que->{
				String name = que.getString("name");
				String id = que.getString("id");
				treeNameNode.addChild(new TreeNode(rootNode.getId(), id, name));
			});
		});
		firstId = treeNumNode.getChildren().get(0).getId();
		
		List<TreeNode> nodes = rootNode.getChildren();
		TreeNode currNode = null;
		// Looks for the requested id among the two groups and then up to 5 levels beneath each; a
		// blank id or one not found leaves currNode null.
		String nodeId = (String) e.getNodeId();
		if (StringUtils.isNotBlank(nodeId)) {
			for (TreeNode node : nodes) {
				if (StringUtils.equals(node.getId(), nodeId)) {
					currNode = node;
					break;
				} else {
					TreeNode childNode = node.getTreeNode(nodeId, 5);
					if (childNode != null) {
						currNode = childNode;
						break;
					}
				}
			}
		}
		// With no matching node, as on the first load, the two groups are returned as the root's
		// children.
		if (currNode == null) {
			e.setChildNodes(nodes);
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		currNodeId = String.valueOf(e.getNodeId());
		// Put before super.treeNodeClick so the new id is already set if the list filter is
		// rebuilt during that call.
		this.getView().getPageCache().put(FOCUS_CURR_NODE_ID_CACHE, currNodeId);
		super.treeNodeClick(e);
	}

	@Override
	protected QFilter nodeClickFilter() {
		super.nodeClickFilter();
		QFilter filter = null;
		TreeNode root = getTreeModel().getRoot();
		String rootId = root.getId();
		// Root gives number in all nine listed numbers; "encoding rules" gives number in [SYS_001,
		// SYS_002, SYS_005, SYS_007, SYS_003]; "title rules" gives the four title numbers; any
		// other id is a leaf and is compared as a long with the record reference.
		if (StringUtils.isNotBlank(currNodeId)) {
			if (StringUtils.equals(rootId, currNodeId)) {
				filter = new QFilter(
						"eafc_custom_numtree.number",
						"in",
						Stream.concat(getNumTreeNumberList().stream(), getNumTreeNameList().stream())
						.collect(Collectors.toList())
						);
			} else if (StringUtils.equals(ROOT_NAME_ID, currNodeId)) {
				filter = new QFilter("eafc_custom_numtree.number", "in", getNumTreeNameList());
			} else if (StringUtils.equals(ROOT_NUM_ID, currNodeId)) {
				filter = new QFilter("eafc_custom_numtree.number", "in", getNumTreeNumberList());
			} else {
				filter = new QFilter("eafc_custom_numtree",  "=", Long.parseLong(currNodeId));
			}
		} else {
			// With no node clicked yet, the filter is on id 0 instead of null.
			filter = new QFilter("id", "=", 0L);
		}
		return filter;
	}
	
	// 所有操作前校验，必须是点选子节点、否则不让进入下一步；
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String optKey = source.getOperateKey();
		// 如果是新增，先要校验焦点节点
		if ("eafc_new".equals(optKey)) {
			String currNodeId = getView().getPageCache().get(FOCUS_CURR_NODE_ID_CACHE);
			// 01 判断有没有点选？没有点选就不让操作
			TreeNode root = getTreeModel().getRoot();
			// A missing selection, the root or either group cancels the add, because a new number
			// needs one concrete rule.
			if (!StringUtils.isNotBlank(currNodeId) || currNodeId.equals(root.getId())
					|| currNodeId.equals(ROOT_NAME_ID)
					|| currNodeId.equals(ROOT_NUM_ID)) {
				getView().showTipNotification(ResManager.loadKDString("请选中左侧的规则再新增", "CustomArcNumberListPlugin_6", "eafc-syset", new Object[]{}));
				args.setCancel(true);
			} else if (StringUtils.equals(currNodeId, ROOT_ID)) {
				getView().showTipNotification(ResManager.loadKDString("请选中指定的规则再新增", "CustomArcNumberListPlugin_5", "eafc-syset", new Object[]{}));
				args.setCancel(true);
			} else {
				// 需要手动弹窗来加载;
				BillShowParameter bsp = new BillShowParameter();
				// Passes the selected rule's record id to the new form under CUS_TYPE.
				bsp.setCustomParam("CUS_TYPE", currNodeId);
				bsp.setFormId("eafc_custom_arcnumber");
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setStatus(OperationStatus.ADDNEW);
				// Tags the close with NUMTREE_FORM_CLOSE_BACK so closedCallBack can tell this
				// form's close from others.
				bsp.setCloseCallBack(new CloseCallBack(this, NUMTREE_FORM_CLOSE_BACK));
				getView().showForm(bsp);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (NUMTREE_FORM_CLOSE_BACK.equals(actionId)) {
			// Reloads the list so a record saved in the closed form shows up.
			PageUtils.refreshList((IListView) getView());
		}
	}

	
}
