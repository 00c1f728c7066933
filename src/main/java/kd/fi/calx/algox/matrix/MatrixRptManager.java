/*
 * Writes the matrix calculation report of one cost domain. writeRpt first decides the status, then
 * appends a fixed sequence of entries to the report holder, each holding formula text. When
 * costing is by element it adds per-element sub-entries, then attaches the equation detail rows
 * and flushes through the "cal" route. The setters for commonInfo, matrixDomainInfo and rptHoder
 * must be called before writeRpt. It reads every quantity, cost and precision from the domain
 * info, and the only-error flag, parameter cache and element map from commonInfo.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 写矩阵计算报告：一个成本域一份报告，分录依次为期初余额、本期入库、本期出库、矩阵计算单价、取价结果、
 * 期末结存，按成本要素核算时各分录下带各成本子要素的子分录；另写方程组明细。
 * <p>
 * The status follows the price type of the domain: a negative price takes the status named by the
 * parameter matrix_neg_rpt_sta (warning when unset), a zero price or a failed price lookup gives a
 * warning. When only error reports are written, successful domains write nothing.
 */
public class MatrixRptManager {

    private CommonInfo commonInfo;

    private RowMeta rowMeta;

    private MatrixAfterCalDomainInfo matrixDomainInfo;

    /**
     * Each createNewEntry or createNewSubEntry call returns the index that the following
     * setBillType and formula setters address.
     */
    private CalOutRptHolder rptHoder;

    public void writeRpt() {
        MatrixAfterCalDomainInfo info = matrixDomainInfo;
        // The status is decided before anything is written, so under only-error mode a successful
        // domain returns without touching the holder.
        RptStatus status = getRptStatus(info);
        if (commonInfo.isOnlyWriteErrRpt() && status == RptStatus.SUCESS) {
            return;
        }
        CalOutRptHolder holder = rptHoder;
        holder.setCostdomainkey(info.getDomainKey());
        holder.setCalStatus(status);
        // Only the zero and negative price types have a non-empty description, so a positive or
        // unknown type (getByValue gives null) writes no log line.
        RptErrorTypeEnum errorType = RptErrorTypeEnum.getByValue(info.getRptErrorType());
        if (errorType != null && StringUtils.isNotEmpty(errorType.getDesc())) {
            holder.setLog(errorType.getDesc() + "\n");
        }

        // 期初余额
        int beginIndex = holder.createNewEntry();
        holder.setBillType(beginIndex, ResManager.loadKDString("期初余额", "MatrixRptManager_1", "fi-calx-algox"));
        holder.setBalanceFormula(beginIndex, getBalanceFormula(info.getBeginQty(), info.getTotalBeginCost()));
        addEleEntries(beginIndex, info.getEleIdBeginCostMap(), info.getBeginQty(), EntryPart.BALANCE);

        // 本期入库
        int inIndex = holder.createNewEntry();
        holder.setBillType(inIndex, ResManager.loadKDString("本期入库", "MatrixRptManager_2", "fi-calx-algox"));
        holder.setInFormula(inIndex, getBalanceFormula(info.getInQty(), info.getTotalInCost()));
        addEleEntries(inIndex, info.getEleIdInCostMap(), info.getInQty(), EntryPart.IN);

        // 本期出库
        int outIndex = holder.createNewEntry();
        holder.setBillType(outIndex, ResManager.loadKDString("本期出库", "MatrixRptManager_3", "fi-calx-algox"));
        holder.setOutFormula(outIndex, getBalanceFormula(info.getOutQty(), info.getTotalOutCost()));
        addEleEntries(outIndex, info.getEleIdOutCostMap(), info.getOutQty(), EntryPart.OUT);

        // 矩阵计算单价：出库金额/出库数量
        int priceIndex = holder.createNewEntry();
        holder.setBillType(priceIndex, ResManager.loadKDString("矩阵计算结果", "MatrixRptManager_4", "fi-calx-algox"));
        // The arguments here are cost then quantity, the reverse of getBalanceFormula; a zero
        // outgoing quantity shows price 0.
        holder.setInFormula(priceIndex, getPriceFormula(info.getTotalOutCost(), info.getOutQty()));

        // 取价结果
        CostPriceResultInfo priceInfo = info.getPriceInfo();
        // This entry appears only when a price lookup was made. On success it shows the source
        // price name directly followed by the source bill number, on failure the error message,
        // and null parts become empty text.
        if (priceInfo != null) {
            int priceResultIndex = holder.createNewEntry();
            holder.setBillType(priceResultIndex, ResManager.loadKDString("取价结果", "MatrixRptManager_5", "fi-calx-algox"));
            if (priceInfo.isSuccess()) {
                holder.setInFormula(priceResultIndex, nullToEmpty(priceInfo.getSrcPriceName()) + nullToEmpty(priceInfo.getSrcBillno()));
            } else {
                holder.setInFormula(priceResultIndex, nullToEmpty(priceInfo.getErrMsg()));
            }
        }

        // 期末结存
        int endIndex = holder.createNewEntry();
        holder.setBillType(endIndex, ResManager.loadKDString("期末结存", "MatrixRptManager_6", "fi-calx-algox"));
        holder.setBalanceFormula(endIndex, getBalanceFormula(info.getTotalEndQty(), info.getTotalEndCost()));
        addEleEntries(endIndex, info.getEleIdEndCostMap(), info.getTotalEndQty(), EntryPart.BALANCE);

        // 方程组明细
        for (Object[] dtl : info.getBillDtls()) {
            // Each detail array from the domain info is changed in place before it is handed to
            // the holder: slot 0 gets a new id for the detail table and slot 1 links it to this
            // report.
            dtl[0] = DB.genLongId("t_cal_caloutrpt_dtl");
            dtl[1] = holder.getCalRptID();
            holder.addMatrixDtl(dtl);
        }
        holder.setHasBill(true);
        holder.flushRptInfo(new DBRoute("cal"));
    }

