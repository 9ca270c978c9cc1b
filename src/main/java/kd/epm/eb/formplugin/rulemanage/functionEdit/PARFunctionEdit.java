/*
 * Builds the parent-function formula text from a dimension and a member, and clears the member
 * whenever the dimension changes. dealPropertyChange defers to the base plugin first and handles
 * the dimension field only when the base did not. updateFunctionShow writes the result into
 * functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * return formule:#T(dim,mem):上级 函数 处理
 */
public class PARFunctionEdit extends AbstractFunctionEditPlugin {
	
	/**
	 * 上级函数改变项目数据
	 */
	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// 处理通用参数
		boolean dealed = super.dealPropertyChange(e);
		if(dealed){
			return dealed;
		}
		
		
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey()))
		{
			// The member, its page cache entry, the nested-function flag and the cached view id
			// and number are all reset, so a member picked under the previous dimension is not
			// reused.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		
		return true;
	}
	
	
	/**
	 * 上级函数 公式显示
	 */
	@Override
	public void updateFunctionShow() {
		
		IDataModel model = this.getDataModel();
		
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Parent.getName());//  #T(
		sb.append('('); 

		// 此时选择维度即可 应该根据模型。（被连接模型）的维度。
		String dimNumber = (String) model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());  //lbs4
		// An empty dimension number writes nothing before the comma. Otherwise the display name is
		// looked up in the current model's cache, not the number itself.
		if(StringUtils.isNotEmpty(dimNumber))
		{
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());

		}


		sb.append(',');
		// TODO 应该跟显示名称。少了一层转化

		sb.append((String)model.getValue(FunctionItemEnum.DIMEMBER.getKey()));          // lbs2

		sb.append(')');

		model.setValue("functionresult", sb.toString());
	}
	
}
