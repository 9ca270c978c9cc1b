/*
 * Fills a read-only entry grid with the members of one dimension that carry a given custom
 * property value. afterCreateNewData reads the model, dimension, property value, business model,
 * view and permission options from the form's show parameters and resolves a view id. It then
 * fetches the matching members from the model's member property cache. When permission checking is
 * requested, it also collects the readable member ids, and for the Account dimension it keeps only
 * members of the first passed dataset. refreshEntity then writes one entry row per member left.
 */
package kd.epm.eb.formplugin.memberf7.rangef7;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 自定属性成员
 *
 */
public class CustomPropertyMemberPlugin extends AbstractFormPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if(customParams != null){
			Long modelId = IDUtils.toLong( customParams.get("model"));
			Long dimensionId = IDUtils.toLong( customParams.get("dimId"));
			Long propertyValueId = IDUtils.toLong( customParams.get("propertyValueId"));
			String dimNumber = (String)customParams.get("dimNumber");
			Boolean needCheckPerm = (Boolean)customParams.get("needCheckPerm");
			long bizModel = 0;
			// bizModel stays 0 only when the parameter converts to empty text; otherwise it is
			// parsed as a long.
			if(StringUtils.isNotEmpty(customParams.get("bizModel")+"")){
				bizModel = IDUtils.toLong( customParams.get("bizModel"));
			}
			//科目是否过滤数据集
			Object datasetIds = customParams.get("datasetIds");
			// Only the first dataset id in the list is used; 0 means no dataset filtering is
			// applied later.
			long datasetId = datasetIds!=null? IDUtils.toLong(((List)datasetIds).get(0)):0;
			
			//视图
			Object viewIdStr=customParams.get("viewId");
			long viewId=0;
			// The view id may arrive missing, as the text "null", or as 0; each of these falls
			// back to the view resolved from business model, dimension number and model.
			if(viewIdStr != null && !"null".equals(viewIdStr)){
				viewId=Long.parseLong(String.valueOf(viewIdStr));
				if(viewId==0){
					viewId=BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, modelId);
				}
			}else{
				viewId=BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, modelId);
			}
			
			MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
			List<Member> propertyMemberSort = propCache.getMembersByPropValues(dimensionId,viewId,propertyValueId);
			// null means "no permission filter" and is distinct from an empty set, which
			// refreshEntity treats as "nothing readable".
			Set<Long> permMembIds =null;
			if(needCheckPerm){
				permMembIds =DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, viewId, true);
			}
			// 过滤数据集
			if(SysDimensionEnum.Account.getNumber().equals(dimNumber) && datasetId>0){
				// Runs only for the Account dimension with a dataset id above 0.
				propertyMemberSort=propertyMemberSort.stream().filter(m->m.getDatasetId().longValue() == datasetId).collect(Collectors.toList());
			}
			refreshEntity(propertyMemberSort, permMembIds);
		}
		
		
	}
	
	
	/*
	 * 刷表单单据体
	 */
	private void refreshEntity(List<Member> propertyMemberSort,Set<Long> permMembIds){
		// An empty or null member list leaves the entry grid untouched.
		if(CollectionUtils.isNotEmpty(propertyMemberSort)){
			Dimension dimension = null;
			if(permMembIds==null){
				//不校验权限，展示全部成员
				this.getModel().beginInit();
				// Rows are batch-created first and then filled by index, so row i always holds
				// list element i.
				this.getModel().batchCreateNewEntryRow("entryentity", propertyMemberSort.size());
				this.getModel().endInit();
				for (int i=0; i<propertyMemberSort.size(); i++) {
					Member member =propertyMemberSort.get(i);
					if(dimension == null){
						// Every row gets the number and name of the first member's dimension,
						// which is read once and reused.
						dimension = member.getDimension();
					}
					DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", i);
					dynamicObject.set("dimnumber", dimension.getNumber());
					dynamicObject.set("dimname", dimension.getName());
					dynamicObject.set("membernumber", member.getNumber());
					dynamicObject.set("membername", member.getName());
				}
			}else{
				//有权限成员需要处理
				List<Member> collect = propertyMemberSort.stream().filter(member->permMembIds.contains(member.getId())).collect(Collectors.toList());
				// When permissions exclude every member, the grid stays empty and returns without
				// creating rows.
				if(CollectionUtils.isEmpty(collect)){
					return;
				}
				this.getModel().beginInit();
				this.getModel().batchCreateNewEntryRow("entryentity", collect.size());
				this.getModel().endInit();
				for (int i=0; i<collect.size(); i++) {
					Member member =collect.get(i);
					if(dimension == null){
						dimension = member.getDimension();
					}
					DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", i);
					dynamicObject.set("dimnumber", dimension.getNumber());
					dynamicObject.set("dimname", dimension.getName());
					dynamicObject.set("membernumber", member.getNumber());
					dynamicObject.set("membername", member.getName());
				}
			}
			this.getModel().endInit();
		}
		
	}
	

}
