/*
 * Builds the sibling-function formula text from a dimension and a member, and empties the member
 * when the dimension changes. The base plugin sees each property change first; only changes it
 * leaves unhandled reach the dimension check. updateFunctionShow writes the text into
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
 * return formule : SL 平级函数 处理
 */
public class SLFunctionEdit extends AbstractFunctionEditPlugin {

	/**
	 * 平级函数 项目更改后
	 */
	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// 处理通用参数
		boolean dealed = super.dealPropertyChange(e);
		if (dealed) {
			return dealed;
		}

		String key = e.getProperty().getName();
		if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The member value, its page cache entry, the nested-function flag and the cached view
			// id and number are all dropped together, so nothing chosen under the old dimension
			// remains.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);

			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		return true;
	}

	/**
	 * 平级函数 更公式
	 */
	@Override
	public void updateFunctionShow() {
		IDataModel model = this.getDataModel();
		StringBuilder sb = new StringBuilder();

		sb.append(RuleFunctionEnum.Sibling.getName()); // SL(
		sb.append('(');

		String dimNumber = (String) model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()); // lbs4
		// A blank dimension number leaves the first argument empty. Otherwise the name comes from
		// the current model's cache rather than the number being shown.
		if (StringUtils.isNotEmpty(dimNumber)) {

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());

		}

		sb.append(',');

		sb.append((String) model.getValue(FunctionItemEnum.DIMEMBER.getKey())); // lbs2

		sb.append(')');

		model.setValue("functionresult", sb.toString());
	}

}
