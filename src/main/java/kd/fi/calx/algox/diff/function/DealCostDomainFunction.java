/*
 * Gives each outbound row its cost domain and the difference amounts of that domain, for the
 * outbound bill and for its target bill, and sets the start values of the bill id and bill number
 * fields. Each row is handled on its own: it is widened to resultRowMeta, a domain set by an
 * earlier step is kept, and the amounts are derived per difference type from the domain's rate.
 * Blank bill fields then get their start values.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 处理成本域：按成本域的差异率计算出库单据及其目标单据分摊的差异。
 * <p>
 * A row whose costDomain is still empty gets its own cost domain. For each difference type the
 * outbound amount diffType_X is baseqty times the domain's rate, rounded to the allocation
 * precision; a domain without a rate for the type gives zero. The target bill's amount
 * gdiffType_X is that amount times the row's grouprate. Rows keep their layout, with the missing
 * fields appended.
 * <p>
 * The bill step appends the ids of the bills it creates to stdcostdiffbillid and adjsutbillid
 * ("initial,id") and takes the first element of such a list as a number, so a blank id list starts
 * as "0", meaning no bill. A missing bill number starts as a single space.
 */
public class DealCostDomainFunction extends DealBaseFunction {

    private static final long serialVersionUID = -7390346118208664535L;

    /**
     * Id lists the bill step appends the ids of the bills it creates to, for the outbound and the
     * target bill.
     */
    private static final String[] BILL_ID_FIELDS = new String[] {"stdcostdiffbillid", "adjsutbillid",
            "gstdcostdiffbillid", "gadjsutbillid"};

    /**
     * Bill numbers the bill step writes.
     */
    private static final String[] BILL_NO_FIELDS = new String[] {"adjsutbillno", "gadjsutbillno"};

    /**
     * The id list of a row without a bill.
     */
    private static final String NO_BILL_ID = "0";

    private RowMeta resultRowMeta;

    public DealCostDomainFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateData) {
        super(rowMeta, allocParam, rateData);
        List<Field> fields = new ArrayList<>(32);
        fields.add(new Field("costDomain", DataType.StringType));
        for (String diffType : DIFF_TYPES) {
            fields.add(new Field("diffType_" + diffType, DataType.BigDecimalType));
        }
        for (String diffType : DIFF_TYPES) {
            fields.add(new Field("gdiffType_" + diffType, DataType.BigDecimalType));
        }
        // Only the outbound id lists are appended; the target id lists gstdcostdiffbillid and
        // gadjsutbillid get a start value below only if the input layout already has them.
        fields.add(new Field(BILL_ID_FIELDS[0], DataType.StringType));
        fields.add(new Field(BILL_ID_FIELDS[1], DataType.StringType));
        for (String billField : BILL_NO_FIELDS) {
            fields.add(new Field(billField, DataType.StringType));
        }
        this.resultRowMeta = appendFields(rowMeta, fields.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int precision = allocParam.getPrecision();
        int domainIndex = resultRowMeta.getFieldIndex("costDomain");
        for (RowX row : rows) {
            RowX result = widenRow(row, resultRowMeta);
            // A domain already set by DealCostDomainByOthBillFunction is kept; otherwise the
            // domain is built from the row's own dimensions, with no prefix.
            String costDomain = isBlank(result.get(domainIndex)) ? getCostDomain(rowMeta, row, "")
                    : result.get(domainIndex).toString();
            result.set(domainIndex, costDomain);
            BigDecimal baseQty = getAmount(row, "baseqty");
            BigDecimal groupRate = getAmount(row, "grouprate");
            for (String diffType : DIFF_TYPES) {
                // Example with precision 2: baseqty 10 and rate 1.23456 give 12.3456, rounded to
                // 12.35; with grouprate 0.4 the target amount is 4.940, rounded to 4.94. A null
                // rate gives zero for both.
                BigDecimal rate = getRate(costDomain, diffType);
                BigDecimal amount = rate == null ? BigDecimal.ZERO
                        : baseQty.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
                result.set(resultRowMeta.getFieldIndex("diffType_" + diffType), amount);
                // The target amount is rounded apart from the outbound amount, so the shares of
                // one outbound row can miss its total by rounding; DealGroupTailDiffFunction
                // settles that gap.
                result.set(resultRowMeta.getFieldIndex("gdiffType_" + diffType),
                        amount.multiply(groupRate).setScale(precision, RoundingMode.HALF_UP));
            }
            for (String billField : BILL_ID_FIELDS) {
                // Looked up without failing, because the two target id lists are not appended here
                // and may be absent.
                int index = resultRowMeta.getFieldIndex(billField, false);
                // Blank and null both become "0", so the bill step reads a number at the head of
                // every id list the layout has.
                if (index >= 0 && isBlank(result.get(index))) {
                    result.set(index, NO_BILL_ID);
                }
            }
            for (String billField : BILL_NO_FIELDS) {
                int index = resultRowMeta.getFieldIndex(billField);
                // Only null is replaced here, unlike the id lists, where any blank value is.
                if (result.get(index) == null) {
                    result.set(index, " ");
                }
            }
            collector.collect(result);
        }
    }
}
