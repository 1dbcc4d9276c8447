/*
 * Configures the generic role list before it opens, with the same special-user mode,
 * DIM_EAFC_ARCHIVE dimension and application list as the business role list. It also names the two
 * role-assignment forms opened from the list. It supplies localized captions for the three
 * assignment actions: dimension to user, user to dimension and dimension to user group.
 */
package kd.eafc.syset.formplugin.authmanager;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 角色列表执行插件
 */
public class RoleViewListPlugin extends AbstractListPlugin {
	
	/**
	 * 角色分配单据标识（左边开单据）
	 */
	private static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";

	/**
	 * 角色分配单据标识(右边开单据）
	 */
	private static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";

	/**
	 * 启动对象标识表达式 从多维度到个人
	 */
	private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";

	/**
	 * 启动对象标识表达式 从个人到多维度
	 */
	private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

	/**
	 * 启动对象标识表达式 从多维度到用户组
	 */
	public static final String FSP_ITEMNAME_DIM2USRGRP = "FormShowParam_itemName_dim2usrgrp";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 通用列表模式参数设置
		e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", "true");
		// 指定控制维度
		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EAFC_ARCHIVE");

		// 自定义标识
		e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT, "eafc_perm_roleorguser");
		e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT, "eafc_perm_roleuserorg");
		e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER,
				ResManager.loadKDString("分配全宗用户", "RoleViewListPlugin_0", "eafc-syset", new Object[0]));
		e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM,
				ResManager.loadKDString("分配用户全宗", "RoleViewListPlugin_1", "eafc-syset", new Object[0]));
		e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USRGRP,
				ResManager.loadKDString("分配全宗用户组", "RoleViewListPlugin_2", "eafc-syset", new Object[0]));

        // The application list is one comma-separated string, not an array, and matches the list
        // passed by the business role and user group lists.
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum",
                "ecollect,estore,efr,efm,earuse,esyset,ebase");
    }

}
