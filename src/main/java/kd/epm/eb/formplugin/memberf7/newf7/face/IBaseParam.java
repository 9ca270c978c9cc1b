/*
 * Resolves the member F7 parameter for a dialog and keeps it in the page cache. loadF7Parameter
 * first tries the JSON stored in the cache and then the JSON passed in the page's custom
 * parameters. It checks and loads the result, then caches a freshly read one together with a new
 * version id. The other methods read and write the cache keys this flow uses.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

public interface IBaseParam {
	
	
	default MemberF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
		MemberF7Parameter f7Parameter;
		
		// Tracks where the parameter came from, so that an already cached parameter is not written
		// again with a new version.
		boolean isLoadFromCache = false;
		
		f7Parameter = this.getF7FromCache(pageCache);
		if(f7Parameter == null) {
			f7Parameter = this.getF7FromPageParam(formView);
		} else {
			isLoadFromCache = true;
		}
		
		// When neither source gives a parameter, the user sees a tip and null is returned.
		if(f7Parameter == null) {
			formView.showTipNotification(
					ResManager.loadKDString("维度成员f7初始化失败（参数为空）", "AbstractBaseF7_0", "epm-eb-formplugin"));
		} else {
			f7Parameter.check();
			f7Parameter.loadData();
			
			// Model id, dimension id and dimension number are written on every load, cached or
			// not, for the key-based getters in IMemberF7Parameter.
			pageCache.put("KEY_MODEL_ID", IDUtils.toString(f7Parameter.getModelId()));
			pageCache.put("dimensionId", IDUtils.toString(f7Parameter.getDimensionId()));
			pageCache.put("dimensionNumber",f7Parameter.getDimensionNumber());
			
			// Caching happens after check and loadData, so the serialized state is taken after
			// both.
			if(!isLoadFromCache) {
				cacheF7Parameter(pageCache, f7Parameter);
			}
		}
		
		return f7Parameter;
	}
	
	default MemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
		// 读缓存
		String f7ParamStr = pageCache.get("Member_F7_Cache");
		return JSON.parseObject(f7ParamStr, MemberF7Parameter.class);
	}

	default MemberF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
		// 读参数
		String f7ParamJson = (String)PluginUtils.getCustomParams(formView, "Member_F7_Param");
		return JSON.parseObject(f7ParamJson, MemberF7Parameter.class);
	}
	
	default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull MemberF7Parameter f7Parameter) {
		// Each fresh cache write gets a new global id as its version, which is also stored under
		// its own key so that the version can be read without parsing the JSON.
		f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());
		
		pageCache.put("Member_F7_Cache", JSON.toJSONString(f7Parameter));
		
		cacheF7ParamVersion(pageCache, f7Parameter.getVersion().toString());
	}
	
	default void cacheF7ParamVersion(@NotNull IPageCache pageCache, @NotNull String version) {
		pageCache.put("Member_F7_Cache_Version", version);
	}
	
	/**
	 * Returns the version last stored by cacheF7Parameter or cacheF7ParamVersion.
	 */
	default String getF7ParamVersion(@NotNull IPageCache pageCache) {
		return pageCache.get("Member_F7_Cache_Version");
	}
	
}
