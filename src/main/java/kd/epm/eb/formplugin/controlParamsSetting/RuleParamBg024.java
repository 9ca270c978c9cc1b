/*
 * Watches the custom attribute relation field. When it was edited, a later save rebuilds the
 * model's business rule graph. The edit is recorded as a key in a holder object kept in the page
 * cache, so it survives between the change request and the save request. After a successful
 * rebuild the key is removed, so the next save rebuilds only after another edit. Success or
 * failure is reported on the parent view.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 业务规则参数设置
 */

public class RuleParamBg024 extends EbParamPlugin {


    /**
     * Property name of the field whose change triggers a rule graph rebuild.
     */
    public static final String custom_attribute_relation = "custom_attribute_relation";

    private static Log log = LogFactory.getLog(RuleParamBg024.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Other properties return at once; only this field marks the cache.
        LambdaUtils.run(() -> {
            if (!custom_attribute_relation.equals(key)) {
                return;
            }
            ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(getPageCache(), ParamShowPageCachePojo.class);
            if (paramShowPageCachePojo == null) {
                // The first recorded change creates the holder with an empty key set.
                paramShowPageCachePojo = new ParamShowPageCachePojo().setPropertyChangedKeyStringSet(new HashSet<>(1));
            }
            paramShowPageCachePojo.getPropertyChangedKeyStringSet().add(custom_attribute_relation);
            // The holder is written back so the save request sees the mark.
            CacheUtils.put(getPageCache(), paramShowPageCachePojo);
        });
    }

    @Override
    protected void afterSave() {
        super.afterSave();
        LambdaUtils.run(() -> {
            Long modelId = getModelId();
            // A save without a model id does no rebuild.
            if (IDUtils.isNull(modelId)) {
                return;
            }
            ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(getPageCache(), ParamShowPageCachePojo.class);
            // No rebuild unless the relation field was changed since the last successful rebuild.
            if (paramShowPageCachePojo == null || !paramShowPageCachePojo.getPropertyChangedKeyStringSet().contains(custom_attribute_relation)) {
                return;
            }
            try {
                // The mark is cleared only after this call succeeds, so a failed rebuild is
                // retried on the next save.
                RuleGraphService.getInstance().updateGraphByModel(modelId);
                // 保存后,同时删除属性改变关联的控件key
                paramShowPageCachePojo.getPropertyChangedKeyStringSet().remove(custom_attribute_relation);
                CacheUtils.put(getPageCache(), paramShowPageCachePojo);
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("升级业务规则依赖成功", "EbParamSettingPlugin_36", "epm-eb-formplugin"));
            } catch (Throwable throwable) {
                log.info("updateGraphByModel", throwable);
                // Falls back to toString when the exception has no message text.
                String throwableMessageString = throwable.getMessage();
                if (StringUtils.isBlank(throwableMessageString)) {
                    throwableMessageString = throwable.toString();
                }
                // A colon is put in front so the detail follows the failure text directly.
                throwableMessageString = ":" + throwableMessageString;
                getView().getParentView().showErrorNotification(
                        ResManager.loadResFormat("升级业务规则依赖失败%1", "EbParamSettingPlugin_37", "epm-eb-formplugin", throwableMessageString));
            }
        });
    }
}
