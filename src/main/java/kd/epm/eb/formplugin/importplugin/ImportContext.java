/*
 * Holds the state shared by one import: the page cache, the model cache helper, and the dimension
 * number, name and member model fixed at construction, plus a member property cache loaded on
 * first use.
 */
package kd.epm.eb.formplugin.importplugin;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class ImportContext {
	
	private final IPageCache pageCache;
	public IPageCache getPageCache() {
		return pageCache;
	}

	private final IModelCacheHelper modelCache;
	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	private MemberPropCache propCache = null;
	private final String dimNumber;
	private final String dimName;
	private final String memberModel;

	/**
	 * On first call, gets or creates the property cache for the current model's id, then returns
	 * that same instance on later calls.
	 */
	public MemberPropCache getPropCache(){
		if(propCache == null){
			propCache = MemberPropCacheService.getOrCreate(getModelCache().getModelobj().getId());
		}
		return propCache;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public String getDimName() {
		return dimName;
	}
	public String getMemberModel() {
		return memberModel;
	}

	public ImportContext(IPageCache pageCache, IModelCacheHelper modelCache,
						 String dimNumber, String dimName, String memberModel) {
		this.pageCache = pageCache;
		this.modelCache = modelCache;
		this.dimNumber = dimNumber;
		this.dimName = dimName;
		this.memberModel = memberModel;
	}
}
