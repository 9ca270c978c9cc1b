/*
 * Dialog that creates or renames one business-plan tab of an apply template. The opener passes the
 * tab being edited (curBizPlanTabKey plus its serialized config), the whole column list, and the
 * saveStatus/isEdit flags. afterCreateNewData fills number and name from that config. The confirm
 * button checks the typed name for forbidden characters, then checks number and name for
 * duplicates against every tab in the column list. If the checks pass, it returns the updated or
 * newly created BizTableConfig to the parent and closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 业务计划编辑
 */
public class ApplyTemplateBizPlanEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnconfirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String curBizPlanTabKey = (String) this.getFormCustomParam("curBizPlanTabKey");
        if (StringUtils.isNotEmpty(curBizPlanTabKey)) {
            BizTableConfig bizTableConfig = SerializationUtils.fromJsonString((String) this.getFormCustomParam("curBizPlanTableConfig"), BizTableConfig.class);

            this.getModel().setValue("number", bizTableConfig.getTabNumber());
            this.getModel().setValue("name", bizTableConfig.getTabName());
            // 默认页签编码不可编辑
            Boolean saveStatus = (Boolean) this.getFormCustomParam("saveStatus");
            // The number stays locked for the "default" tab or when saveStatus is false; otherwise
            // it can be edited.
            if ("default".equals(bizTableConfig.getTabNumber()) || !saveStatus) {
                this.getView().setEnable(false, "number");
            } else {
                this.getView().setEnable(true, "number");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnconfirm".equals(key)) {
            String curBizPlanTabKey = (String) this.getFormCustomParam("curBizPlanTabKey");
            ColumnList columnList = SerializationUtils.fromJsonString((String) this.getFormCustomParam("columnList"), ColumnList.class);
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            // 查找当前页签的配置
            Optional<BizTableConfig> first = bizTableConfigList.stream().filter(e -> curBizPlanTabKey != null && curBizPlanTabKey.equals(e.getTabKey())).findFirst();
            String tabName = "";
            if (first.isPresent()) {
                BizTableConfig bizTableConfig = first.get();
                tabName = bizTableConfig.getTabName();
            }

            Boolean isEdit = (Boolean) this.getFormCustomParam("isEdit");
            BizTableConfig bizTableConfig;
            if (StringUtils.isNotEmpty(curBizPlanTabKey)) {
                bizTableConfig = SerializationUtils.fromJsonString((String) this.getFormCustomParam("curBizPlanTableConfig"), BizTableConfig.class);
            } else {
                // With no tab key this is a new tab, keyed by a freshly generated id in lower
                // case.
                bizTableConfig = new BizTableConfig(GlobalIdUtil.genStringId().toLowerCase());
            }
            String number = (String) this.getModel().getValue("number");
            String name = (String) this.getModel().getValue("name");
            if (name != null) {
                // An illegal character throws, which aborts the click before any duplicate check
                // or return.
                this.checkIllegalCharacter(name);
            }
            List<BizTableConfig> collectNumber = bizTableConfigList.stream().filter(e -> e.getTabNumber().equals(number)).collect(Collectors.toList());
            List<BizTableConfig> collectName = bizTableConfigList.stream().filter(e -> e.getTabName().equals(name)).collect(Collectors.toList());

            // Duplicate numbers are rejected only for new tabs; in edit mode any number passes
            // this check.
            if (collectNumber.size() > 0 && !isEdit) {
                this.getView().showErrorNotification(ResManager.loadResFormat(
                    "编码已存在请重新修改编码！", "ApplyTemplateBizPlanEditPlugin_02", "epm-eb-formplugin"));
            } else if (collectName.size() > 0 && !isEdit || (!tabName.equals(name) && isEdit && collectName.size() >= 1)) {
                this.getView().showErrorNotification(ResManager.loadResFormat(
                    "名称已存在请重新修改名称！", "ApplyTemplateBizPlanEditPlugin_01", "epm-eb-formplugin"));
            } else {
                // Only reached after all checks pass; the returned config carries the typed number
                // and name.
                bizTableConfig.setTabNumber(number);
                bizTableConfig.setTabName(name);
                this.getView().returnDataToParent(bizTableConfig);
                this.getView().close();
            }
        }
    }

    private void checkIllegalCharacter(String nameStr) {
        // Forbidden characters are backslash, slash, ?, *, [, ], the full-width brackets 【 and 】,
        // 、, :, and the full-width ？ and ：.
        String regex = "[\\\\/\\?\\*\\[\\]【】、:？：]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(nameStr);
        StringBuilder specialChars = new StringBuilder();
        // Every match is collected in order so the message lists all offending characters, e.g.
        // "a/b?c" reports "/?".
        while (matcher.find()) {
            specialChars.append(matcher.group());
        }
        if (specialChars.length() > 0) {
            throw new KDBizException(ResManager.loadResFormat("业务计划表单名称“%1”中不能包含“%2”特殊符号。", "ApplyTemplateMasterEditPlugin_26", "epm-eb-formplugin", nameStr, specialChars.toString()));
        }
    }
}
