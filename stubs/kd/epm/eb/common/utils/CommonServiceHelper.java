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

    public static void showErrorInfoFormWithTitle(IFormView view, ArrayList arrayList, Object object, String title, boolean flag) {
        showErrorInfoFormWithTitle(view, arrayList, object, title);
    }

    public static void showErrorInfoFormWithTitle(IFormView view, List submitErrorInfos, Object object, String title, boolean flag) {
        showErrorInfoFormWithTitle(view, submitErrorInfos, object, title);
    }

    public static void showConfirmForm(List checkBranchResult, Object decomposeSchemeEditPlugin, Object object, Object object2, String string) {
        // the confirm page eb_confirm with the check results, title and message; its answer comes back to the plug-in's callback
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_confirm");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("title", object);
        parameter.setCustomParam("errorMsg", checkBranchResult);
        parameter.setCustomParam("message", object2);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(decomposeSchemeEditPlugin, string));
        ((kd.bos.form.plugin.AbstractFormPlugin) decomposeSchemeEditPlugin).getView().showForm(parameter);
    }

    public static void dealExceptionNoShowForm(Object view, String string, Throwable ex) {
        dealException(view, string, (Throwable) ex);
    }

    public static void showErrorInfoFormWithTitle(Object view, List errorDetail, String filename, String messgae, boolean flag, boolean flag2) {
        showErrorInfoFormWithTitle(view, errorDetail, filename, messgae);
    }

    public static void dealExceptionNoShowForm(Object view, String string, IOException ex) {
        dealException(view, string, (Throwable) ex);
    }

    public static void dealExceptionNoShowForm(Object view, String string, RuntimeException runtimeException) {
        dealException(view, string, (Throwable) runtimeException);
    }

    public static void dealExceptionNoShowForm(Object view, String string, CloneNotSupportedException exp) {
        dealException(view, string, (Throwable) exp);
    }

    public static DynamicObject getDynamicObject(String string, String string2, Object object, String string3) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.runner.Store.query(string, string3,
                new kd.bos.orm.query.QFilter(string2, "=", object), null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        kd.bos.algo.RowMeta meta = ds.getRowMeta();
        while (ds.hasNext()) {
            kd.bos.algo.Row row = ds.next();
            Map<String, Object> map = new java.util.HashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                map.put(meta.getFieldName(i), row.get(meta.getFieldName(i)));
            }
            rows.add(map);
        }
        return rows;
    }

    public static void dealExceptionNoShowForm(Object view, String string, Exception e) {
    }

    public static <T> void buildDescartes(List<List<T>> members, Function<List<T>, Boolean> function) {

    }

    public static void showErrorInfoFormWithTitle(Object view, List errInfo, Object object, Object object2) { // the errors under their title
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_errorinfo");
        parameter.setCaption(object);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("title", object2);
        parameter.setCustomParam("errorInfo", errInfo);
        ((IFormView) view).showForm(parameter);
    }

    public static Object getStackTraceStr(Throwable t) {
        return null;
    }

    public static void handleLogBySign(Log log, String string, java.util.function.Supplier<String> function, String string2, String string3) {
    }

    public static int searchTreeNode(Object pageCache, TreeView leftTreeView, String treeNodeKey, String searchInfo) {
        return 0;
    }

    public static int nextOrBeforeMatchNode(Object pageCache, TreeView leftTreeView, String treeNodeKey, boolean flag) {
        return 0;
    }

    public static Object getValueFromDB(Object string, String string2, String string3, Object value) {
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

    public static void handleLog(Log log, Object object, Object object2) {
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

    public static void dealException(Object relationGraphPlugin, String string, KDBizException ex) {
        dealException(relationGraphPlugin, (Object) string, (Throwable) ex);
    }

    public static String getBizAppId4BGRP(Object view, Long modelId) {
        return null;
    }

    /** Shows the failure on the plug-in's (or the given) view: a business error as a tip, any other as an error. */
    public static void dealException(Object dimMemImportBasePlugin, Object string, Throwable ex) {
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
            view.showErrorNotification(string + ": " + ex);
        }
    }
}
