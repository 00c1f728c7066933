/*
 * Builds localized remark text for cost calculation records. Each getter loads one message from
 * the fi-calx-algox resources through ResManager, with a Chinese default. The two combining
 * methods join the messages picked by boolean flags with commas. The class holds no state, so its
 * methods can be called in any order.
 */
package kd.fi.calx.algox.matrix.log;

import kd.bos.dataentity.resource.ResManager;

public class MatrixRemarkUtil {
    /**
     * 根据源单情况生成备注，多项以逗号分隔
     * 
     * @param isSrcBeforePeriod 源单为往期单据
     * @param isSrcVoucher 源单生成过凭证
     * @param isSrcInQueue 源单为入库序列
     * @param isRework 源单为返工单据
     * @param isZeroOutSrcGroup 源单零成本出库
     */
    public static String getFixedBySrcBill(boolean isSrcBeforePeriod, Boolean isSrcVoucher, boolean isSrcInQueue,
                                           Boolean isRework, boolean isZeroOutSrcGroup) {
        // Segments are appended in a fixed order (voucher, prior period, inbound queue, rework,
        // zero cost), which differs from the parameter order, and each one gets a trailing comma.
        // isSrcVoucher and isRework are boxed, so passing null for either throws
        // NullPointerException on unboxing.
        StringBuilder remarkSb = new StringBuilder();
        if (isSrcVoucher) {
            remarkSb.append(getSrcVou()).append(",");
        }
        if (isSrcBeforePeriod) {
            remarkSb.append(getSrcBeforePeriod()).append(",");
        }
        if (isSrcInQueue) {
            remarkSb.append(getSrcInQueue()).append(",");
        }
        if (isRework) {
            remarkSb.append(getSrcReWork()).append(",");
        }
        if (isZeroOutSrcGroup) {
            // {源单零成本出库,}
            remarkSb.append(getZeroOutSrcGroup()).append(",");
        }
        // Only the final trailing comma is removed; with no flag set the builder is empty and an
        // empty string is returned. Example: if only voucher and rework are true, the result is
        // the voucher text, a comma, then the rework text.
        String remark = remarkSb.length() <= 0 ? "" : remarkSb.deleteCharAt(remarkSb.length() - 1).toString();
        return remark;
    }

    /**
     * 根据单据情况生成备注，多项以逗号分隔
     * 
     * @param isSrcVoucher 是否生成凭证
     * @param isSrcInQueue 是否为入库序列
     * @param isRework 是否为返工
     * @param isZeroOutSrcGroup 是否零成本出库
     * @return 备注
     */
    public static String getFixedSrcBill(Boolean isSrcVoucher, boolean isSrcInQueue, Boolean isRework,
                                         boolean isZeroOutSrcGroup) {
        // Uses the same joining scheme but has no prior-period flag and uses the shorter messages
        // without the source-bill wording; a null isSrcVoucher or isRework also throws
        // NullPointerException here.
        StringBuilder remarkSb = new StringBuilder();
        if (isSrcVoucher) {
            remarkSb.append(getHasVou()).append(",");
        }
        if (isSrcInQueue) {
            remarkSb.append(getInQueue()).append(",");
        }
        if (isRework) {
            remarkSb.append(getReWork()).append(",");
        }
        if (isZeroOutSrcGroup) {
            // {零成本出库,}
            remarkSb.append(getZeroFixedOut()).append(",");
        }
        // Example: if only isSrcInQueue is true, the result is the inbound-queue text alone, with
        // no comma.
        String remark = remarkSb.length() <= 0 ? "" : remarkSb.deleteCharAt(remarkSb.length() - 1).toString();
        return remark;
    }

    public static String getSrcVou() {
        // The message is loaded again on every call; the second argument is the resource key and
        // the third the resource project.
        String msg = ResManager.loadKDString("源单生成凭证", "RemarkUtil_1", "fi-calx-algox");
        return msg;
    }

    public static String getSrcBeforePeriod() {
        String msg = ResManager.loadKDString("源单为往期单据", "RemarkUtil_2", "fi-calx-algox");
        return msg;
    }

    public static String getSrcInQueue() {
        String msg = ResManager.loadKDString("源单为入库序列", "RemarkUtil_3", "fi-calx-algox");
        return msg;
    }

    public static String getInQueue() {
        String msg = ResManager.loadKDString("入库序列", "RemarkUtil_15", "fi-calx-algox");
        return msg;
    }

    public static String getSrcReWork() {
        String msg = ResManager.loadKDString("源单为返工单据", "RemarkUtil_4", "fi-calx-algox");
        return msg;
    }

    public static String getNotCalEleFixedFee() {
        String msg = ResManager.loadKDString("非分项固定费用", "RemarkUtil_5", "fi-calx-algox");
        return msg;
    }

    public static String getHasVou() {
        String msg = ResManager.loadKDString("生成凭证", "RemarkUtil_6", "fi-calx-algox");
        return msg;
    }

    public static String getGroupSrcBill(String billNo) {
        // The key comes from a different resource group than the other remarks. billNo replaces
        // %1$s, and a null billNo is shown as the text null by String.format.
        String msg = String
                .format(ResManager.loadKDString("（对应库存单据号：%1$s）", "CalculateOutCostPlugin_31", "fi-calx-algox"),
                        billNo);
        return msg;
    }

    public static String getCalEleApWf() {
        String msg = ResManager.loadKDString("分项发票核销", "RemarkUtil_7", "fi-calx-algox");
        return msg;
    }

    public static String getSumOut() {
        // The template is returned with its %1$s placeholder unfilled, so the caller must supply
        // the value, for example with String.format.
        String msg = ResManager.loadKDString("出库总成本－出库数量＊成本域单价调差（%1$s）", "RemarkUtil_8", "fi-calx-algox");
        return msg;
    }

    public static String getReWork() {
        String msg = ResManager.loadKDString("返工", "RemarkUtil_9", "fi-calx-algox");
        return msg;
    }

    public static String getDesignOut() {
        String msg = ResManager.loadKDString("指定成本出库", "RemarkUtil_10", "fi-calx-algox");
        return msg;
    }

    public static String getDesignAsInQueue() {
        String msg = ResManager.loadKDString("手工指定的出库单据参与加权计算", "RemarkUtil_11", "fi-calx-algox");
        return msg;
    }

    public static String getVouOutAsInQueue() {
        String msg = ResManager.loadKDString("已生成凭证的出库单据参与加权计算", "RemarkUtil_12", "fi-calx-algox");
        return msg;
    }

    public static String getZeroFixedOut() {
        String msg = ResManager.loadKDString("零成本出库", "RemarkUtil_13", "fi-calx-algox");
        return msg;
    }

    public static String getZeroOutSrcGroup() {
        String msg = ResManager.loadKDString("源单零成本出库", "RemarkUtil_14", "fi-calx-algox");
        return msg;
    }

}
