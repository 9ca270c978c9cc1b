// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.coderule.api;

public interface ICodeRuleService {

    default String getNumber(Object entityNumber, Object dataEntity, Object org) {
        return null;
    }
}
