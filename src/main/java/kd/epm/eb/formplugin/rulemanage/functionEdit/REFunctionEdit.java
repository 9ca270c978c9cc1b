/*
 * Builds the relative-function formula text from a dimension and a member, and resets the member
 * when the dimension changes. Property changes go to the base plugin first; only those it leaves
 * unhandled reach the dimension check here. updateFunctionShow writes the built text into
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
 * return formule:#R(dim,mem):相对函数 处理
 */
public class REFunctionEdit extends AbstractFunctionEditPlugin {

	
	/**
	 * Returns the base plugin's result when it handled the change, and true for every other
	 * property, including ones that are not the dimension field.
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
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}

		return true;
	}


	/**
	 * 更新公式
	 */
	@Override
	public void updateFunctionShow() {
		//  #R(lbssix,g2.Q3.125)
		IDataModel model = this.getDataModel();

		StringBuilder sb = new StringBuilder();

		sb.append(RuleFunctionEnum.Relative.getName());       //#R(
		sb.append('(');

		// 此时选择维度即可 应该根据模型。（被连接模型）的维度。
		String dimNumber = (String) model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());  //lbs4
		// The dimension number is turned into its display name through the current model's cache.
		// With no number the dimension argument stays blank, and the comma and member number
		// follow directly.
		if(StringUtils.isNotEmpty(dimNumber))
		{

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());

		}


		sb.append(',');       
		// 成员
		sb.append((String)model.getValue(FunctionItemEnum.DIMEMBER.getKey()));          // lbs2

		sb.append(')');

		model.setValue("functionresult", sb.toString());
	}


}
