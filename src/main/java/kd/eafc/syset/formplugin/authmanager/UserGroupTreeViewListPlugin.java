/*
 * Prepares the user group tree list. Before it opens, it passes the DIM_EAFC_ARCHIVE dimension,
 * the form numbers for assigning roles, permissions and business roles, the application list and a
 * localized tab label. When the list builds its filter, setFilter drops the first custom filter
 * that restricts by id with = or in, so that filter no longer narrows the list to specific ids.
 */
package kd.eafc.syset.formplugin.authmanager;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 用户组树列表执行插件
 */
public class UserGroupTreeViewListPlugin extends AbstractListPlugin {

	/**
	 * 分配角色
	 */
	private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";

	/**
	 * 分配权限
	 */
	private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
	
	/**
	 * 分配业务角色
	 */
	private static final String FSP_FORMNAME_ASSIGNBIZROLE = "formShowParam_formName_assignBizRole";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 指定控制维度
		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EAFC_ARCHIVE");

		// 自定义标识
		e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNROLE, "eafc_user_assignrole");
		e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNPERM, "eafc_user_assignperm");
		e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNBIZROLE, "perm_user_assignbizrole");
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum",
                "ecollect,estore,efr,efm,earuse,esyset,ebase");

		// 列表标签名称
		e.getFormShowParameter().setCustomParam("FormShowParam_CtrlType_Name",
				ResManager.loadKDString("归档组织", "UserGroupTreeViewListPlugin_0", "eafc-syset", new Object[0]));
	}
	
	/**
	 * Scans in order and stops at the first id filter, so at most one is removed: with [name like
	 * x, id in (1,2), id = 3] only index 1 goes and id = 3 stays. isRemove keeps the default
	 * removeIndex 0 from being removed when no id filter exists. Removing after the loop keeps the
	 * index valid while iterating.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> customQfilters = e.getCustomQFilters();
        boolean isRemove = false;
		final int n = customQfilters.size();
		int removeIndex =0;
		for (int i = 0; i < n; i++) {
			QFilter customQf = customQfilters.get(i);
			String property = customQf.getProperty();
			String cp = customQf.getCP();
			if ("id".equals(property) && "=".equals(cp)) {
                removeIndex =i;
				isRemove = true;
				break ;
			}else if ("id".equals(property) && "in".equals(cp)) {
                removeIndex =i;
                isRemove = true;
                break ;
            }
		}
		if (isRemove) {
			// 移除按id过滤的条件
			customQfilters.remove(removeIndex);
		}
	}

}
