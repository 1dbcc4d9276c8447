/*
 * Gives the sign list a custom data provider that adds one row per field of a bill, when the
 * list's "billId" custom parameter names that bill. beforeCreateListDataProvider installs the
 * provider. Its getData first runs the standard query, then reads the bill's entity metadata and
 * keeps the filter columns whose entryEntity equals the bill id. It builds each added row from the
 * page's own row type and gives it a fresh id from the t_eafc_sign_management sequence.
 */
package kd.eafc.syset.formplugin.packscheme;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.eafc.common.constant.syset.EafcSignManagementConstant;

/**
 * 签字&标识维护页面列表插件
 * 根据列表参数中的单据标识，在列表数据后追加该单据的字段。
 */
public class EafcSignSelectListPlugin extends AbstractListPlugin {
	
	/**
	 * Key of the custom show parameter that holds the bill entity id.
	 */
	private static final String EAFC_BILLID = "billId";

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}
	
	 @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // A new provider is set at each creation, so every list load goes through
        // EafcSignDataImpl.getData.
        args.setListDataProvider(new EafcSignDataImpl());
        
    }

	
	
	/**
	 * An inner class, so it can read the enclosing plugin's view and that view's show parameter.
	 */
	public  class EafcSignDataImpl extends  ListDataProvider{
		
		boolean isSelectAllRows = false;
		
		/**
		 * Returns true and records in isSelectAllRows that it was asked.
		 */
		protected boolean isOnlyPK4SelectedAllRows() {
			isSelectAllRows = true;
	         return true;
	    }
		
		@Override
		public DynamicObjectCollection getData(int start , int limit) {
			DynamicObjectCollection data = super.getData(start, limit);
			// An empty page, or a page after the first, returns early, without the bill's field rows.
			if(CollectionUtils.isEmpty(data) || start > 0) {
				return data;
			}
			// The bill id comes from this list's own show parameter, set by the form that opened
			// it, so every load of this list, a refresh too, gets the rows of that bill only.
			String eafcBillId = (String)getView().getFormShowParameter().getCustomParam(EAFC_BILLID);
			if(StringUtils.isEmpty(eafcBillId)) {
				return data;
			}
			
			//根据billid获取单据的过滤字段，只保留 entryEntity 与单据标识相同的字段
			MainEntityType  billMeta = EntityMetadataCache.getDataEntityType(eafcBillId);
			EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
			List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(billMeta);

			// Ids are drawn for every filter column but used only for the matching ones; for
			// example, 10 columns with 4 matches draw 10 ids and use tmpIds[0] to tmpIds[3].
			long[] tmpIds = DB.genLongIds("t_eafc_sign_management", filterColumns.size());
			int index =0;
			for (Map<String, Object> filterColumn : filterColumns) {
			    String fieldkey = (String) filterColumn.get("fieldName");
			    String fieldCaption = (String) filterColumn.get("fieldCaption");
			    String entryEntity = (String) filterColumn.get("entryEntity");
			    if(!eafcBillId.equals(entryEntity)) {
			    	continue;
			    }

				// The added rows share the page's row type, so they carry the same columns as the
				// queried rows.
				DynamicObjectType dynamicObjectType =data.getDynamicObjectType();
				DynamicObject dynamicObject =  new DynamicObject(dynamicObjectType);
				dynamicObject.set("number", fieldkey);
				dynamicObject.set("name", fieldCaption);
				//默认签字分类为1、2
				dynamicObject.set("signclassify", ",1,2,");
				dynamicObject.set("elementtype", EafcSignManagementConstant.Elementtype.VAR_B.getValue());
				
				// index grows only for added rows, so it never passes the number of ids drawn.
				dynamicObject.set("id", tmpIds[index]);
				data.add(dynamicObject);
				index++;
			}
			return data;
		}
		
		
	}
}
