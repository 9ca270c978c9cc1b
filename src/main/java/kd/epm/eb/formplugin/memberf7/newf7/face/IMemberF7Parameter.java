/*
 * Adds helpers for the member F7 dialog on top of the parameter caching in IBaseParam. It reads
 * model and dimension ids back from the page cache keys that loadF7Parameter writes. It returns
 * the selection to the parent form, and before doing so records the chosen view id in the parent
 * page cache. Implementers supply only the model-cache lookup.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface IMemberF7Parameter extends IBaseParam {
	
	
	/**
	 * Returns null when the key is absent or empty, for example before loadF7Parameter has run.
	 */
	default Long getModelIdByCache(@NotNull IPageCache pageCache) {
		String modelIdStr = pageCache.get("KEY_MODEL_ID");
		if(StringUtils.isNotEmpty(modelIdStr)) {
			return IDUtils.toLong(modelIdStr);
		}
		return null;
	}
	
	default Long getDimensionIdByCache(@NotNull IPageCache pageCache) {
		String dimensionIdStr = pageCache.get("dimensionId");
		if(StringUtils.isNotEmpty(dimensionIdStr)) {
			return IDUtils.toLong(dimensionIdStr);
		}
		return null;
	}
	
	/**
	 * The view id goes into the parent page's cache, not this dialog's, so the parent can reuse it
	 * when it opens the F7 again.
	 */
	default void cacheViewId(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param) {
		String sign = (String)(view.getFormShowParameter().getCustomParam("sign"));
		// Without a "sign" custom parameter, the dimension number becomes the key prefix; for
		// example, with sign "Entity" and view id 123, "EntityviewId" is set to "123".
		if(sign == null) {
			sign = f7Param.getDimensionNumber();
		}
		IFormView parentView = CommonServiceHelper.getParentView(view);
		if(parentView != null) {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			if(pageCache != null) {
				Long viewId = f7Param.getViewId();
				if (IDUtils.isNotNull(viewId)) {
					pageCache.put(sign + "viewId", String.valueOf(viewId));
					
					// When a view sign is present, the same id is also stored under that sign's
					// key.
					if(StringUtils.isNotEmpty(f7Param.getViewSign())) {
						pageCache.put(f7Param.getViewSign() + "viewId", String.valueOf(viewId));
					}
				} else {
					// With no view id, null is written under the sign key only, and any viewSign
					// key keeps its value.
					pageCache.put(sign + "viewId", null);
				}
			}
		}
	}
	
	default void returnSelectedData(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, Map<String, Map<String, String>> selectData, @NotNull Map<String, Object> dataParams) {
		// With isMustSelected set, a null or empty selection shows a tip and returns, and the
		// dialog stays open.
		if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
			view.showTipNotification(ResManager.loadKDString("请选择数据。", "MemberListF7_4", "epm-eb-formplugin"));
			return ;
		}
		
		// The view id is cached before the data is returned and the dialog closes.
		cacheViewId(view, f7Param);
		
		view.returnDataToParent(NewF7Utils.returnData(f7Param, selectData, dataParams));
		view.close();
	}
	
	/**
	 * The one-argument form passes false for isCache.
	 */
	default IModelCacheHelper getModelCache(@NotNull Long modelId) {
		return this.getModelCache(modelId, false);
	}
	
	IModelCacheHelper getModelCache(@NotNull Long modelId, boolean isCache);
	
}
