/*
 * Lets a user build an analysis expression from data columns, arithmetic operators and one
 * optional function, and returns it to the parent view. Two model fields are kept in step: the raw
 * expression holds column codes such as A3 and function numbers, and the display field holds the
 * matching names. When the form is created, the custom params colIndexNameMap, expr and fm fill
 * the column tree, the function tree, both fields and the number-format controls. Both tree roots
 * are also written to the page cache as JSON, so that id-to-name lookups can rebuild them whenever
 * the fields are null. Button and tree-node clicks add or delete tokens in both fields, and the OK
 * button validates the expression before sending back expr, exprdisplay and a format pattern.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;

/**
 * 差异分析选择功能
 */
public class DiffExpressionEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    // <按钮key / 运算符>映射
    private static final Map<String, String> operationsMap = new HashMap<String, String>() {
        {
            // Keys are button control keys. registerListener attaches a listener to each of them,
            // and click inserts the mapped operator for any of these keys.
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("leftparentheses", "(");
            put("rightparentheses", ")");
        }
    };

    // <函数编码 / 函数名称>映射
    private static final Map<String, String> functionsMap = new LinkedHashMap<String, String>() {
        {
            // 目前仅支持同比、环比
            put(QuickAnalyzeActionEnum.YEAR_ON_YEAR.getNumber(), QuickAnalyzeActionEnum.YEAR_ON_YEAR.getName());
            // Only these two functions are offered. Because the map keeps insertion order, this
            // order is both the function tree order and the order in which getFunc searches.
            put(QuickAnalyzeActionEnum.MONTH_ON_MONTH.getNumber(), QuickAnalyzeActionEnum.MONTH_ON_MONTH.getName());
        }
    };

    // 左侧函数节点，排名、占比归组
    // 占比函数集合
    private static final List<String> RATIO_FUNCS = Lists.newArrayList(QuickAnalyzeActionEnum.RATIO_COL.getNumber(),
        QuickAnalyzeActionEnum.RATIO_ROW.getNumber(), QuickAnalyzeActionEnum.RATIO_SHEET.getNumber(),
        QuickAnalyzeActionEnum.RATIO_CURCOL_DMEM.getNumber(), QuickAnalyzeActionEnum.RATIO_CURROW_DMEM.getNumber(),
        QuickAnalyzeActionEnum.RATIO_CURSHEET_DMEM.getNumber());
    // 排名函数集合
    private static final List<String> RANK_FUNCS = Lists.newArrayList(QuickAnalyzeActionEnum.RANK_COL.getNumber(),
        QuickAnalyzeActionEnum.RANK_ROW.getNumber(), QuickAnalyzeActionEnum.RANK_SHEET.getNumber(),
        QuickAnalyzeActionEnum.RANK_CURCOL_DMEM.getNumber(), QuickAnalyzeActionEnum.RANK_CURROW_DMEM.getNumber(),
        QuickAnalyzeActionEnum.RANK_CURSHEET_DMEM.getNumber());

    /**
     * backSpaceExpression scans for these operators in this order. Parentheses are not listed, so
     * they are removed as ordinary space-separated tokens.
     */
    private static final String[] fieldList = {"+", "-", "*", "/"};

    private static final String KEY_EXPRDISPLAY = "textareafield";// 表达式编辑
    private static final String KEY_EXPR = "expr";// 表达式
    private final static String RADIOGROUP_FM = "radiogroup_fm";
    private final static String PRECISION_DECIMAL = "precision_decimal";
    private final static String PRECISION_PERCENT = "precision_percent";
    /**
     * Id shared by both tree roots. treeNodeClick ignores clicks on it.
     */
    private final static String ROOT_ID = "0";
    /**
     * Radio-group values for plain-decimal and percent formats. They are compared as strings
     * against type[0] from fmToType.
     */
    private final static String FM_DECIMAL = "1";
    private final static String FM_PERCENT = "2";
    private final static String TREEVIEW_DATACOL = "treeviewap";// 分析指标
    private final static String TREEVIEW_FUNCS = "treeviewap1";// 函数

    // 分析指标树 根
    private TreeNode treeRoot_dataCol = null;
    // 函数树 根
    private TreeNode treeRoot_funcs = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = null;
        // 注册 + - * / () 按钮的点击事件
        for (String key : operationsMap.keySet()) {
            // An operator button that is missing from the form is skipped and gets no listener.
            btn = getControl(key);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }
        addClickListeners("btnok", "btncancel", "backspace", "clr");

        ((TreeView)this.getView().getControl(TREEVIEW_DATACOL)).addTreeNodeClickListener(this);
        ((TreeView)this.getView().getControl(TREEVIEW_FUNCS)).addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null result means the colIndexNameMap param was absent, and then nothing below runs:
        // no trees, no field values and no cache entries.
        Map<String, String> dataColNamesMap = getDataColNamesMap();
        if (dataColNamesMap != null) {

            // The column tree is built before the functions are merged into dataColNamesMap below,
            // so it lists columns only.
            treeRoot_dataCol = buildTreeDataCol(dataColNamesMap);
            ((TreeView)this.getView().getControl(TREEVIEW_DATACOL)).addNode(this.treeRoot_dataCol);

            treeRoot_funcs = buildTreeFuncs(functionsMap);
            ((TreeView)this.getView().getControl(TREEVIEW_FUNCS)).addNode(this.treeRoot_funcs);

            String expr = (String)this.getView().getFormShowParameter().getCustomParams().get(KEY_EXPR);

            // 合并数据列映射表和函数映射表
            dataColNamesMap.putAll(functionsMap);
            // The merged map lets updateExpressionDisplay turn both column codes and function
            // numbers into names.
            String exprdisplay = DiffAnalyzeHelper.updateExpressionDisplay(expr, dataColNamesMap, null);

            getModel().setValue(KEY_EXPR, expr);
            getModel().setValue(KEY_EXPRDISPLAY, exprdisplay);

            // For example, fm "#,##0.00%" gives {2, 2}, which selects the percent option with a
            // precision of 2. A null fm leaves the format controls untouched.
            String fm = (String)this.getView().getFormShowParameter().getCustomParams().get("fm");
            int[] fmType = fmToType(fm);
            if (fmType != null && fmType.length == 2) {
                getModel().setValue(RADIOGROUP_FM, String.valueOf(fmType[0]));
                if (FM_DECIMAL.equals(String.valueOf(fmType[0]))) {
                    getModel().setValue(PRECISION_DECIMAL, fmType[1]);
                } else if (FM_PERCENT.equals(String.valueOf(fmType[0]))) {
                    getModel().setValue(PRECISION_PERCENT, fmType[1]);
                }
            }

            // Saved so that getTreeRoot_dataCol and getTreeRoot_funcs can restore the roots from
            // JSON when the fields are null.
            getPageCache().put("cache_treeRoot_dataCol", SerializationUtils.toJsonString(treeRoot_dataCol));
            getPageCache().put("cache_treeRoot_funcs", SerializationUtils.toJsonString(treeRoot_funcs));
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            closeAndReturn();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            this.getView().close();
        } else if ("clr".equalsIgnoreCase(key)) {
            getModel().setValue(KEY_EXPRDISPLAY, "");
            getModel().setValue(KEY_EXPR, "");
        } else if ("backspace".equalsIgnoreCase(key)) {
            // 如果当前有函数，表达式清空
            String expr = (String)getModel().getValue(KEY_EXPR);
            // An expression that contains a function is cleared as a whole rather than trimmed one
            // token at a time.
            if (getFunc(expr) != null) {
                getModel().setValue(KEY_EXPRDISPLAY, "");
                getModel().setValue(KEY_EXPR, "");
            } else {
                // Each field loses its own last token separately. They stay aligned because every
                // insertion adds one token to each field.
                backSpaceExpression(getView(), key, KEY_EXPR);
                backSpaceExpression(getView(), key, KEY_EXPRDISPLAY);
            }
        } else if (key != null) {
            // Only operator keys can reach this branch, because apart from the four keys above
            // they are the only ones registered in registerListener.
            insertExpression(key, operationsMap.get(key));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {

        // Root and blank ids are ignored. The group nodes ratioNode and rankNode pass this check,
        // but insertFuncs rejects them because they are not keys of functionsMap.
        if (e.getNodeId() == null || ROOT_ID.equals(e.getNodeId()) || "".equals(e.getNodeId().toString().trim())) {
            return;
        }
        String key = ((TreeView)e.getSource()).getKey();

        if (TREEVIEW_DATACOL.equals(key)) {
            insertDataCol(e.getNodeId().toString().trim());
        } else if (TREEVIEW_FUNCS.equals(key)) {
            insertFuncs(e.getNodeId().toString().trim());

        }
    }

    // 选择函数后，不可再选择别的函数，新选的函数替换原函数
    // 不允许中缀表达式嵌套到函数内
    private void insertFuncs(String func) {
        // Ids that are not function numbers, such as the group nodes, leave both fields unchanged.
        if (func == null || !functionsMap.containsKey(func)) {
            return;
        }
        String expr = (String)getModel().getValue(KEY_EXPR);
        String exprDisp = (String)getModel().getValue(KEY_EXPRDISPLAY);
        String funcInExpr = getFunc(expr);
        if (funcInExpr != null) {
            // When a function is already present, its number is swapped in the raw field and its
            // name in the display field, and the column argument is kept.
            getModel().setValue(KEY_EXPR, expr.replaceAll(funcInExpr, func));
            getModel().setValue(KEY_EXPRDISPLAY,
                exprDisp.replaceAll(QuickAnalyzeActionEnum.getNameByNumber(funcInExpr), QuickAnalyzeActionEnum.getNameByNumber(func)));
        } else {
            // With no function present, both fields are overwritten by the bare function, so any
            // infix expression typed so far is discarded.
            getModel().setValue(KEY_EXPR, func);
            getModel().setValue(KEY_EXPRDISPLAY, QuickAnalyzeActionEnum.getNameByNumber(func));
        }
    }

    // 向表达式中插入数据列
    // 有函数时，表达式变为 函数(数据列)，否则按普通数据列追加
    private void insertDataCol(String id) {

        String expr = (String)getModel().getValue(KEY_EXPR);

        String funcInExpr = getFunc(expr);
        if (funcInExpr != null) {
            // For function F and id A2 the raw field becomes "F ( A2 ) ". Any earlier argument is
            // replaced, so a function always wraps exactly one column.
            getModel().setValue(KEY_EXPR, funcInExpr + " ( " + id + " ) ");
            getModel().setValue(KEY_EXPRDISPLAY, QuickAnalyzeActionEnum.getNameByNumber(funcInExpr) + " ( " + transIDtoName(TREEVIEW_DATACOL, id) + " ) ");

        } else {
            // With no function present, the column is appended at the end of both fields. The
            // display field gets the column name looked up in the tree.
            insertExpression(this.getView(), TREEVIEW_DATACOL, KEY_EXPR, id);
            insertExpression(this.getView(), TREEVIEW_DATACOL, KEY_EXPRDISPLAY, transIDtoName(TREEVIEW_DATACOL, id));
        }
    }

    // 获取表达式中是否包含函数，包含返回
    private String getFunc(String expr) {

        if (expr != null) {
            // Returns the first function number, in functionsMap order, that occurs anywhere in
            // expr as a substring.
            for (String func : functionsMap.keySet()) {
                if (expr.indexOf(func) >= 0) {
                    return func;
                }
            }
        }
        return null;
    }

    private void closeAndReturn() {
        Map<String, String> map = new HashMap<String, String>();
        String exprdisplay = (String)getModel().getValue(KEY_EXPRDISPLAY);
        String expr = (String)getModel().getValue(KEY_EXPR);

        if (expr != null) {
            // A blank expression shows a tip and the view stays open.
            if (StringUtils.isBlank(expr)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("表达式不允许为空。", "DiffAnalyzePlugin_33", "epm-eb-formplugin", new Object[0]));
                return;
            }

            //函数表达式处理
            boolean validExpr = true;
            String func = getFunc(expr);
            if (func != null) {
                // Spaces are stripped first, so "F ( A3 ) " becomes "F(A3)" and matches. An
                // argument like A3+A4 does not match.
                validExpr = Pattern.matches("^" + func + "\\(" + "A" + "[0-9]*\\)$", expr.replaceAll(" ", ""));

            }
            // 校验中缀表达式语法
            else {
                try {
                    // Infix expressions are checked by FormulaEngine, and any exception it throws
                    // marks the expression invalid.
                    FormulaEngine.parseFormula(expr);
                } catch (Exception e) {
                    validExpr = false;
                }

            }
            if (!validExpr) {
                this.getView().showTipNotification(ResManager.loadKDString("表达式有误。", "DiffAnalyzePlugin_32", "epm-eb-formplugin", new Object[0]));
                return;
            }
            map.put(KEY_EXPR, expr);
            map.put("exprdisplay", exprdisplay);
            // Starts at 2, so when neither the decimal nor the percent option is chosen, no fm
            // entry is added and the zero check below passes.
            int index = 2;
            String fmDisplay = String.valueOf(getModel().getValue(RADIOGROUP_FM));
            if (FM_DECIMAL.equals(fmDisplay)) {
                String fmDecimal = String.valueOf(getModel().getValue(PRECISION_DECIMAL));
                index = Integer.parseInt(fmDecimal);
                map.put("fm", typeToFm(new int[] {Integer.parseInt(fmDisplay), index}));
            }
            if (FM_PERCENT.equals(fmDisplay)) {
                String fmDecimal = String.valueOf(getModel().getValue(PRECISION_PERCENT));
                index = Integer.parseInt(fmDecimal);
                map.put("fm", typeToFm(new int[] {Integer.parseInt(fmDisplay), index}));
            }
            // A precision of 0 in the chosen format stops the return with a tip.
            if (index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("小数保留的位数要大于0", "", "", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("表达式不允许为空。", "DiffAnalyzePlugin_33", "epm-eb-formplugin", new Object[0]));
        }
    }

    private TreeNode buildTreeDataCol(Map<String, String> idNameMap) {
        // Flat tree: the root has one child per column, keyed by its A-prefixed code.
        TreeNode treeRoot = new TreeNode(null, ROOT_ID, "Root");
        treeRoot.setIsOpened(true);
        if (idNameMap != null) {
            for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
                treeRoot.addChild(new TreeNode(treeRoot.getId(), entry.getKey(), entry.getValue()));
            }
        }
        return treeRoot;
    }

    // 构建函数树
    private TreeNode buildTreeFuncs(Map<String, String> idNameMap) {
        TreeNode treeRoot = new TreeNode(null, ROOT_ID, "Root");
        treeRoot.setIsOpened(true);
        if (idNameMap != null) {
            // Group nodes for ratio and rank functions. Each is attached under the root only if at
            // least one entry belongs to it.
            TreeNode ratioNode = new TreeNode(ROOT_ID, "ratioNode",
                ResManager.loadKDString("占比", "DiffMenuList_2", "epm-eb-spread", new Object[0]));
            TreeNode rankNode = new TreeNode(ROOT_ID, "rankNode",
                ResManager.loadKDString("排名", "DiffMenuList_5", "epm-eb-spread", new Object[0]));

            for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
                if (RATIO_FUNCS.contains(entry.getKey())) {
                    // Children of the group nodes are given the root's id as their parent id, even
                    // though they are added under the group node.
                    ratioNode.addChild(new TreeNode(treeRoot.getId(), entry.getKey(), entry.getValue()));
                } else if (RANK_FUNCS.contains(entry.getKey())) {
                    rankNode.addChild(new TreeNode(treeRoot.getId(), entry.getKey(), entry.getValue()));

                } else {
                    treeRoot.addChild(new TreeNode(treeRoot.getId(), entry.getKey(), entry.getValue()));
                }
            }
            // 归组函数
            if (ratioNode.getChildren() != null && ratioNode.getChildren().size() > 0) {
                treeRoot.addChild(ratioNode);
                ratioNode.setIsOpened(true);
            }
            if (rankNode.getChildren() != null && rankNode.getChildren().size() > 0) {
                treeRoot.addChild(rankNode);
                rankNode.setIsOpened(true);
            }
        }
        return treeRoot;
    }

    // 获取差异分析支持的数据列
    private Map<String, String> getDataColNamesMap() {
        String colIndexNameMapStr = (String)this.getView().getFormShowParameter().getCustomParams().get("colIndexNameMap");
        if (colIndexNameMapStr != null) {
            // Turns the JSON map from column index to name into an ordered map keyed by code. For
            // example, {"3":"Budget"} becomes {"A3":"Budget"}.
            Map<String, String> colIndexNameMap = (Map<String, String>)SerializationUtils.fromJsonString(colIndexNameMapStr, Map.class);
            Map<String, String> colNamesMap = new LinkedHashMap(colIndexNameMap.size());
            colIndexNameMap.forEach((k, v) -> {
                // 列序号加前缀作为数据列编码
                String replaced = colNamesMap.put("A" + k, v);
            });
            return colNamesMap;
        }
        return null;
    }

    // 获取函数key
    private Map<String, String> getFuncNamesMap() {
        // Keys this map by each function's name, and sets each value to getNameByNumber called on
        // that name.
        Map<String, String> colNamesMap = new HashMap(functionsMap.size());
        functionsMap.forEach((k, v) -> {
            String replaced = colNamesMap.put(v, QuickAnalyzeActionEnum.getNameByNumber(v));
        });
        return colNamesMap;
    }

    /**
     * Turns a format pattern into {type, precision}. For "#,##0.00%": the pattern ends with %, so
     * the type is percent; removing % leaves "#,##0.00", whose last dot is at index 5, so the
     * precision is 8-5-1 = 2. With no dot after index 0, the precision defaults to 2. A null
     * pattern gives null.
     */
    private int[] fmToType(String fm) {

        if (fm != null) {
            int[] type = new int[2];
            if (fm.endsWith("%")) {
                type[0] = Integer.parseInt(FM_PERCENT);
                fm = fm.replace("%", "");
            } else {
                type[0] = Integer.parseInt(FM_DECIMAL);
            }
            if (fm.indexOf(".") > 0) {
                type[1] = fm.length() - fm.lastIndexOf(".") - 1;
            } else {
                type[1] = 2;
            }
            return type;
        }
        return null;
    }

    /**
     * Reverse of fmToType. {1, 3} gives "#,##0.000", and {2, 0} gives "#,##0%". An array that is
     * not of length 2 gives null.
     */
    private String typeToFm(int[] type) {
        // 两个参数，一个是类型，一个是小数点保留
        if (type != null && type.length == 2) {
            boolean isRatio = FM_PERCENT.equals(String.valueOf(type[0]));
            StringBuilder sb = new StringBuilder();
            if (type[1] > 0) {
                sb.append("#,##0.");
                for (int i = 0; i < type[1]; i++) {
                    sb.append('0');
                }

            } else {
                sb.append("#,##0");
            }
            if (isRatio) {
                sb.append('%');
            }
            return sb.toString();
        }

        return null;
    }

    private String insertCharacter(String source, String insertText, int pos) {
        // A position past the end is clamped to the end, so insertText is appended.
        if (source.length() < pos) {
            pos = source.length();
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (i = 0; i < pos; i++) {
            sb.append(source.charAt(i));
        }
        sb.append(insertText);
        for (i = pos; i < source.length(); i++) {
            sb.append(source.charAt(i));
        }
        return sb.toString();
    }

    /**
     * A blank field takes the bare value. Otherwise the value is wrapped in spaces and appended,
     * for example "A1" plus "+" gives "A1 + ". The spaces separate tokens, and backSpaceExpression
     * depends on that when it splits.
     */
    private void insertExpression(IFormView view, String buttonKey, String textFieldKey, String value) {
        int pos = getCursorIndex(view, buttonKey, textFieldKey);
        String expression = (String)view.getModel().getValue(textFieldKey);
        if (StringUtils.isBlank(expression)) {
            expression = value;
        } else {
            String insertStr = " " + value + " ";
            expression = insertCharacter(expression, insertStr, pos);
        }
        view.getModel().setValue(textFieldKey, expression);
    }

    /**
     * Deletes the last token before the cursor, which is always the end of the text. Each operator
     * is checked in turn; if it occurs after index 0, the text is cut after its last occurrence,
     * and if only blanks remain the operator itself is the token. Then the last non-blank
     * space-separated piece is cut at its last occurrence. For example, "A1 + A2 " becomes "A1 +
     * ", and "A1 + " becomes "A1 ".
     */
    public void backSpaceExpression(IFormView view, String buttonKey, String textFieldKey) {
        String expression = (String)view.getModel().getValue(textFieldKey);
        if (StringUtils.isBlank(expression)) {
            return;
        }
        int cursorIndex = getCursorIndex(view, buttonKey, textFieldKey);
        String PART1 = expression.substring(0, cursorIndex);
        String PART2 = expression.substring(cursorIndex);
        String partDel = PART1;
        for (String operator : fieldList) {
            int lastIndex = partDel.lastIndexOf(operator);
            if (lastIndex > 0) {
                partDel = partDel.substring(lastIndex + operator.length());
                if ("".equals(partDel.trim())) {
                    partDel = operator;
                    break;
                }
            }
        }
        String[] partDelSplit = partDel.split(" ");
        for (int j = partDelSplit.length - 1; j >= 0; j--) {
            if (!"".equals(partDelSplit[j].trim())) {
                partDel = partDelSplit[j];
                break;
            }
        }
        expression = PART1.substring(0, PART1.lastIndexOf(partDel)) + PART2;
        view.getModel().setValue(textFieldKey, expression);
    }

    private int getCursorIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = (String)view.getModel().getValue(textFieldKey);
        // The cursor is taken as the text length, or 0 when blank, so inserts always append and
        // deletes always work from the end.
        return StringUtils.isBlank(textValue) ? 0 : textValue.length();
    }

    private void insertExpression(String buttonKey, String value) {

        // The raw field always receives the value itself. For tree keys the display field receives
        // the node name; for operators it receives the same symbol.
        insertExpression(this.getView(), buttonKey, KEY_EXPR, value);

        if (TREEVIEW_DATACOL.equals(buttonKey) || TREEVIEW_FUNCS.equals(buttonKey)) {
            insertExpression(this.getView(), buttonKey, KEY_EXPRDISPLAY, transIDtoName(buttonKey, value));
        } else {
            insertExpression(this.getView(), buttonKey, KEY_EXPRDISPLAY, value);
        }
    }

    private String transIDtoName(String treeKey, String id) {
        TreeNode root = null;
        if (TREEVIEW_DATACOL.equals(treeKey)) {
            root = getTreeRoot_dataCol();
        } else if (TREEVIEW_FUNCS.equals(treeKey)) {
            root = getTreeRoot_funcs();
        }
        if (root != null) {
            // Returns the node's text, or null when the tree cannot be restored from the page
            // cache or the id is not found, in which case the display field gets that null.
            TreeNode treeNode = root.getTreeNode(id, 5);
            if (treeNode != null) {
                return treeNode.getText();
            }
        }

        return null;
    }

    private TreeNode getTreeRoot_dataCol() {
        // Rebuilt from the page-cache JSON only when the field is null. It stays null if
        // afterCreateNewData never cached a tree.
        if (treeRoot_dataCol == null) {
            Object cache_treeRoot_dataCol = getPageCache().get("cache_treeRoot_dataCol");
            if (cache_treeRoot_dataCol != null) {
                treeRoot_dataCol = (TreeNode)SerializationUtils.fromJsonString((String)cache_treeRoot_dataCol, TreeNode.class);
            }
        }

        return treeRoot_dataCol;
    }

    private TreeNode getTreeRoot_funcs() {
        // Same lazy restore for the function tree, using its own cache key.
        if (treeRoot_funcs == null) {
            Object cache_treeRoot_funcs = getPageCache().get("cache_treeRoot_funcs");
            if (cache_treeRoot_funcs != null) {
                treeRoot_funcs = (TreeNode)SerializationUtils.fromJsonString((String)cache_treeRoot_funcs, TreeNode.class);
            }
        }

        return treeRoot_funcs;
    }

}
