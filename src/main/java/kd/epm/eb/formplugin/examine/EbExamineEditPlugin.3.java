package kd.epm.eb.formplugin.examine;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the examine-rule edit page. It renders the current rule model as Vue HTML inside
 * the custom control "customcontrolap", and handles that control's clicks through the listener
 * interfaces it implements.
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {

    /**
     * 根据模型生成HTML，并更新到自定义控件
     *
     * @param examineModelPojo 规则配置模型
     * @param formView 考核规则编辑页面视图
     */
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {
        // Dimensions and views are looked up through this cache. Every dimension key and view id
        // referenced by the model must resolve here, or rendering fails or shows an empty prefix.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 消息Msg
        AtomicReference<String> msg = new AtomicReference<>("");
        // 填充元素pojo，返回html片段
        String htmlString = LambdaUtils.get(() -> {
            // 元素列表，后续用于解析成html片段
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            // 父层元素
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                // This is the single root of the tree. Every other element hangs from it directly
                // or indirectly, and each element is appended to the list after its parent.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 唯一Key
                elementPojo.setUniqueKeyString("ORIGIN_STRING");
                // 样式
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                // 宽度释放
                stylePojo.setWidthString("100%");
                // In view status the root is faded and gets pointer-events none. Pointer-events is
                // inherited in CSS, so every onclick handler below is inert too, and the page
                // becomes read-only without removing any handlers.
                if (isViewStatus()) {
                    // 透明度
                    stylePojo.setOpacityString("0.6");
                    // 指针不可点击
                    stylePojo.setPointerEventsString("none");
                }
                // 背景色
                stylePojo.setBackgroundColorString("white");
                // 文字不换行
                stylePojo.setWhiteSpaceString("nowrap");
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                // This is the row for the check-group section. The row built next, for dimension
                // ranges, is its sibling under the same root.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 行高
                stylePojo.setLineHeightString("20px");
                // 左侧边距
                stylePojo.setLeftString("10px");
                // 宽度释放
                stylePojo.setWidthString("100%");
                // 文字自动换行
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层-左侧-部分1
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 内容 勾稽分组
                elementPojo.setValueString(ResManager.loadKDString("勾稽分组","EbExamineEditPlugin_37","epm-eb-formplugin" ,new Object[0]));
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                // 父层元素
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo1Sub2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 行高
                stylePojo.setLineHeightString("20px");
                // 左侧边距
                stylePojo.setLeftString("10px");
                // 宽度释放
                stylePojo.setWidthString("100%");
                // 文字自动换行
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层-勾稽分组
            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {
                // 第二层
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 第三层
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    String groupName;
                    // showType "1" shows the name and "2" shows the number. Any other value,
                    // including null, shows "name:number". For example, name Sales and number S01
                    // give "Sales:S01". The same rule is repeated for dimensions, views and
                    // members.
                    if ("1".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getName();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getNumber();
                    } else {
                        groupName = examineGroup.getName() + ":" + examineGroup.getNumber();
                    }
                    elementPojo.setValueString(groupName);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 鼠标变手
                    stylePojo.setCursorString("pointer");
                    // 字体颜色蓝色
                    stylePojo.setColorString("#5582F3");
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The group is passed to the script as Base64 of its JSON. The standard
                        // Base64 alphabet has no quote characters, so names containing quotes or
                        // line breaks cannot end the single-quoted JS literal early.
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));",
                                        "clickExamineGroup",
                                        StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // {
                // 第三层
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("{");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // xxx(xxx.xxx,xxx.xxx)
                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    // 第三层
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 维度
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                        // 内容
                        String dimName = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }
                        elementPojo.setValueString(dimName + "(");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 范围
                    // 排除移除
                    List<MemberCondition> normalList = entry.getValue().stream().filter(e -> e.getRemoveBoolean() == null || e.getRemoveBoolean().equals(Boolean.FALSE)).collect(Collectors.toList());
                    // This counter tracks the 1-based position in normalList, so the " , "
                    // separator goes only between members. Three members give two separators and
                    // no trailing one.
                    int curr = 0;
                    // xxx.xxx
                    for (MemberCondition memberCondition : normalList) {
                        curr++;
                        // viewName:
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 视图
                            String name = "";
                            // A view prefix is shown only when a view id is present and the view
                            // resolves. Otherwise an empty inline element is still added so the
                            // sequence stays the same.
                            if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                // The view id is parsed with Long.parseLong. A non-numeric id
                                // throws NumberFormatException out of this lambda.
                                View view = modelCacheHelper.getDimension(entry.getKey()).getView(Long.parseLong(memberCondition.getViewId()));
                                if (view != null) {
                                    if ("1".equals(examineModelPojo.getShowType())) {
                                        name = view.getName();
                                    } else if ("2".equals(examineModelPojo.getShowType())) {
                                        name = view.getNumber();
                                    } else {
                                        name = view.getName() + ":" + view.getNumber();
                                    }
                                    name = name + ":";
                                }
                            }
                            // 内容
                            elementPojo.setValueString(name);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            // 灰色
                            stylePojo.setColorString("#989898");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // memberName
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // 内容
                            elementPojo.setValueString(name + "." + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 非最后一个成员增加分割符(, )
                        if (curr != normalList.size()) {
                            // 第四层
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 内容
                                elementPojo.setValueString(" , ");
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                        }
                    }
                    // Removed conditions are rendered after the kept ones, inside a red ", Remove(
                    // ... )" wrapper. For example: "Entity(E1.Self , E2.Children, Remove( E3.Self
                    // ))".
                    List<MemberCondition> removeList = entry.getValue().stream().filter(e -> e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE)).collect(Collectors.toList());
                    // The same counter is reused for removeList positions. It must be reset so
                    // that separators are placed against removeList.size().
                    curr = 0;
                    // remove
                    if (!removeList.isEmpty()) {
                        // 第四层
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(", Remove( ");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // xxx.xxx
                        for (MemberCondition memberCondition : removeList) {
                            curr++;
                            // viewName:
                            ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 视图
                                String name = "";
                                if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                    View view = modelCacheHelper.getDimension(entry.getKey()).getView(Long.parseLong(memberCondition.getViewId()));
                                    if (view != null) {
                                        if ("1".equals(examineModelPojo.getShowType())) {
                                            name = view.getName();
                                        } else if ("2".equals(examineModelPojo.getShowType())) {
                                            name = view.getNumber();
                                        } else {
                                            name = view.getName() + ":" + view.getNumber();
                                        }
                                        name = name + ":";
                                    }
                                }
                                // 内容
                                elementPojo.setValueString(name);
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                // 灰色
                                stylePojo.setColorString("#989898");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                            // 第四层
                            // memberName
                            ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 成员
                                String name = "";
                                if ("1".equals(examineModelPojo.getShowType())) {
                                    name = memberCondition.getName();
                                } else if ("2".equals(examineModelPojo.getShowType())) {
                                    name = memberCondition.getNumber();
                                } else {
                                    name = memberCondition.getName() + ":" + memberCondition.getNumber();
                                }
                                // 内容
                                elementPojo.setValueString(name + "." + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                            // 最后一个成员不需要增加分割符(, )
                            if (curr != removeList.size()) {
                                // 第四层
                                LambdaUtils.get(() -> {
                                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                    // 内容
                                    elementPojo.setValueString(" , ");
                                    // 样式
                                    StylePojo stylePojo = new StylePojo();
                                    // 行内元素
                                    stylePojo.setDisplayString("inline");
                                    elementPojo.setStylePojo(stylePojo);
                                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                    // 添加到列表
                                    elementPojoList.add(elementPojo);
                                    return elementPojo;
                                });
                            }
                        }
                        // )
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(" )");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }
                    // xxx)
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(")");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
                // }
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("}");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // X
                LambdaUtils.get(() -> {
                    // The delete icon sends only the group id to the front end as the
                    // delExamineGroup event. The id is inserted into the quoted literal as it is.
                    ElementPojo elementPojo = ElementUtils.create("i");
                    // 类
                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));",
                                        "delExamineGroup", examineGroup.getId()
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 间隔
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("&nbsp");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
            }
            // 第一层-维度范围
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 内容 维度范围
                elementPojo.setValueString(ResManager.loadKDString("维度范围","EbExamineEditPlugin_39","epm-eb-formplugin",new Object[0]));
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // A one-slot array is used because a lambda can only capture effectively final locals.
            // It makes sure the missing-view notification appears at most once per call, however
            // many members fail.
            boolean[] hasToast = {false};
            // 维度列表
            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {
                // 第二层
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub2);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 第三层
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    // The dimension label here comes from the range pojo's own name and number,
                    // not from the cache.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容 xxx
                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }
                    elementPojo.setValueString(dimName);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 鼠标变手
                    stylePojo.setCursorString("pointer");
                    // 字体颜色蓝色
                    stylePojo.setColorString("#5582F3");
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));",
                                        "clickExamineRangePojo",
                                        StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // {
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("{");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                /* 1☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 成员范围变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★1 */
                // 排除移除
                List<MemberCondition> normalList = examineRangePojo.getExamineRangeMemberConditionList().stream().filter(e -> e.getRemoveBoolean() == null || e.getRemoveBoolean().equals(Boolean.FALSE)).collect(Collectors.toList());
                int curr = 0;
                // xxx.xxx
                for (MemberCondition memberCondition : normalList) {
                    curr++;
                    // viewName:
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 视图
                        String name = "";
                        // A missing or invalid view is only logged and reported once. The member
                        // is still rendered, without a view prefix.
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            View view = null;
                            // 容错：视图取不到时只提示一次
                            try {
                                // The dimension is looked up by the range's number string. A cache
                                // miss, a missing view or a bad id all land in the catch block.
                                view = modelCacheHelper.getDimension(examineRangePojo.getNumberString()).getView(Long.parseLong(memberCondition.getViewId()));
                            } catch (Exception e) {
                                // Errors are swallowed so that one broken view does not stop the
                                // rest of the rule from rendering.
                                log.error(e);
                                if (!hasToast[0]) {
                                    getView().showErrorNotification(ResManager.loadResFormat("成员【%1】对应的视图不存在，请检查。","EbExamineEditPlugin_76","epm-eb-formplugin",new Object[]{memberCondition.getNumber()}));
                                    hasToast[0] = true;
                                }
                            }
                            if (view != null) {
                                if ("1".equals(examineModelPojo.getShowType())) {
                                    name = view.getName();
                                } else if ("2".equals(examineModelPojo.getShowType())) {
                                    name = view.getNumber();
                                } else {
                                    name = view.getName() + ":" + view.getNumber();
                                }
                                name = name + ":";
                            }
                        }
                        // 内容
                        elementPojo.setValueString(name);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        // 灰色
                        stylePojo.setColorString("#989898");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // memberName
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 成员
                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }
                        // 内容
                        elementPojo.setValueString(name + ".");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 范围名称
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 成员范围枚举
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        // 内容
                        elementPojo.setValueString(rangeByVal.getName());
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // X
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        // 类
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        // 事件
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            // 公共事件
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            // 阻止冒泡
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                            // 脚本列表
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(
                                    StrUtils.format(
                                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                            "delMember", examineRangePojo.getNumberString(), memberCondition.getId()
                                    )
                            );
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            // 增加事件
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        // 填充到元素
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 非最后一个成员增加分割符(, )
                    if (curr != normalList.size()) {
                        // 第三层
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(" , ");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }
                }
                /* 2☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 成员移除变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★2 */
                List<MemberCondition> removeList = examineRangePojo.getExamineRangeMemberConditionList().stream().filter(e -> e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE)).collect(Collectors.toList());
                // Reset before the removed list so that positions are counted within removeList
                // only.
                curr = 0;
                // remove
                if (!removeList.isEmpty()) {
                    // 第三层
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(", Remove( ");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // xxx.xxx
                    for (MemberCondition memberCondition : removeList) {
                        curr++;
                        // viewName:
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 视图
                            String name = "";
                            // On this path the view lookup has no try/catch. Any exception from
                            // the cache or from parsing propagates.
                            if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                View view = modelCacheHelper.getDimension(examineRangePojo.getNumberString()).getView(Long.parseLong(memberCondition.getViewId()));
                                if (view != null) {
                                    if ("1".equals(examineModelPojo.getShowType())) {
                                        name = view.getName();
                                    } else if ("2".equals(examineModelPojo.getShowType())) {
                                        name = view.getNumber();
                                    } else {
                                        name = view.getName() + ":" + view.getNumber();
                                    }
                                    name = name + ":";
                                }
                            }
                            // 内容
                            elementPojo.setValueString(name);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            // 灰色
                            stylePojo.setColorString("#989898");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // memberName
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // 内容
                            elementPojo.setValueString(name + ".");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // 范围名称
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员范围枚举
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                            // 内容
                            elementPojo.setValueString(rangeByVal.getName());
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // X
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.create("i");
                            // 类
                            List<String> classStringList = new ArrayList<>(16);
                            classStringList.add("el-icon-circle-close");
                            elementPojo.setClassStringList(classStringList);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            // 事件
                            Map<String, String> attributeMap = new LinkedHashMap<>(16);
                            LambdaUtils.run(() -> {
                                // 公共事件
                                EventPojo eventPojo = new EventPojo();
                                eventPojo.setPageIdString(formView.getPageId());
                                eventPojo.setCustomControlKeyString("customcontrolap");
                                // 阻止冒泡
                                eventPojo.setPreventDefaultBoolean(true);
                                eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                                // 脚本列表
                                EvalPojo evalPojo = new EvalPojo();
                                List<String> evalStringList = new ArrayList<>(16);
                                evalStringList.add(
                                        StrUtils.format(
                                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                                "delMember", examineRangePojo.getNumberString(), memberCondition.getId()
                                        )
                                );
                                evalPojo.setEvalStringList(evalStringList);
                                eventPojo.setEvalPojo(evalPojo);
                                // 增加事件
                                attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                            });
                            // 填充到元素
                            elementPojo.setAttributeMap(attributeMap);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 最后一个成员不需要增加分割符(, )
                        if (curr != removeList.size()) {
                            // 第四层
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 内容
                                elementPojo.setValueString(" , ");
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                        }
                    }
                    // )
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(" )");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
                // }
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("}");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                /* 3☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 维度删除变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★3 */
                // Ⅹ（度量、科目维度不可删除）
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString())
                        && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())
                ) {
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        // 类
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        // 事件
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            // 公共事件
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            // 阻止冒泡
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                            // 脚本列表
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(
                                    StrUtils.format(
                                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));",
                                            "delDimension", examineRangePojo.getNumberString()
                                    )
                            );
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            // 增加事件
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        // 填充到元素
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }
            // The flat list is turned into one HTML string. The tree comes from each element's
            // parent link, and siblings keep their insertion order.
            return ElementUtils.getString(elementPojoList, false);
        });
        // 填充元素pojo，返回html片段
        String htmlString1 = LambdaUtils.get(() -> {
            // 元素列表，后续用于解析成html片段
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            // 父层元素
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 类
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 设置颜色
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                // The v-model binds the color picker to
                // commonComponentModelPojo.prefabricatedValueString on the front-end model.
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model","commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 宽度
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            return ElementUtils.getString(elementPojoList, false);
        });
        // A notification is shown only when msg is non-empty. As initialized, it stays "" unless
        // it is set elsewhere in this method.
        if (StringUtils.isNotEmpty(msg.toString())) {
            // 给出提示
            getView().showTipNotification(msg.toString());
        }
        // 通用组件模型
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        // 设置vue文本
        commonComponentModelPojo.setVueHtmlString(htmlString);
        // 根样式
        StylePojo rootStylePojo = new StylePojo();
        // css
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);

        // 缓存规则模型
        getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));
        // 更新模型元素
        RuleJsUtils.invokeCustom((CustomControl) getView().getControl("customcontrolap"), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
    }
}
