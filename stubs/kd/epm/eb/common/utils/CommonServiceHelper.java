// Stand-in, not the real class: only what this project calls, with plain defaults; transDataSet gives a DataSet's rows as maps (lower-case column names), getDynamicObject the first store row whose field has the value; dealException (and dealExceptionNoShowForm) shows the failure on the view (and prints its stack when RUNNER_LOG is set); showErrorInfoFormWithTitle (view, errors, caption, title) and showErrorInfoForm (view, errors, title) show the errors under the title on the error page eb_errorinfo; showConfirmForm shows the confirm page eb_confirm; buildIntArrays gives 0..n-1,
// changeIntArrays a list of indexes as an array.
package kd.epm.eb.common.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.epm.eb.common.enums.ShowTypeEnum;

public class CommonServiceHelper {

    public static String getStackTraceStr(Exception ex) {
        return null;
    }

    public static void showErrorInfoFormWithTitle(IFormView view, ArrayList errorInfos, Object caption, String title, boolean flag) {
        showErrorInfoFormWithTitle(view, errorInfos, caption, title);
    }

    public static void showErrorInfoFormWithTitle(IFormView view, List submitErrorInfos, Object caption, String title, boolean flag) {
        showErrorInfoFormWithTitle(view, submitErrorInfos, caption, title);
    }

    public static void showConfirmForm(List checkBranchResult, Object decomposeSchemeEditPlugin, Object title, Object message, String actionId) {
        // the confirm page eb_confirm with the check results, title and message; its answer comes back to the plug-in's callback
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_confirm");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorMsg", checkBranchResult);
        parameter.setCustomParam("message", message);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(decomposeSchemeEditPlugin, actionId));
        ((kd.bos.form.plugin.AbstractFormPlugin) decomposeSchemeEditPlugin).getView().showForm(parameter);
    }

    public static void dealExceptionNoShowForm(Object view, String methodName, Throwable ex) {
        dealException(view, methodName, ex);
    }

    public static void showErrorInfoFormWithTitle(Object view, List errorDetail, String filename, String messgae, boolean flag, boolean flag2) {
        showErrorInfoFormWithTitle(view, errorDetail, filename, messgae);
    }

    public static void dealExceptionNoShowForm(Object view, String methodName, IOException ex) {
        dealException(view, methodName, (Throwable) ex);
    }

    public static void dealExceptionNoShowForm(Object view, String methodName, RuntimeException ex) {
        dealException(view, methodName, (Throwable) ex);
    }

    public static void dealExceptionNoShowForm(Object view, String methodName, CloneNotSupportedException exp) {
        dealException(view, methodName, (Throwable) exp);
    }

    public static DynamicObject getDynamicObject(String entityName, String fieldName, Object fieldValue, String selectFields) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.runner.Store.query(entityName, selectFields,
                new kd.bos.orm.query.QFilter(fieldName, "=", fieldValue), null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        kd.bos.algo.RowMeta meta = ds.getRowMeta();
        while (ds.hasNext()) {
            kd.bos.algo.Row row = ds.next();
            Map<String, Object> rowMap = new java.util.HashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                rowMap.put(meta.getFieldName(i), row.get(meta.getFieldName(i)));
            }
            rows.add(rowMap);
        }
        return rows;
    }

    public static void dealExceptionNoShowForm(Object view, String methodName, Exception e) {
    }

    public static <T> void buildDescartes(List<List<T>> members, Function<List<T>, Boolean> handler) {

    }

    public static void showErrorInfoFormWithTitle(Object view, List errInfo, Object caption, Object title) { // the errors under their title
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_errorinfo");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorInfo", errInfo);
        ((IFormView) view).showForm(parameter);
    }

    public static Object getStackTraceStr(Throwable t) {
        return null;
    }

    public static void handleLogBySign(Log log, String sign, java.util.function.Supplier<String> messageSupplier, String className, String variableName) {
    }

    public static int searchTreeNode(Object pageCache, TreeView leftTreeView, String treeNodeKey, String searchInfo) {
        return 0;
    }

    public static int nextOrBeforeMatchNode(Object pageCache, TreeView leftTreeView, String treeNodeKey, boolean isBefore) {
        return 0;
    }

    public static Object getValueFromDB(Object entityName, String selectField, String filterFields, Object filterValues) {
        return null;
    }

    public static List<Integer> buildIntArrays(int rowCount) {
        return java.util.stream.IntStream.range(0, rowCount).boxed().collect(java.util.stream.Collectors.toList());
    }

    public static String[] changeStringArrays(Object modifKeys) {
        return null;
    }

    public static Set<String> changeLongNumToSet(Object longNumber) {
        return null;
    }

    public static void handleLog(Log log, Object tag, Object content) {
    }

    public static int[] changeIntArrays(Object rowIndexs) {
        return ((java.util.Collection<?>) rowIndexs).stream().mapToInt(i -> Integer.parseInt(i.toString())).toArray();
    }

    public static void showErrorInfoForm(Object view, Object resultInfo, Object errorCaption) {
        showErrorInfoFormWithTitle(view, (List) resultInfo, null, errorCaption);
    }

    public static IFormView getParentView(Object view) {
        return null;
    }

    public static String buildShowText(Object number, Object name, ShowTypeEnum showTypeEnum) {

        return null;
    }

    public static void dealException(Object relationGraphPlugin, String methodName, KDBizException ex) {
        dealException(relationGraphPlugin, (Object) methodName, (Throwable) ex);
    }

    public static String getBizAppId4BGRP(Object view, Long modelId) {
        return null;
    }

    /** Shows the failure on the plug-in's (or the given) view: a business error as a tip, any other as an error. */
    public static void dealException(Object dimMemImportBasePlugin, Object methodName, Throwable ex) {
        if (System.getenv("RUNNER_LOG") != null && ex != null) {
            ex.printStackTrace();
        }
        IFormView view = null;
        if (dimMemImportBasePlugin instanceof IFormView) {
            view = (IFormView) dimMemImportBasePlugin;
        } else if (dimMemImportBasePlugin != null) {
            try {
                java.lang.reflect.Method getView = dimMemImportBasePlugin.getClass().getMethod("getView");
                view = (IFormView) getView.invoke(dimMemImportBasePlugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                view = null;
            }
        }
        if (view == null || ex == null) {
            return;
        }
        if (ex instanceof KDBizException) {
            view.showTipNotification(ex.getMessage());
        } else {
            view.showErrorNotification(methodName + ": " + ex);
        }
    }
}
