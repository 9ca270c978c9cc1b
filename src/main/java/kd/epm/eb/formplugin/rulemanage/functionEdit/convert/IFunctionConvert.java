package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * Converts one kind of rule function between the formula editor's token (FormulaPojo) and the
 * stored function; the implementation is found by name ("<short name>FunctionConvert").
 */
public interface IFunctionConvert {

    /**
     * Turns an editor token into a stored function, with the model cache as the context of the
     * model.
     */
    IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo);

    /**
     * This is the reverse of convertToFunction: it turns a stored function back into an editor
     * token.
     */
    FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction);
}
