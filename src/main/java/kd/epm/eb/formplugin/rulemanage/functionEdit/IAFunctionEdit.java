/*
 * Edits an IsAttribute rule function whose parameters are a dimension, an attribute and an
 * attribute value, with no member field. A dimension change passes the new dimension to
 * updatePropList and empties the attribute. An attribute change empties the attribute value and
 * its cached flag. updateFunctionShow renders all three parameters into functionresult, using
 * display names for the dimension and attribute.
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
 * IsAttribute 参数：维度下拉、维度属性、属性值
 */
public class IAFunctionEdit extends AbstractFunctionEditPlugin {

    /**
     * 更新展示结果
     */
    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = this.getDataModel();
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.IsAttribute.getName());
        sb.append('(');
        // The dimension slot shows the cached dimension name; with no dimension chosen it stays
        // empty, though its comma is still written.
        String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isNotEmpty(dimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');
        // 公共头动态属性
        String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
        // The attribute field holds a custom property number, so its display name is fetched from
        // eb_customproperty by model id and number.
        if (StringUtils.isNotEmpty(atNumber)) {
            long modelId = getModelId();
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add(new QFilter("number", "=", atNumber));
            DynamicObject atDoj = QueryServiceHelper.queryOne("eb_customproperty",
                    "id,number,name,dimension,dseq,version", qf.toArray());
            sb.append(atDoj.getString("name"));
        }
        sb.append(',');
        // The value is appended as stored. For dimension name Account, attribute name Color and
        // value Red, the text is the IsAttribute enum name followed by (Account,Color,Red).
        String attributeVal = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        sb.append(attributeVal);
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }

    /**
     * 处理属性变更
     * @param e {@link PropertyChangedArgs}
     */
    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {

        // When the base class handles the event, true is returned at once and neither branch below
        // runs.
        boolean dealEd = super.dealPropertyChange(e);
        if (dealEd) return true;

        String propName = e.getProperty().getName();
        // 维度变更
        if (propName.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
            // The new dimension number goes to updatePropList before the attribute is emptied.
            // This branch leaves the attribute value field unchanged and removes only the two view
            // entries from the page cache.
            updatePropList((String) e.getChangeSet()[0].getNewValue());
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
            getPageCache().remove("allvals_view_id");
            getPageCache().remove("allvals_view_number");
        } else if (propName.equals(FunctionItemEnum.ATTRIBUTE.getKey())) {
            // An attribute value only fits the attribute it was picked for, so it is emptied along
            // with its cached entry and the childIsFunByAttributeVal flag.
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), null);
            getPageCache().remove(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            getPageCache().remove("childIsFunByAttributeVal");
        }
        // Every property the base class did not take, including ones neither branch matches, is
        // reported as handled.
        return true;
    }

}
