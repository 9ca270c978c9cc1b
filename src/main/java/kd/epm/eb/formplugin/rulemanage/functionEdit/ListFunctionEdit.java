/*
 * Builds the List formula text from the chosen dimension and member range, and resets the range
 * whenever the dimension changes. dealPropertyChange first lets the base plugin handle shared
 * parameters. It handles the dimension field only when the base reports that it did not.
 * updateFunctionShow then writes the built text into the functionresult field.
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
 * return formule:List(dim,mem)
 */
public class ListFunctionEdit extends AbstractFunctionEditPlugin {



	/**
	 * List函数改变维度后，清空成员范围，清空缓存,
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
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);       //按钮参数要清空。还得清空 缓存,不然会错误带过来。

			getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		
		// Returns true for any property the base plugin did not handle, whether or not it was the
		// dimension field.
		return true;
	}

	/**
	 * List 更新公式显示
	 */
	@Override
	public void updateFunctionShow() {
		IDataModel model = this.getDataModel();

		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.List.getName());  //List(
		sb.append('(');

		String dimNumber = (String) model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());  //lbs4
		// With no dimension chosen, nothing is written before the comma, so a range lbs2 gives
		// List(,lbs2). Otherwise the dimension's display name is looked up in the cache of the
		// current model.
		if(StringUtils.isNotEmpty(dimNumber))
		{
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String)model.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));


		sb.append(')');

		model.setValue("functionresult", sb.toString());
	}

}
