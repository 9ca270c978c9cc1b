/*
 * Edits a getAttribute rule function with a dimension, a member and an attribute. A dimension
 * change passes the new dimension to updatePropList and empties the member and attribute.
 * updateFunctionShow renders the dimension name, member and attribute display name into
 * functionresult. There is no attribute value field, so a change to the attribute field needs no
 * follow-up clearing and falls through to true.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * getAttribute
 * 参数：维度下拉、维度成员、维度属性
 */

public class GABFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// The base class handles the event first; its result short-circuits the dimension reset
		// below.
		boolean dealed = super.dealPropertyChange(e);
		if (dealed) return dealed;
		
		String key = e.getProperty().getName();
		// 如果维度发生变化，维度成员被清空,属性description，为维度下拉选择的维度支持的描述属性
		if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// updatePropList receives the new dimension number before the attribute is emptied,
			// because the attribute was picked for the previous dimension.
			updatePropList((String) e.getChangeSet()[0].getNewValue());
			getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
			// Only the member key and the related entries leave the page cache; the attribute is
			// cleared in the model alone.
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		return true;
	}
	
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.GetAttribute.getName());

		sb.append('(');
		// Uses the cached dimension name rather than the stored number; no dimension leaves the
		// slot empty.
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		if (StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String) dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(',');
		// 属性
		String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
		// The attribute slot shows the custom property name found by model id and number in
		// eb_customproperty. For dimension name Account, member M and attribute name Color, the
		// text is the GetAttribute enum name followed by (Account,M,Color).
		if (StringUtils.isNotEmpty(atNumber)) {
			long modelId = getModelId();
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add(new QFilter("number", "=", atNumber));
			DynamicObject atDoj = QueryServiceHelper.queryOne("eb_customproperty", "id,number,name", qf.toArray());
		    sb.append(atDoj.getString("name"));
		}
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

}
