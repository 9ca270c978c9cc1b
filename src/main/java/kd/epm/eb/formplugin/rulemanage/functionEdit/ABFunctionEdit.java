/*
 * Builds and checks the Attribute rule function on its edit form. Property changes on the
 * dimension or attribute field reset the fields that depend on them. updateFunctionShow renders
 * the current field values into the functionresult field as Attribute text, and dealCheckData
 * rejects input when a nested Attribute call in the member range uses the same attribute. The page
 * cache holds the nested function JSON under the member-range key, plus the childIsFun flag, so
 * the reset branches clear those entries together with the model fields.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Attribute
 */
public class ABFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// The base class sees the event first; when it reports the change as handled, that result
		// is returned and none of the clearing below runs.
		boolean dealed = super.dealPropertyChange(e);
		if (dealed) return dealed;
		
		String key = e.getProperty().getName();
		// 如果维度发生变化，维度成员被清空，公共头数值清空
		if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The new dimension number goes to updatePropList before the member range and
			// attribute are emptied, because both were chosen against the old dimension.
			updatePropList((String) e.getChangeSet()[0].getNewValue());
			getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
			getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
			// Removing the cached member range and childIsFun together keeps dealCheckData from
			// checking a nested function left over from the previous dimension.
			getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		} else if (key.equals(FunctionItemEnum.ATTRIBUTE.getKey())) {
			// Changing the attribute empties the attribute value and its cached nested-function
			// flag, because a value only fits the attribute it was picked for.
			getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), null);
			getPageCache().remove(FunctionItemEnum.ATTRIBUTEVAL.getKey());
			getPageCache().remove("childIsFunByAttributeVal");
		}
		// Reached for every property, including ones this class ignores, so any change the base
		// class did not take is still reported as handled.
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		// The text has four comma-separated slots: dimension name, member range, attribute name
		// and attribute value. For dimension name Account, range R, attribute name Color and value
		// Red, it reads the Attribute enum name followed by (Account,R,Color,Red).
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Attribute.getName());

		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The dimension slot shows the cached dimension name, not its number; with no dimension
		// chosen the slot stays empty but its comma is still written.
		if (StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String) dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));
		sb.append(',');
		// 公共头动态属性
		String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
		if (StringUtils.isNotEmpty(atNumber)) {
			long modelId = getModelId();
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add(new QFilter("number", "=", atNumber));
			// The attribute field stores the custom property number, so the display name is looked
			// up in eb_customproperty by model id and number.
			DynamicObject atDoj = QueryServiceHelper.queryOne("eb_customproperty", "id,number,name,dimension,dseq,version", qf.toArray());
		    sb.append(atDoj.getString("name"));
		}
		sb.append(',');
		String attributeVal = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
		sb.append(attributeVal);
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}
	
	@Override
	boolean dealCheckData() {
		// Only a member range that is itself a nested function is checked; a plain member range
		// goes straight to return true.
		String childIsFun = this.getPageCache().get("childIsFun");
        if (BgConstant.TRUE_STR.equals(childIsFun)) {
        	String dimMemberRange = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        	if (StringUtils.isEmpty(dimMemberRange)) {
    			this.getFormView().showTipNotification(ResManager.loadKDString("请按要求填写“维度成员”。", "ABFunctionEdit_1", "epm-eb-formplugin"));
    			return false;
    		}
        	// The cached JSON is parsed back into a rule function, and only a nested call whose
        	// name matches Attribute is compared.
        	RuleFunction childFun = RuleFunctionFactory.fromJsonString(dimMemberRange);
			if (childFun != null && RuleFunctionEnum.Attribute.getName().equals(childFun.getFunctionName())) {
				 Map<String, Object> allValues = childFun.getAllValues();
				 String childFunAttribute = (String) allValues.get(FunctionItemEnum.ATTRIBUTE.getKey());
				 String attribute = (String)this.getDataModel().getValue(FunctionItemEnum.ATTRIBUTE.getKey());
				 // An empty attribute field is not compared with the nested Attribute call.
				 if (attribute != null && attribute.equals(childFunAttribute)) {
					 this.getFormView().showTipNotification(ResManager.loadKDString("Attribute的属性与嵌套的属性不能相同，请检查。", "ABFunctionEdit_0", "epm-eb-formplugin"));
					 return false;
				 }
			}
        }
        
		return true;
	}

}
