package kd.hr.hies.common.constant;

/**
 * 导入常量
 */
public class HIESConstant {
    /**
     * 劳动关系状态期间：进行中
     */
    public static final String LABRELSTATUSPRD_ING = "1";
    /**
     * 分类1010
     */
    public static final Long OTCLASSIFY_1010 = 1010L;
}
