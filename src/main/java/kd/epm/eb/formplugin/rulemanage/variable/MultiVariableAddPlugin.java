/*
 * Backs a dialog that creates year-offset period variables in bulk for one model and dimension. On
 * new data it copies the model, the dimension and an optional group type from the caller's custom
 * parameters, and fills three help-text fields. Clicking btnok runs handleSaveVariable, which
 * parses the comma-separated offsets and checks each one. For each offset it builds one parent
 * eb_periodvariable object, then asks VariableUtils.setChildrens for that parent's half-year,
 * quarter and month children. Everything is written in a single save only when every offset
 * passes; the first rejected offset returns before anything is saved.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量新增期间变量插件
 */
public class MultiVariableAddPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(MultiVariableAddPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the confirm button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // handleSaveVariable and getModelId later read the id of these two fields, so the caller
        // must pass both model and dimension.
        this.getModel().setValue("model", formShowParameter.getCustomParam("model"));
        this.getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
        String grouptype = (String)formShowParameter.getCustomParam("grouptype");
        if (StringUtils.isNotEmpty(grouptype)) {
            this.getModel().setValue("grouptype", grouptype);
            // When the caller fixes the group type, the field is locked so the user cannot change
            // it here.
            this.getView().setEnable(Boolean.FALSE, new String[]{"grouptype"});
        }
        //  1.输入[-100~100]的整数，成员间以","隔开，如-2,-1,2；
        this.getModel().setValue("textfield1", ResManager.loadKDString("1.输入[-100~100]的整数，成员间以\",\"隔开，如-2,-1,2；", "MultiVariableAddPlugin_7", "epm-eb-formplugin"));
        //  2.新增变量后将生成以@BaseY为基准年的偏移变量，在预算模板、业务规则选择期间变量可选择年变量对应偏移变量的下级成员；
        this.getModel().setValue("textfield2", ResManager.loadKDString("2.新增变量后将生成以@BaseY为基准年的偏移变量，在预算模板、业务规则选择期间变量可选择年变量对应偏移变量的下级成员；", "MultiVariableAddPlugin_8", "epm-eb-formplugin"));
		//  3.业务规则使用年变量后，需在业务规则变量赋值界面对基准年@BaseY进行赋值。
        this.getModel().setValue("textfield3", ResManager.loadKDString("3.业务规则使用年变量后，需在业务规则变量赋值界面对基准年@BaseY进行赋值。", "MultiVariableAddPlugin_9", "epm-eb-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                // On failure handleSaveVariable has already shown its own tip, so the dialog
                // simply stays open for correction.
                boolean result = this.handleSaveVariable();
                if (result) {
                    getView().getParentView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击确认后对变量进行保存，并对该变量关联的月度、季度变量，上下半年变量进行保存
     * @return 验证是否通过
     */
    private boolean handleSaveVariable() {
        // Expected input is a comma-separated list such as "-2,-1,2".
        String offsetrange = (String)this.getModel().getValue("offsetrange");
        if (StringUtils.isEmpty(offsetrange)) {
            this.getView().showTipNotification(ResManager.loadKDString("偏移范围不能为空。", "MultiVariableAddPlugin_5", "epm-eb-formplugin"));
            return Boolean.FALSE;
        } else {
            String[] offsetArray = offsetrange.split(",");
            // Duplicate entries are dropped before validation, so "2,2,-3" is handled as [2, -3];
            // split discards trailing empty parts, but an inner empty part such as the one in
            // "2,,3" stays in the list.
            List<String> offsetList = Arrays.asList(offsetArray).stream().distinct().collect(Collectors.toList());
            // One set collects the parents and children for all offsets, so the whole batch is
            // saved together at the end.
            Set<DynamicObject> saves = new HashSet<>(offsetArray.length);
            for (String offsetString : offsetList) {
                // Only all-digit strings or a "-" followed by digits pass; " 2" or "a" get the
                // invalid-character tip. An empty string or a lone "-" also matches, but
                // Integer.valueOf then throws.
                if (Pattern.matches("^[0-9]*|-[0-9]*$", offsetString)) {
                    Integer offset = null;
                    try {
                        // Overflowing input such as "99999999999" passes the pattern but fails
                        // here, and gets the same range tip as an empty part or a lone "-".
                        offset = Integer.valueOf(offsetString);
                    } catch (NumberFormatException e) {
                        log.info("number数据转换异常：%s", offsetString);
                        this.getView().showTipNotification(ResManager.loadKDString("数值范围应为-100至100。", "MultiVariableAddPlugin_3", "epm-eb-formplugin"));
                        return Boolean.FALSE;
                    }
                    // Offsets 0 and 1 are reported as already existing without querying the store.
                    if (offset == 0 || offset == 1) {
                        this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，请勿重复新增。", "MultiVariableAddPlugin_6", "epm-eb-formplugin",offset));
                        return Boolean.FALSE;
                    }
                    //非0值 重新组装编码 >0 向后 @NextY01
                    String number = "";
                    StringBuilder year = new StringBuilder();
                    ILocaleString preName;
                    ILocaleString suffixName;
                    // The code pads single digits to two: 5 gives "@NextY05", 12 gives "@NextY12",
                    // -3 gives "@LastY03" and -100 gives "@LastY100". Any value above 100 or below
                    // -100 falls to the final else.
                    if (offset > 0 && offset < 10) {
                        number =  "@NextY0"+offset;
                        preName = ResManager.getLocaleString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin");
                        suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                    } else if (offset >= 10 && offset <= 100) {
                        number = "@NextY"+offset;
                        preName = ResManager.getLocaleString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin");
                        suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                    } else if (offset > -10 && offset < 0) {
                        number = "@LastY0"+Math.abs(offset);
                        preName = ResManager.getLocaleString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin");
                        suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                    } else if (offset >= -100 && offset <= -10) {
                        number = "@LastY"+Math.abs(offset);
                        preName = ResManager.getLocaleString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin");
                        suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("数值范围应为-100至100。", "MultiVariableAddPlugin_3", "epm-eb-formplugin"));
                        return Boolean.FALSE;
                    }
                    DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
                    // An existing code aborts the whole batch, including offsets already built
                    // into saves during earlier iterations, because the save happens only after
                    // the loop.
                    if (checkVariable(dimension.getLong("id"), number)) {
                        log.info("编码：%s已存在，跳过", number);
                        this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，请勿重复新增。", "MultiVariableAddPlugin_6", "epm-eb-formplugin",offset));
                        return Boolean.FALSE;
                    }
                    //生成变量名称：首位偏移量+偏移量+年
                    ILocaleString nameLocal = ResManager.getLocaleString("%1%2%3",  "VariableUtils_5", "epm-eb-formplugin");//获取国际化对象
                    for (Map.Entry<String, String> entry : nameLocal.entrySet()) {
                        String lang = entry.getKey();
                        String preNameString = preName.get(lang);
                        String suffixNameString = suffixName.get(lang);
                        String value = entry.getValue();

                        if (!kd.epm.eb.common.utils.StringUtils.isEmpty(preNameString) && !kd.epm.eb.common.utils.StringUtils.isEmpty(suffixNameString)) {
                            value = value
                                    .replaceFirst("%1",preNameString)
                                    .replaceFirst("%2",String.valueOf(Math.abs(offset)))
                                    .replaceFirst("%3",suffixNameString);
                        }else{
                            value = "";
                        }
                        nameLocal.setItem(lang, value);
                    }
                    // The parent variable gets period type 0 (all types), the dynamic group type
                    // 2, the raw signed offset and a fresh global id. Its children then use that
                    // id as their parentId.
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
                    long id = GlobalIdUtil.genGlobalLongId();
                    object.set("id", id);
                    object.set("number", number);
                    object.set("name", nameLocal);
                    object.set("dimension", dimension.getLong("id"));
                    object.set("periodtype", 0);//所有类型
                    object.set("grouptype", 2);//动态
                    object.set("offset", offset);
                    object.set("createtime", new Date(System.currentTimeMillis()));
                    object.set("creater", getUserId());
                    object.set("model", this.getModel().getValue("model"));
                    object.set("parentid", '0');
                    saves.add(object);
                    //构造该变量的子级变量
                    VariableUtils.setChildrens(number, nameLocal,dimension.getString("id"),0,saves, getModelId(), getUserId(), id);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("偏移量不能录入除数值及“,”以外的字符或文字。", "MultiVariableAddPlugin_4", "epm-eb-formplugin"));
                    return Boolean.FALSE;
                }
            }
            // This line is reached only when every offset passed, so a batch is either saved in
            // full or not at all.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[saves.size()]));
        }
        return Boolean.TRUE;
    }

    /**
     * 查询变量是否存在
     * @param dimensionId 维度id
     * @param number 变量编码
     * @return 是否存在
     */
    private Boolean checkVariable(Long dimensionId,String number) {
        // A variable counts as existing when model, dimension and code all match; the same code
        // under another dimension does not count.
        return QueryServiceHelper.exists("eb_periodvariable",new QFilter("model", "=", getModelId()).and("dimension","=",dimensionId).and("number", "=", number).toArray());
    }

    @Override
    public Long getModelId() {
        // The model field holds a DynamicObject; checkVariable and setChildrens both get the model
        // id through this method.
        DynamicObject modelDoj = (DynamicObject)this.getModel().getValue("model");
        return modelDoj.getLong("id");
    }
}
