/*
 * Decides the new cost of each bill entry, one output row per sub-element. reduce groups the rows
 * of an entry by sub-element in first-seen order and hands each group to dealSubElement.
 * dealSubElement works on a copy of the group's first row and tries the cases in a fixed order:
 * excluded bill, other period, fixed fee, transfer bill, then domain price. It then writes cost,
 * matrix type, remark, price source, unit cost and divprice. isCoverPrice reads the parameter
 * cache, and isPriceFromCostPrice parses the stored price info.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;

/**
 * 按单据分录计算新成本，每个成本子要素输出一行：
 * 归并组目标单取调入成本（多个归并组时相加）；按成本域单价出库的单据取 单价 * 数量；
 * 成本已确定的单据保留原成本。金额按本位币金额精度四舍五入。
 * <p>
 * A target bill that already has a voucher cannot take the new cost; its difference is kept in
 * groupadjcost so the group adjustment step can post it as a cost adjustment. A zero or negative
 * domain price overwrites bills only when matrix_cover_zero or matrix_cover_neg is on. Bills
 * outside the current period of their cost account and bills excluded by the bill filter keep
 * their cost.
 */
public class DealUpdateBillFunctoin extends GroupReduceFunction {

    private static final long serialVersionUID = 2953175106548862261L;

    private static final int PRICE_SCALE = 10;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    public DealUpdateBillFunctoin(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        // 同一子要素在多个归并组中出现多行，调入成本相加
        Map<Long, List<RowX>> subEleRowsMap = new LinkedHashMap<>(8);
        for (RowX row : rows) {
            Long subElementId = helper.getLong(rowMeta, row, "subelementid");
            // LinkedHashMap keeps sub-elements in input order, and the rows of one sub-element
            // from several groups stay together.
            subEleRowsMap.computeIfAbsent(subElementId, k -> new ArrayList<>(2)).add(row);
        }
        for (List<RowX> subEleRows : subEleRowsMap.values()) {
            collector.collect(dealSubElement(subEleRows, helper));
        }
    }

