// Stand-in, not the real class: only what this project calls, with plain defaults; getService("ICodeRuleService")
// gives a code-rule service that numbers a record <entity>-<n> (CodeRuleServiceHelper); getService(ProductSettingService.class)
// the product settings (no form black list).
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class serviceClass) {
        return serviceClass == kd.bos.product.ProductSettingService.class ? (T) new kd.bos.product.ProductSettingService() : null;
    }

    public static Object getService(String serviceName) {
        if ("ICodeRuleService".equals(serviceName)) {
            // numbers a record as the code-rule stand-in does: <entity>-<n>
            return new kd.bos.coderule.api.ICodeRuleService() {
                @Override
                public String getNumber(Object entity, Object dataEntity, Object org) {
                    return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getBatchNumber(String.valueOf(entity), null, org, 1)[0];
                }
            };
        }
        return null;
    }
}
