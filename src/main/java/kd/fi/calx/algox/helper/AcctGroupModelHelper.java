/*
 * Reads the two grouping switches from the calculation parameters; each is on only when the stored
 * text, or its default, reads as true.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 成本账簿成组模式。
 * <p>
 * 成组记录有两种来源：手工输入成组模式下读 cal_account_grouprecord；业务数据成组模式下由核算服务
 * （CalGroupRecordService）按业务数据生成。另有新旧两种成组（排序）模型，新模型按入库物料序号排序，
 * 不再刷新旧的单据分组记录。两者都由核算参数（cal_dbparam）控制，未设置时为旧模型、手工输入成组。
 */
public class AcctGroupModelHelper {

    /**
     * 业务数据成组模式的参数键
     */
    private static final String ACCOUNTGROUP_BIZMODEL = "accountgroup_bizmodel";

    private AcctGroupModelHelper() {
    }

    /**
     * 是否新成组模型
     */
    public static boolean isNewGroupModel() {
        // The parameter is read from the database on every call; nothing is cached here.
        return Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL));
    }

    /**
     * 是否业务数据成组模式
     */
    public static boolean isBizGroupModel() {
        return Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(ACCOUNTGROUP_BIZMODEL));
    }
}