    private RowX dealSubElement(List<RowX> subEleRows, MatrixDesignCostHelper helper) {
        RowX firstRow = subEleRows.get(0);
        // Cloning the value array keeps the input row unchanged while the result is edited.
        RowX result = new RowX(firstRow.values().clone());
        BigDecimal baseQty = helper.getBigDecimal(rowMeta, firstRow, "baseqty");
        BigDecimal oldCost = helper.getBigDecimal(rowMeta, firstRow, "cost");
        // queuetype "1" means an outbound bill. It selects the OUT variant of every matrix type
        // set below.
        boolean outQueue = "1".equals(helper.getString(rowMeta, firstRow, "queuetype"));
        // Excluded bills only get the NOTCAL type. Their cost and other fields stay as they came
        // in.
        if (helper.isNotCal(rowMeta, firstRow)) {
            setValue(result, "matrixtype", MatrixTypeEnum.NOTCAL.getValue());
            return result;
        }
        if (!helper.isCurrentPeriod(commonInfo, rowMeta, firstRow)) {
            // Outside the current period the matrix type is cleared and nothing else changes.
            setValue(result, "matrixtype", "");
            return result;
        }
        boolean isTransBill = false;
        boolean isFixed = true;
        boolean isFixedFee = false;
        BigDecimal tranInCost = BigDecimal.ZERO;
        for (RowX row : subEleRows) {
            if (helper.getBoolean(rowMeta, row, "istransbill")) {
                isTransBill = true;
                // Stays true only when every transfer row is fixed. It is not used when there are
                // no transfer rows.
                isFixed = isFixed && helper.getBoolean(rowMeta, row, "isfixed");
                tranInCost = tranInCost.add(helper.getBigDecimal(rowMeta, row, "tranincost"));
            }
            isFixedFee = isFixedFee || helper.getBoolean(rowMeta, row, "isfixedfee");
        }
        int amtPrecision = getPrecision(firstRow, "amtprecision", 2);
        BigDecimal newCost = oldCost;
        MatrixTypeEnum matrixType;
        String remark = "";
        String priceSourceType = null;
        BigDecimal divPrice = null;
        // A fixed fee wins over both transfer and domain price, and the old cost is kept.
        if (isFixedFee) {
            matrixType = outQueue ? MatrixTypeEnum.FIXEDOUT : MatrixTypeEnum.FIXEDIN;
            remark = MatrixRemarkUtil.getNotCalEleFixedFee();
        } else if (isTransBill) {
            // 调入成本按带方向的数量计算，还原为单据自身方向
            BigDecimal billCost = helper.isNegativeSign(rowMeta, firstRow) ? tranInCost.negate() : tranInCost;
            // The transfer cost carries 10 decimals and is rounded here to the amount precision
            // before it is compared or stored.
            billCost = billCost.setScale(amtPrecision, RoundingMode.HALF_UP);
            if (helper.getBoolean(rowMeta, firstRow, "isvoucher")) {
                // 已生成凭证的目标单不改成本，差额由归并组调整生成成本调整单
                matrixType = outQueue ? MatrixTypeEnum.FIXEDOUT : MatrixTypeEnum.FIXEDIN;
                remark = MatrixRemarkUtil.getHasVou();
                // Example: a transfer cost of 105.00 on a bill costed at 100.00 leaves the cost at
                // 100.00 and sets groupadjcost to 5.00. DealGroupAdjFunction posts that amount.
                setValue(result, "groupadjcost", billCost.subtract(oldCost));
            } else {
                newCost = billCost;
                if (isFixed) {
                    matrixType = outQueue ? MatrixTypeEnum.FIXEDOUT : MatrixTypeEnum.FIXEDIN;
                } else {
                    matrixType = outQueue ? MatrixTypeEnum.TRANSOUT : MatrixTypeEnum.TRANSIN;
                }
                priceSourceType = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
            }
        } else {
            // Bills without transfer rows take their matrix type and remark from the helper. Only
            // OUT bills with an acceptable domain price get a new cost; all others keep the old
            // one.
            matrixType = helper.getBillMatrixType(rowMeta, firstRow, commonInfo);
            remark = helper.getBillRemark(rowMeta, firstRow, commonInfo);
            int calPriceIdx = rowMeta.getFieldIndex("calprice", false);
            BigDecimal calPrice = calPriceIdx < 0 ? null : firstRow.getBigDecimal(calPriceIdx);
            if (matrixType == MatrixTypeEnum.OUT && calPrice != null && isCoverPrice(calPrice)) {
                // Example: price 2.345 × quantity 3 = 7.035, which rounds to 7.04 at 2 decimals.
                newCost = calPrice.multiply(baseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                divPrice = calPrice;
                priceSourceType = isPriceFromCostPrice(helper.getString(rowMeta, firstRow, "priceinfostr"))
                        ? CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue()
                        : CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue();
            }
        }
        setValue(result, "cost", newCost);
        setValue(result, "matrixtype", matrixType.getValue());
        setValue(result, "calremark", remark);
        if (priceSourceType != null) {
            setValue(result, "costpricesourcetype", priceSourceType);
        }
        // With a zero quantity, unit cost and divprice stay as they came in, which avoids dividing
        // by zero.
        if (baseQty.signum() != 0) {
            BigDecimal unitCost = newCost.divide(baseQty, PRICE_SCALE, RoundingMode.HALF_UP);
            setValue(result, "sub_unitactualcost", unitCost);
            // Keeping divprice equal to calprice on domain-priced rows is what lets
            // DealOutDiffFunction find them again.
            setValue(result, "divprice", divPrice == null ? unitCost : divPrice);
        }
        return result;
    }

    /**
     * 单价为0或负数时，只有参数允许才覆盖单据成本
     */
    private boolean isCoverPrice(BigDecimal calPrice) {
        if (calPrice.signum() == 0) {
            Boolean coverZero = (Boolean) commonInfo.getParamCache().getParamValue("matrix_cover_zero");
            // A missing parameter counts as off, so a zero price leaves the cost unchanged.
            return coverZero != null && coverZero;
        }
        if (calPrice.signum() < 0) {
            Boolean coverNeg = (Boolean) commonInfo.getParamCache().getParamValue("matrix_cover_neg");
            return coverNeg != null && coverNeg;
        }
        return true;
    }

    /**
     * 成本域单价是否来自取价（取价成功）
     */
    private boolean isPriceFromCostPrice(String priceInfoStr) {
        if (StringUtils.isEmpty(priceInfoStr)) {
            return false;
        }
        CostPriceResultInfo priceInfo = SerializationUtils.fromJsonString(priceInfoStr, CostPriceResultInfo.class);
        // An empty string or a null parse result counts as not coming from the cost price.
        return priceInfo != null && priceInfo.isSuccess();
    }

    private int getPrecision(RowX row, String field, int defaultValue) {
        int index = rowMeta.getFieldIndex(field, false);
        Integer precision = index < 0 ? null : row.getInteger(index);
        // Falls back to the given default when the field is missing from the layout or is null in
        // the row.
        return precision == null ? defaultValue : precision;
    }

    private void setValue(RowX row, String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            row.set(index, value);
        }
    }
}
