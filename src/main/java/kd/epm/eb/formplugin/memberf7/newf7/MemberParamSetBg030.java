/*
 * Sets up the "longnamenumdisplay" field of the member display configuration when new data is
 * created. For EB models the field is cleared and disabled. For other models it is enabled and its
 * combo lists the Entity and Account dimensions plus every non-preset dimension. After saving, the
 * long-name display cache of the model is cleared.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.controlParamsSetting.EbParamPlugin;

/**
 * 成员显示配置插件类
 */
public class MemberParamSetBg030 extends EbParamPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        setLongNameNumDisplayEnable();
        super.afterCreateNewData(e);
    }

    /**
     * 根据模型类型设置"长名称显示"字段是否可用
     */
    private void setLongNameNumDisplayEnable() {
        Long modelId = getModelId();
        // With no model id, or no model object in the cache, the field is left untouched.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper.getModelobj() == null) {
            return;
        }
        // Only EB models have the field emptied and greyed out; all other models get it enabled
        // with fresh combo items.
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            //把值清空，置灰
            getModel().setValue("longnamenumdisplay", null);
            getView().setEnable(false, "longnamenumdisplay");
        } else {
            getView().setEnable(true, "longnamenumdisplay");
            //初始化combo项
            initLongNameNumDisplayCombo();
        }
    }

    /**
     * 初始化"长名称显示"combo项
     */
    private void initLongNameNumDisplayCombo() {
        Long modelId = getModelId();
        if (IDUtils.isNotEmptyLong(modelId)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            Set<String> defaultDimNumSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber());
            //默认显示实体和科目
            List<Dimension> userDefinedDimNums = dimensionList.stream().filter(d->defaultDimNumSet.contains(d.getNumber())||!d.isPreset()).collect(Collectors.toList());
            List<ComboItem> items = new ArrayList<>(16);
            ComboItem item = null;
            for (Dimension userDefinedDimNum : userDefinedDimNums) {
                // Each item shows the dimension's name and stores its number as the value.
                item = new ComboItem(new LocaleString(userDefinedDimNum.getName()), userDefinedDimNum.getNumber());
                items.add(item);
            }
            ComboEdit control = (ComboEdit)this.getControl("longnamenumdisplay");
            control.setComboItems(items);
        }
    }

    @Override
    protected void afterSave() {
        Long modelId = getModelId();
        // The long-name display cache of the model is cleared only when a model id is present.
        if (IDUtils.isNotNull(modelId)) {
            MemberParamsUtils.clearLongNameNumDisplayParamsByCache(modelId);
        }
    }

}