    /**
     * 单价类型与取价结果决定报告状态
     */
    private RptStatus getRptStatus(MatrixAfterCalDomainInfo info) {
        RptStatus status = RptStatus.SUCESS;
        RptErrorTypeEnum errorType = RptErrorTypeEnum.getByValue(info.getRptErrorType());
        // A negative price stays WARNING when matrix_neg_rpt_sta is unset or matches no status
        // value; a value equal to some RptStatus value takes that status, SUCESS included.
        if (errorType == RptErrorTypeEnum.AVG_NEG_PRICE) {
            status = RptStatus.WARNING;
            String negStatus = (String) commonInfo.getParamCache().getParamValue("matrix_neg_rpt_sta");
            for (RptStatus rptStatus : RptStatus.values()) {
                if (rptStatus.getValue().equals(negStatus)) {
                    status = rptStatus;
                }
            }
        } else if (errorType == RptErrorTypeEnum.AVG_ZERO_PRICE) {
            status = RptStatus.WARNING;
        }
        CostPriceResultInfo priceInfo = info.getPriceInfo();
        // A failed price lookup only downgrades a success; a status already set from the price
        // type is kept.
        if (priceInfo != null && !priceInfo.isSuccess() && status == RptStatus.SUCESS) {
            status = RptStatus.WARNING;
        }
        return status;
    }

    /**
     * 按成本要素核算时，每个金额不为0的成本子要素一条子分录
     */
    private void addEleEntries(int parentIndex, Map<Long, BigDecimal> eleIdCostMap, BigDecimal qty, EntryPart part) {
        // Without element costing no sub-entries are written and the map is not read.
        if (!matrixDomainInfo.isCalByElement()) {
            return;
        }
        for (Map.Entry<Long, BigDecimal> entry : eleIdCostMap.entrySet()) {
            BigDecimal cost = entry.getValue();
            // Null or zero element costs are skipped per part, so an element can appear under the
            // begin balance but not under outgoing.
            if (cost == null || cost.signum() == 0) {
                continue;
            }
            CostSubElement subElement = commonInfo.getElementMap().get(entry.getKey());
            String name = subElement == null ? String.valueOf(entry.getKey()) : subElement.getName();
            int subIndex = rptHoder.createNewSubEntry(parentIndex, name);
            // The sub-entry pairs the parent's total quantity with the element's own cost, giving
            // that element's price per unit; e.g. quantity 10 and element cost 25 give price 2.5
            // at price precision.
            String formula = getBalanceFormula(qty, cost);
            // BALANCE serves both the begin and the end balance and writes the balance column,
            // matching the parent entry.
            if (part == EntryPart.IN) {
                rptHoder.setInFormula(subIndex, formula);
            } else if (part == EntryPart.OUT) {
                rptHoder.setOutFormula(subIndex, formula);
            } else {
                rptHoder.setBalanceFormula(subIndex, formula);
            }
        }
    }

    /**
     * 数量*单价=金额
     */
    private String getBalanceFormula(BigDecimal qty, BigDecimal cost) {
        MatrixAfterCalDomainInfo info = matrixDomainInfo;
        // A zero quantity shows price 0 instead of dividing. Example with all precisions 2:
        // quantity 3 and cost 10 give 3.00*3.33=10.00, so the amount shown is the stored cost, not
        // quantity times price.
        BigDecimal price = qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, info.getPricePrecision(), RoundingMode.HALF_UP);
        return qty.setScale(info.getQtyPrecision(), RoundingMode.HALF_UP).toPlainString() + "*"
                + price.setScale(info.getPricePrecision(), RoundingMode.HALF_UP).toPlainString() + "="
                + cost.setScale(info.getAmtPrecision(), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 单价=金额/数量
     */
    private String getPriceFormula(BigDecimal cost, BigDecimal qty) {
        MatrixAfterCalDomainInfo info = matrixDomainInfo;
        BigDecimal price = qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, info.getPricePrecision(), RoundingMode.HALF_UP);
        // The price is not rescaled, so a zero quantity prints just 0. Cost 10 over quantity 4, at
        // price precision 4 and amount and quantity precision 2, prints 2.5000=10.00/4.00.
        return price.toPlainString() + "=" + cost.setScale(info.getAmtPrecision(), RoundingMode.HALF_UP).toPlainString() + "/"
                + qty.setScale(info.getQtyPrecision(), RoundingMode.HALF_UP).toPlainString();
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** 子分录写入的公式列 */
    private enum EntryPart {
        IN, OUT, BALANCE
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setMatrixDomainInfo(MatrixAfterCalDomainInfo matrixDomainInfo) {
        this.matrixDomainInfo = matrixDomainInfo;
    }

    public void setRptHoder(CalOutRptHolder rptHoder) {
        this.rptHoder = rptHoder;
    }
}
