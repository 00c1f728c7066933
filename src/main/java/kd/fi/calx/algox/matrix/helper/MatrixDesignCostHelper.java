/*
 * Shared helper for matrix cost calculation. It reads typed field values from rows by name, with
 * defaults for missing fields. It decides a bill's matrix type and fixed-cost remark, and writes a
 * row's signed quantity and cost into the summary fields that are later totalled per domain.
 * getCalEndDateFilter reads back the date that setCalEndDate stored, so the setter must run first.
 * getPrice works on the per-domain totals and asks CommonInfo's price helper for a price only
 * where those totals call for a special price.
 */
package kd.fi.calx.algox.matrix.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;

/**
 * 矩阵计算中单据固定成本（指定成本、凭证、零成本等）的判断、成本域单价取价及计算截止日期。
 * <p>
 * The helper keeps no state of its own: the calculation end date is kept in the shared
 * ParamCache of CommonInfo, so every new instance, on the driver or inside a function, sees it.
 */
public class MatrixDesignCostHelper {

    /** 计算截止日期在参数缓存中的键 */
    private static final String MATRIX_CAL_ENDDATE = "matrix_cal_enddate";

    /**
     * Entity passed to the price helper when a price is looked up by bill and entry id.
     */
    private static final String COSTRECORD_ENTITY = "cal_costrecord_subentity";

    /**
     * Decimal places for unit prices and recomputed unit costs.
     */
    private static final int PRICE_SCALE = 10;

    /**
     * 成本域汇总字段：单据行按矩阵类型计入这些字段，再按成本域、子要素、期间汇总。
     */
    private static final String[] MATRIX_VALUE_FIELDS = {"fixedoutcost", "fixedincost", "fixedinqty", "begincost", "beginqty",
            "inqty", "outqty", "fixedoutqty", "baseqty_out", "actualcost_out", "maxrowbillid", "maxrowentryid", "needzeroprice"};

