// Stand-in, not the real class: only what this project calls, with plain defaults; TemplateVarCommonUtil gives a template's
// variables (its "@" members), those of a scheme's templates, and the ids of the model's dimension variables; ReportVarUtil.getRealDimByVar
// gives a member's number, or a variable's value from the values given.
package kd.epm.eb.spread.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class ReportVar {

    public static class ReportVarUtil {

        public static List<String> checkYearVarHasFomula(Map templateVarInfo) {
            return null;
        }

        public static List<String> getNoValiadPeriodVar(Long modelId, String tpmName, List formulaVar, Map yearVarValues) {
            return null;
        }

        public static Collection<String> checkYearVarValidByTaskList(Long modelId, Long id) {
            return null;
        }

        public static Collection<String> checkYearVarValidByTaskVarValus(Long modelId, Long id, Map varValuesMap) {
            return null;
        }

        public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long sourceId, Long templateId) {
            return null;
        }

        /** The member number itself, or where it is a variable of the dimension in varValues (dimension → variable → member), its value. */
        public static String getRealDimByVar(Object modelId, Object memNumber, String dimNumber, Map varValues) {
            Object value = varValues != null && varValues.get(dimNumber) instanceof Map ? ((Map) varValues.get(dimNumber)).get(memNumber) : null;
            return java.util.Objects.toString(value != null ? value : memNumber, null);
        }

        public static Map<String, Map<String, String>> getVarValues(Object processType, Object modelId, Long taskProcessId) {
            return null;
        }

        public static Map<String, Map<String, String>> getVarInfo(SchemeAssignDimGroup reportSchemeAssignDimGroupByBill) {
            return null;
        }

        public static Long querySchemeAssign(Object modelId, Object dataTypeId, Object versionId, Object yearPeriodId, Object taskListId) {
            return null;
        }

        public static void putValue2MapByRule(Map varValues, Object dimNumber, String varNumberName, String memberNumber) {
        }

        public static Map<String, Map<String, String>> getVarValues(Object number, Object modelId, Object processId, Object varBase) {
            return null;
        }

        public static Map<String, Map<String, Set<String>>> getVarValuesByRule(Object index, Long modelId) {
            return null;
        }

        public static Set<String> getRealDimByVar(Long modelIdLong, Object memberNumberString, Object dimensionNumberString, Map varValues, String msg) {
            return null;
        }
    }

    public static class TemplateVarCommonUtil {

        /** Fills each scheme's templates (its assignment rows) and their variables; gives the variables by dimension. */
        @SuppressWarnings("unchecked")
        public static Map<String, List<String>> getTemplateVarInfoInScheme(Map schemeIdRelTemplateIds, Map templateIdToVarInfoMap, DynamicObjectCollection allocateRecord) {
            for (kd.bos.dataentity.entity.DynamicObject row : allocateRecord) {
                Long templateId = "1".equals(row.getString("templatetype")) ? row.getLong("applytemplate") : row.getLong("template");
                ((Map<Long, Set<Long>>) schemeIdRelTemplateIds).computeIfAbsent(row.getLong("scheme"), k -> new java.util.HashSet<>()).add(templateId);
            }
            Set<Long> templateIds = new java.util.HashSet<>();
            ((Map<Long, Set<Long>>) schemeIdRelTemplateIds).values().forEach(templateIds::addAll);
            Map<Long, Map<String, List<String>>> varInfo = getTemplateVarInfo(templateIds);
            templateIdToVarInfoMap.putAll(varInfo);
            Map<String, List<String>> vars = new java.util.LinkedHashMap<>();
            varInfo.values().forEach(byDim -> byDim.forEach((dim, numbers) -> vars.computeIfAbsent(dim, k -> new java.util.ArrayList<>()).addAll(numbers)));
            return vars;
        }

        /** "<dimension>_<variable>" → id of the model's dimension variables (eb_dimensionvariable) whose number is asked (with or without "@"). */
        public static Map<String, Long> getVariablesId(Set varNumbers, Long modelId) {
            Map<String, Long> ids = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.entity.DynamicObject var : kd.bos.runner.Store.find("eb_dimensionvariable", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
                String number = var.getString("number");
                if (varNumbers.contains(number) || varNumbers.contains("@" + number)) {
                    ids.put(var.getString("dimension.number") + "_" + number, var.getLong("id"));
                }
            }
            return ids;
        }

        public static Map<Long, ReportVar.TemplateDataVarType> getTempDataVarTypeInfo(Long modelId, Set templateIds) {
            return null;
        }

        public static void getVarDimFromTemplateData(Object data, Map templateVarDim, boolean flag) {
        }

        /** Template id → dimension → the variables (members numbered "@...") the template's model quotes. */
        public static Map<Long, Map<String, List<String>>> getTemplateVarInfo(Set relTemplateIds) {
            Map<Long, Map<String, List<String>>> info = new java.util.HashMap<>();
            for (kd.bos.dataentity.entity.DynamicObject template : kd.bos.runner.Store.find("eb_templateentity", new kd.bos.orm.query.QFilter("id", "in", relTemplateIds), null, 0)) {
                Map<String, List<String>> byDim = new java.util.LinkedHashMap<>();
                String data = template.containsProperty("data") ? template.getString("data") : null;
                if (data != null && !data.isEmpty()) {
                    Map<String, Collection<kd.epm.eb.common.model.Member>> quoted = kd.epm.eb.spread.template.TemplateModelJSONUtil.parseITemplateModel(data).retrieveQuoteMembersWithScope();
                    if (quoted != null) {
                        quoted.forEach((dim, members) -> members.stream().filter(m -> m.getNumber() != null && m.getNumber().startsWith("@"))
                                .forEach(m -> byDim.computeIfAbsent(dim, k -> new java.util.ArrayList<>()).add(m.getNumber())));
                    }
                }
                info.put(template.getLong("id"), byDim);
            }
            return info;
        }

        public static boolean checkIsVar(Object memberNumber, Object dimNumber) {
            return false;
        }

        public static String getVarDisplayNumber() {
            return null;
        }

        public static Object getVarbaseforeb(Object quoteMembers) {
            return null;
        }

        public static String getVarDimName(String name, String number, String dimKey, Map varNumberNameMap) {
            return null;
        }

        public static Map<String, Map<String, String>> getVarIDNumberMap(String isNeedVar, Object modelId) {
            return null;
        }

        public static String checkVarOfAccountByDataSet(List accountNum, Long modelId, Object datasetID) {
            return null;
        }

        public static void selectApplyTempVarInfo(ColumnList columnList, List allDimConfig, Map varInfo) {
        }

        public static String checkVarAndRetErrMessage(Map dimVarInfo, Map varInfoList, Object errMessagePrefix, Object object2) {
            return null;
        }
    }

    public static class TemplateVarUtil {

        public static String checkVarInTemplate(Object bizModel, DynamicObjectCollection varEntryCollection, List templateIds, Set applyTemplateIds) {
            return null;
        }

        public static boolean isVarTemplate(ITemplateModel templateModel) {
            return false;
        }

        public static String checkVarInTemplate(Object taskPackage, Object bizModel, Object entries, Object object2, String scene) {
            return null;
        }

        public static boolean isReport(ITemplateModel templateModel) {
            return false;
        }

        public static boolean checkIsVar(IDimensionMember _member, String dimNumber) {
            return false;
        }

        public static void addVar2TreeEntryRoot(String isNeedVar, Object modelId, Object dimNumber, DynamicObjectCollection query, String onlySingle) {
        }

        public static String getVarNameID(boolean isName, String dimNumber, String number, String id, Map varNumberNameMap) {
            return null;
        }

        public static String checkAccountVar(ITemplateModel templateModel, Set pageViewDims, Set colDims, Set rowDims, boolean flag) {
            return null;
        }

        public static void addVar2DimLst(Long modelId, Object dimension, IDimensionMember member, Set memberSet, Set objects, Object object) {
        }

        public static void addVar2FixLookUp(String isNeedVar, Long modelId, IDimension dimension, Object memberNumber, List arrs) {
        }

        public static List<Member> getMemberVar(IModelCacheHelper modelCacheHelper, List numbers, String dimension, Map varNumberNameMap, Long viewId) {
            return null;
        }

        public static String checkAccountVar(ITemplateModel templateModel, Set pageDims, List colDims, List rowDims, boolean flag) {
            return null;
        }

        public static Map<Long, Map<String, List<String>>> getRefRptSchemeVars(Object templateIds) {
            return null;
        }
    }

    public static class TemplateDataVarType {

        public Object getData() {
            return null;
        }
    }

    public static class VarException extends RuntimeException {
    }
}
