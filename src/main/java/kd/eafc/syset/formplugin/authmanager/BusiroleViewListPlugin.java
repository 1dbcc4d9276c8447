/*
 * Passes custom parameters to the generic role list before it opens: special-user mode, the
 * DIM_EAFC_ARCHIVE control dimension, the comma-separated application numbers to include, and a
 * localized tab label.
 */
package kd.eafc.syset.formplugin.authmanager;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 业务角色列表执行插件
 */
public class BusiroleViewListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 通用列表模式参数设置
		e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", "true");
		// 指定控制维度
		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EAFC_ARCHIVE");
		// 指定应用
		e.getFormShowParameter().setCustomParam("FormShowParam_appNum",
				"ecollect,estore,efr,efm,earuse,esyset,ebase");
		e.getFormShowParameter().setCustomParam("FormShowParam_CtrlType_Name",
				ResManager.loadKDString("归档组织", "BusiroleViewListPlugin_0", "eafc-syset", new Object[0]));// 列表标签名称
	}
	
}