    /**
     * 设置计算截止日期：不向后期计算时取各计算范围最晚的结束日期；启用截止日期核算且截止日期更早时取截止日期。
     * 都没有时为空，不限制截止日期。
     */
    public void setCalEndDate(CalOutDataRangeHolder holder, CommonInfo commonInfo) {
        // Null means no limit; each step below only sets the date from null or moves it earlier.
        Date calEndDate = null;
        // When later periods are calculated as well, the range end dates are ignored entirely.
        if (!holder.isNeedCalculatedLater()) {
            for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
                Date endDate = range.getEndDate();
                // Example: ranges ending on day 10 and day 20 give day 20; an enabled cost-at-end
                // date of day 15 then lowers it to day 15.
                if (endDate != null && (calEndDate == null || endDate.after(calEndDate))) {
                    calEndDate = endDate;
                }
            }
        }
        Date costAtEndDate = commonInfo.getCostatenddate();
        if (commonInfo.isCostatenddateenable() && costAtEndDate != null
                && (calEndDate == null || costAtEndDate.before(calEndDate))) {
            calEndDate = costAtEndDate;
        }
        commonInfo.getParamCache().putParamValue(MATRIX_CAL_ENDDATE, calEndDate);
    }

    /**
     * 按计算截止日期过滤记账日期；没有截止日期时返回恒真的条件，调用方可直接 and。
     */
    public QFilter getCalEndDateFilter(CommonInfo commonInfo) {
        // A missing cache entry reads as null and gives the no-limit filter.
        Date calEndDate = (Date) commonInfo.getParamCache().getParamValue(MATRIX_CAL_ENDDATE);
        if (calEndDate == null) {
            return new QFilter("1", "=", 1);
        }
        // Inclusive, so bills booked on the end date itself are kept.
        return new QFilter("bookdate", "<=", calEndDate);
    }

    /**
     * 是否写矩阵明细报告；参数未缓存时为 false
     */
    public Boolean isWriteDtlRpt(CommonInfo commonInfo) {
        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        return writeDtlRpt != null && writeDtlRpt;
    }

    /**
     * 单据是否属于成本账簿的当前期间；账簿期间未知时视为当前期间
     */
    public boolean isCurrentPeriod(CommonInfo commonInfo, Long costAccountId, Long periodId) {
        Long currentPeriod = commonInfo.getParamCache().getCurrentPeriod(costAccountId);
        return currentPeriod == null || currentPeriod.equals(periodId);
    }

    /**
     * 单据行（costaccount、periodid 字段）是否属于成本账簿的当前期间
     */
    public boolean isCurrentPeriod(CommonInfo commonInfo, RowMeta rowMeta, RowX row) {
        // getLong gives 0 for missing fields, so a row without periodid is current only when the
        // account has no known current period.
        return isCurrentPeriod(commonInfo, getLong(rowMeta, row, "costaccount"), getLong(rowMeta, row, "periodid"));
    }

    /**
     * 矩阵类型是否为本次计算的类型：非空且不是未参与计算
     */
    public boolean isCalculated(String matrixType) {
        return StringUtils.isNotEmpty(matrixType) && !MatrixTypeEnum.NOTCAL.getValue().equals(matrixType);
    }

    /**
     * 单据行是否被单据筛选条件排除（notcalentryid 有值）
     */
    public boolean isNotCal(RowMeta rowMeta, RowX row) {
        // The field is looked up as optional; a row meta without notcalentryid never marks a row
        // as excluded.
        int index = rowMeta.getFieldIndex("notcalentryid", false);
        return index >= 0 && row.get(index) != null;
    }

    /**
     * 按成本域取价：加权单价为0且成本域有需要取价的出库时取零单价，加权单价为负取加权负单价，
     * 期初数量为负取结存负数量价，期初单价为负取结存负单价。取价用成本域中最大的出库单据分录。
     * 未启用对应取价或无可取价分录的成本域不返回结果。
     *
     * @return key-成本域ID
     */
    public Map<String, CostPriceResultInfo> getPrice(Map<String, Long> domainIdMaxRowBillIdMap, Map<String, Long> domainIdMaxRowEntryIdMap,
                                                     Map<String, BigDecimal> domainIdTotalPriceMap, CommonInfo commonInfo,
                                                     Map<String, Integer> domainIdNeedZeroPriceFlagMap,
                                                     Map<String, BigDecimal> domainIdBeginQtyMap, Map<String, BigDecimal> domainIdBeginCostMap) {
        Map<String, CostPriceResultInfo> domainIdPriceResultMap = new HashMap<>(16);
        for (Map.Entry<String, Long> entry : domainIdMaxRowBillIdMap.entrySet()) {
            String domainId = entry.getKey();
            Long billId = entry.getValue();
            Long entryId = domainIdMaxRowEntryIdMap.get(domainId);
            // Domains without an out-bill entry are skipped, because an entry id of 0 is the
            // default fillMatrixValues writes when there is no OUT row to price from.
            if (billId == null || entryId == null || entryId.longValue() == 0L) {
                continue;
            }
            // Missing totals count as zero; a missing zero-price flag stays null, which rules out
            // the zero price.
            String priceObject = getPriceObject(commonInfo, getNotNull(domainIdTotalPriceMap.get(domainId)),
                    domainIdNeedZeroPriceFlagMap.get(domainId), getNotNull(domainIdBeginQtyMap.get(domainId)),
                    getNotNull(domainIdBeginCostMap.get(domainId)));
            if (priceObject == null) {
                continue;
            }
            // The chosen price object is passed along with all four enable flags; a null result
            // leaves the domain out of the map.
            CostPriceResultInfo priceResult = commonInfo.getPriceHelper().getPriceFromEntryId(COSTRECORD_ENTITY, billId, entryId,
                    priceObject, commonInfo.enableZeroPrice(), commonInfo.enableAvgNegPrice(), commonInfo.enableNegQtyPrice(),
                    commonInfo.enableBalanceNeg());
            if (priceResult != null) {
                domainIdPriceResultMap.put(domainId, priceResult);
            }
        }
        return domainIdPriceResultMap;
    }

    /**
     * 取价对象：E零单价、L加权负单价、M结存负数量、H结存负单价；不需取价时为 null
     */
    private String getPriceObject(CommonInfo commonInfo, BigDecimal totalPrice, Integer needZeroPrice,
                                  BigDecimal beginQty, BigDecimal beginCost) {
        // The first matching rule wins: a domain with a zero weighted price and a negative opening
        // quantity gets E, not M, when both are enabled.
        if (totalPrice.signum() == 0 && needZeroPrice != null && needZeroPrice > 0 && commonInfo.enableZeroPrice()) {
            return "E";
        }
        if (totalPrice.signum() < 0 && commonInfo.enableAvgNegPrice()) {
            return "L";
        }
        if (beginQty.signum() < 0 && commonInfo.enableNegQtyPrice()) {
            return "M";
        }
        // A zero opening quantity matches neither M nor H.
        if (beginQty.signum() > 0 && beginCost.signum() < 0 && commonInfo.enableBalanceNeg()) {
            return "H";
        }
        return null;
    }

    /**
     * 非归并组单据行的矩阵类型：成本调整单按入出方向固定；入库序列为固定入库；
     * 零成本、已生成凭证、指定成本（不覆盖时）的出库为固定出库，参数要求参与加权时作为负的固定入库；
     * 其余出库按成本域单价出库。
     */
    public MatrixTypeEnum getBillMatrixType(RowMeta rowMeta, RowX row, CommonInfo commonInfo) {
        String queueType = getString(rowMeta, row, "queuetype");
        // Example: calbilltype OUT with queuetype 1 gives FIXEDOUT, while queuetype 0 gives
        // FIXEDIN whatever calbilltype says.
        if ("2".equals(getString(rowMeta, row, "rowtype"))) {
            String calBillType = getString(rowMeta, row, "calbilltype");
            return "IN".equals(calBillType) || "0".equals(queueType) ? MatrixTypeEnum.FIXEDIN : MatrixTypeEnum.FIXEDOUT;
        }
        // Any queue type other than 1, null included, is treated as in-queue.
        if (!"1".equals(queueType)) {
            return MatrixTypeEnum.FIXEDIN;
        }
        // Zero cost is checked before voucher and designated cost, so a zero-cost voucher bill is
        // FIXEDOUT whatever the voucher parameter says.
        if (getBoolean(rowMeta, row, "invzerocost")) {
            return MatrixTypeEnum.FIXEDOUT;
        }
        if (getBoolean(rowMeta, row, "isvoucher")) {
            return commonInfo.isVoucherdutweightedavgat() ? MatrixTypeEnum.FIXEDIN : MatrixTypeEnum.FIXEDOUT;
        }
        if (getBoolean(rowMeta, row, "designatedcost") && !commonInfo.isCoverdesigoutcost()) {
            return commonInfo.isDesigoutweightedavgat() ? MatrixTypeEnum.FIXEDIN : MatrixTypeEnum.FIXEDOUT;
        }
        return MatrixTypeEnum.OUT;
    }

    /**
     * 成本固定原因的备注，多项以逗号分隔；按成本域单价出库时为空串
     */
    public String getBillRemark(RowMeta rowMeta, RowX row, CommonInfo commonInfo) {
        // Adjustment rows get no remark, in line with the fixed type getBillMatrixType gives them.
        if ("2".equals(getString(rowMeta, row, "rowtype"))) {
            return "";
        }
        List<String> remarks = new ArrayList<>(4);
        boolean isOutQueue = "1".equals(getString(rowMeta, row, "queuetype"));
        // These branches are exclusive and follow getBillMatrixType's order, but rework is added
        // on top of any of them; for example, a zero-cost rework out bill gets two remarks.
        if (!isOutQueue) {
            remarks.add(MatrixRemarkUtil.getInQueue());
        } else if (getBoolean(rowMeta, row, "invzerocost")) {
            remarks.add(MatrixRemarkUtil.getZeroFixedOut());
        } else if (getBoolean(rowMeta, row, "isvoucher")) {
            remarks.add(commonInfo.isVoucherdutweightedavgat() ? MatrixRemarkUtil.getVouOutAsInQueue() : MatrixRemarkUtil.getHasVou());
        } else if (getBoolean(rowMeta, row, "designatedcost") && !commonInfo.isCoverdesigoutcost()) {
            remarks.add(commonInfo.isDesigoutweightedavgat() ? MatrixRemarkUtil.getDesignAsInQueue() : MatrixRemarkUtil.getDesignOut());
        }
        if (getBoolean(rowMeta, row, "isrework")) {
            remarks.add(MatrixRemarkUtil.getReWork());
        }
        return String.join(",", remarks);
    }

    /**
     * 把一行单据计入成本域汇总字段。qty、cost 为带方向的数量金额（数量*方向）。
     * 出库序列的单据作为固定入库时按负数计入入库。成本调整单只有金额。
     *
     * @param resultMeta 结果行元数据，需包含 MATRIX_VALUE_FIELDS
     * @param values     结果行
     * @param outQueue   是否出库序列
     */
    public void fillMatrixValues(RowMeta resultMeta, Object[] values, MatrixTypeEnum matrixType, boolean outQueue,
                                 BigDecimal qty, BigDecimal cost, Long billId, Long entryId) {
        // Every summary field is reset first, so a null or unlisted type makes the row contribute
        // nothing.
        for (String field : MATRIX_VALUE_FIELDS) {
            values[resultMeta.getFieldIndex(field)] = getZeroValue(field);
        }
        if (matrixType == null) {
            return;
        }
        switch (matrixType) {
            case FIXEDIN:
                // Example: an out-queue bill with signed qty 5 and cost 50, treated as fixed in,
                // adds inqty -5 and fixedincost -50, lowering the domain's fixed inflow.
                BigDecimal inQty = outQueue ? qty.negate() : qty;
                BigDecimal inCost = outQueue ? cost.negate() : cost;
                values[resultMeta.getFieldIndex("inqty")] = inQty;
                values[resultMeta.getFieldIndex("fixedinqty")] = inQty;
                values[resultMeta.getFieldIndex("fixedincost")] = inCost;
                break;
            case FIXEDOUT:
                // Fixed out keeps the signed values as given, without negation.
                values[resultMeta.getFieldIndex("outqty")] = qty;
                values[resultMeta.getFieldIndex("fixedoutqty")] = qty;
                values[resultMeta.getFieldIndex("fixedoutcost")] = cost;
                break;
            case OUT:
                values[resultMeta.getFieldIndex("outqty")] = qty;
                values[resultMeta.getFieldIndex("baseqty_out")] = qty;
                values[resultMeta.getFieldIndex("actualcost_out")] = cost;
                // The ids let getPrice price a domain from one of its out entries; null ids become
                // 0, which getPrice skips.
                values[resultMeta.getFieldIndex("maxrowbillid")] = billId == null ? 0L : billId;
                values[resultMeta.getFieldIndex("maxrowentryid")] = entryId == null ? 0L : entryId;
                // Marks the domain as having domain-priced out rows; getPriceObject needs this
                // flag before it picks the zero price.
                values[resultMeta.getFieldIndex("needzeroprice")] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * 汇总字段的行元数据
     */
    public Field[] getMatrixValueFields() {
        Field[] fields = new Field[MATRIX_VALUE_FIELDS.length];
        for (int i = 0; i < MATRIX_VALUE_FIELDS.length; i++) {
            String field = MATRIX_VALUE_FIELDS[i];
            // These types must match getZeroValue and what fillMatrixValues writes: Long for the
            // ids, Integer for the flag, BigDecimal for the rest.
            DataType dataType = DataType.BigDecimalType;
            if ("maxrowbillid".equals(field) || "maxrowentryid".equals(field)) {
                dataType = DataType.LongType;
            } else if ("needzeroprice".equals(field)) {
                dataType = DataType.IntegerType;
            }
            fields[i] = new Field(field, dataType);
        }
        return fields;
    }

    /**
     * 带方向的数量或金额：值*方向，方向为空时按1
     */
    public BigDecimal getSignedValue(RowMeta rowMeta, RowX row, String field) {
        BigDecimal value = getBigDecimal(rowMeta, row, field);
        return isNegativeSign(rowMeta, row) ? value.negate() : value;
    }

    /**
     * 方向（signnum）是否为负，方向为空时按正
     */
    public boolean isNegativeSign(RowMeta rowMeta, RowX row) {
        int signIdx = rowMeta.getFieldIndex("signnum", false);
        // Zero counts as positive; only a signnum below zero negates.
        Integer signNum = signIdx < 0 ? null : row.getInteger(signIdx);
        return signNum != null && signNum < 0;
    }

    /**
     * 单价 = 金额 / 数量，保留10位；数量为0时为0
     */
    public BigDecimal getUnitPrice(BigDecimal cost, BigDecimal qty) {
        // Example: cost 10 and qty 3 give 3.3333333333.
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 把差额调到单据行的金额上，数量不为0时重算单位成本，并记录调差信息
     */
    public void addCostDiff(RowMeta rowMeta, RowX row, BigDecimal diff, String adjInfo) {
        // The row is changed in place. Example: cost 100, diff 2 and baseqty 4 give cost 102 and
        // unit cost 25.5.
        BigDecimal newCost = getBigDecimal(rowMeta, row, "cost").add(diff);
        row.set(rowMeta.getFieldIndex("cost"), newCost);
        BigDecimal baseQty = getBigDecimal(rowMeta, row, "baseqty");
        // With a zero base quantity, sub_unitactualcost keeps its old value.
        if (baseQty.signum() != 0) {
            row.set(rowMeta.getFieldIndex("sub_unitactualcost"), newCost.divide(baseQty, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        row.set(rowMeta.getFieldIndex("adjinfo"), adjInfo);
    }

    /**
     * 在行元数据后追加字段和成本域汇总字段，已有的同名字段（不分大小写）不重复追加
     */
    public static RowMeta appendMatrixValueFields(RowMeta rowMeta, Field... addFields) {
        // The added fields come before the summary fields, and both follow the existing fields, so
        // input indexes stay valid in the result.
        List<Field> fields = new ArrayList<>(Arrays.asList(addFields));
        fields.addAll(Arrays.asList(new MatrixDesignCostHelper().getMatrixValueFields()));
        return appendFields(rowMeta, fields.toArray(new Field[0]));
    }

    /**
     * 在行元数据后追加字段，已有的同名字段（不分大小写）不重复追加
     */
    public static RowMeta appendFields(RowMeta rowMeta, Field[] addFields) {
        List<Field> fields = new ArrayList<>(rowMeta.getFieldCount() + addFields.length);
        for (Field field : rowMeta.getFields()) {
            fields.add(field);
        }
        for (Field addField : addFields) {
            // New fields are also checked against those appended earlier in this loop, so a name
            // repeated within addFields is added once, the first occurrence winning.
            boolean exists = false;
            for (Field field : fields) {
                if (field.getName().equalsIgnoreCase(addField.getName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                fields.add(addField);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 字段值，字段不存在时为 null
     */
    public String getString(RowMeta rowMeta, RowX row, String field) {
        // A negative index means the field is absent from this row meta.
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getString(index);
    }

    /**
     * 字段值，字段不存在或为空时为 false
     */
    public boolean getBoolean(RowMeta rowMeta, RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return false;
        }
        Boolean value = row.getBoolean(index);
        return value != null && value;
    }

    /**
     * 字段值，字段不存在或为空时为0
     */
    public BigDecimal getBigDecimal(RowMeta rowMeta, RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return BigDecimal.ZERO;
        }
        return getNotNull(row.getBigDecimal(index));
    }

    /**
     * 字段值，字段不存在或为空时为0
     */
    public Long getLong(RowMeta rowMeta, RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return 0L;
        }
        Long value = row.getLong(index);
        // Returns 0 rather than null, so callers can compare or unbox the result directly.
        return value == null ? 0L : value;
    }

    /**
     * Empty value for each summary field, typed to match getMatrixValueFields.
     */
    private Object getZeroValue(String field) {
        if ("needzeroprice".equals(field)) {
            return 0;
        }
        if ("maxrowbillid".equals(field) || "maxrowentryid".equals(field)) {
            return 0L;
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getNotNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
