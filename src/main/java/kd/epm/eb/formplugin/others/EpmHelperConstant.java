package kd.epm.eb.formplugin.others;

/**
 * Helper 常量类
 */
public interface EpmHelperConstant
{
    /** 主表单标识 */
    String epm_helper="epm_helper";
    /** 顶级工具栏 */
    String toolbarap = "toolbarap";
    /** 按钮：获取EPM插件清单 */
    String btn_epm_manifest = "btn_epm_manifest";
    /** 按钮：获取OLAP插件清单 */
    String btn_olap_manifest = "btn_olap_manifest";
    /** 按钮：获取清单 */
    String btn_manifest = "btn_manifest";
    /** 输入文本框 */
    String input_largetextfield = "input_largetextfield";
    /** 输出文本框 */
    String output_largetextfield = "output_largetextfield";
    /** 控件：输入高级工具栏 */
    String input_advcontoolbarap = "input_advcontoolbarap";
    /** 控件：输出高级工具栏 */
    String output_advcontoolbarap = "output_advcontoolbarap";
}
