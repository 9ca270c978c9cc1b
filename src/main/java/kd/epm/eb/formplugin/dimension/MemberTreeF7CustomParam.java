package kd.epm.eb.formplugin.dimension;

/**
 * 树型F7中使用到的自定义参数
 */
public interface MemberTreeF7CustomParam {
    /**
     * 维度编码
     */
    String dimNum = "dimNum";

    /**
     * 维度id
     */
    String dimId = "dimId";

    /**
     * 模型id
     */
    String model = "model";

    /**
     * 维度
     */
    String dimension = "dimension";
}
