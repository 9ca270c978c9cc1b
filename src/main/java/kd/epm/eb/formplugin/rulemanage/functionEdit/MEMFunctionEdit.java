/*
 * Builds and checks the Member formula, whose second argument comes from one of three parameter
 * kinds picked through the singleselectmemfun field. dealCheckData, dealPageData and
 * updateFunctionShow each read that field. They map it through MemberFunctionParamEnum to the
 * model key that holds the chosen value. A dimension change sets all three parameter fields to
 * null, so a value chosen under the old dimension cannot reach the formula or the check.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * return formule:Member(dim,mem) 成员函数 处理
 */
public class MEMFunctionEdit extends AbstractFunctionEditPlugin {

	/**
	 * 成员函数 改变维度后处理,且删除缓存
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
			this.getDataModel().setValue(FunctionItemEnum.DIMGROUP.getKey(), null); // 按钮参数要清空。还得清空
																					// 缓存
			this.getDataModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), null); // 按钮参数要清空。还得清空
																						// 缓存

			this.getDataModel().setValue(FunctionItemEnum.FIXSTRING.getKey(), null); // 按钮参数要清空。还得清空
																						// 缓存

			getPageCache().remove(FunctionItemEnum.STRINGFUN.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}

		return true;
	}

	/**
	 * MEM 函数 check 数据
	 */
	@Override
	boolean dealCheckData() {

		String singleSelectMemFun = (String) this.getDataModel().getValue("singleselectmemfun");

		MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);

		// The value is read under the member key of the selected kind, so only that kind's field
		// is checked and the other kinds may stay empty.
		Object value = this.getDataModel().getValue(memberFunctionParamEnum.getMemberKey());

		// A value whose text is empty counts as missing, just like null. The tip names the
		// selected kind through its enum name, and false is returned to the caller.
		if (value == null || StringUtils.isEmpty(value.toString())) {
			this.getFormView()
					.showTipNotification(ResManager.loadResFormat("%1不能为空", "DTFunctionEdit_0",
							"epm-eb-formplugin", new Object[] { memberFunctionParamEnum.getName() }));
			return false;
		}

		return true;
	}

	@Override
	public Map<String, Object> dealPageData() {
		// Collects the values to pass on: the dimension number, plus the value of the selected
		// parameter kind stored under its member key.
		Map<String, Object> allVal = new HashMap<>(16);

		String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
		allVal.put(dimensionListKey, this.getValFromDataModel(dimensionListKey, null));

		String singleSelectMemFun = (String) this.getDataModel().getValue("singleselectmemfun");
		MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
		switch (memberFunctionParamEnum) {

		// Dimension group and string function values are taken from the page cache, while a fixed
		// string is taken from the data model. Any other kind adds only the dimension entry to the
		// map.
		case BTN_DIMGROUP:
			String memberKey = MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
			allVal.put(memberKey, this.getPageCache().get(memberKey));
			break;
		case BTN_STRINGFUN:
			memberKey = MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey(); 
			allVal.put(memberKey, this.getPageCache().get(memberKey));
			break;
		case BTN_FIXSTRING:
			memberKey = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey(); 
			allVal.put(memberKey, this.getValFromDataModel(memberKey, null));
			break;
		default:
			break;

		}

		return allVal;
	}

	/**
	 * MEM 函数公式显示刷新
	 */
	@Override
	public void updateFunctionShow() {
		IDataModel model = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Member.getName());//  Member(
		sb.append('('); 

		// 维度名称从模型缓存中获取
		String dimNumber = (String) model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());  //lbs4
		if(StringUtils.isNotEmpty(dimNumber))
		{
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());

		}

		// 根据所选成员函数参数取值
		sb.append(',');

		// Whatever the selected kind holds is appended through its toString. A null value leaves
		// the second argument blank, giving Member(<dimension name>,).
		String singleSelectMemFun = (String)model.getValue("singleselectmemfun");
		MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
		Object value = model.getValue(memberFunctionParamEnum.getMemberKey());
		if(value!=null)
		{
			sb.append(value);
		}


		sb.append(')');

		model.setValue("functionresult", sb.toString());

	}

}
