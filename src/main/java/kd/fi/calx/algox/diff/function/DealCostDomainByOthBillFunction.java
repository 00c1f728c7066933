/*
 * Merges the rows of one costrecordentryid group that the link join repeated, keyed by their
 * outbound-layout values, and fills costDomain from the first transfer-out domain that has rates.
 * The link column and the "out_1" dimensions are read through rowMeta, the joined layout, but
 * results are built in resultRowMeta, so the link columns never leave this step. Results are held
 * until the whole group is read, because a later duplicate may still supply the domain.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 按关联单据处理成本域：调入单据按其调出单据的成本域取差异率。
 * <p>
 * The input is the outbound rows left-joined with the transfer links (transfer-out to
 * transfer-in), grouped by costrecordentryid. A row that is the transfer-in side of a link
 * (in_1costrecordentryid set) takes the cost domain of the transfer-out bill, whose dimensions the
 * link carries as "out_1" + dimension, provided rateData has rates for that domain. The join can
 * repeat an outbound row once per link; each row comes out once, in the outbound layout plus
 * costDomain. Rows without such a domain keep costDomain empty and get their own domain in
 * DealCostDomainFunction.
 */
public class DealCostDomainByOthBillFunction extends DealBaseFunction {

    private static final long serialVersionUID = -8391227645102297811L;

    /**
     * Prefix of the transfer-out bill's fields in the link data.
     */
    private static final String OTHER_BILL_PREFIX = "out_1";

    /**
     * Link column that is set when the row is the transfer-in side of a link.
     */
    private static final String LINK_FIELD = "in_1costrecordentryid";

    /**
     * The outbound layout the rows come from; its fields lead every joined row.
     */
    private RowMeta srcRowMeta;

    private RowMeta resultRowMeta;

    public DealCostDomainByOthBillFunction(RowMeta rowMeta, DiffAllocParamter allocParam,
            Map<String, BigDecimal> rateData, RowMeta srcRowMeta) {
        super(rowMeta, allocParam, rateData);
        this.srcRowMeta = srcRowMeta;
        this.resultRowMeta = appendFields(srcRowMeta, new Field("costDomain", DataType.StringType));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int srcSize = srcRowMeta.getFieldCount();
        int domainIndex = resultRowMeta.getFieldIndex("costDomain");
        // Looked up without failing; the check below reads a negative index as a joined layout
        // without the link column, where no row takes a transfer-out domain.
        int linkIndex = rowMeta.getFieldIndex(LINK_FIELD, false);
        // Insertion order makes results come out in the order their first row arrived.
        Map<List<Object>, RowX> results = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            // The leading srcSize values are the outbound fields, and a list compares by element,
            // so the joined rows of one outbound row give equal keys; an outbound row joined to
            // two links yields one result.
            List<Object> srcValues = Arrays.asList(Arrays.copyOf(row.values(), srcSize));
            RowX result = results.get(srcValues);
            if (result == null) {
                // Only the first of the equal rows is widened; later ones can only fill a
                // costDomain that is still empty.
                result = widenRow(row, resultRowMeta);
                results.put(srcValues, result);
            }
            // A row repeated by several links takes the first transfer-out domain that has rates.
            if (linkIndex >= 0 && row.get(linkIndex) != null && isBlank(result.get(domainIndex))) {
                String otherDomain = getOtherBillDomain(row);
                if (otherDomain != null) {
                    result.set(domainIndex, otherDomain);
                }
            }
        }
        // Emitted only after the loop, since a result's domain can still change while rows of the
        // group are read.
        for (RowX result : results.values()) {
            collector.collect(result);
        }
    }

    /**
     * The transfer-out bill's cost domain: its dimensions where the link carries them, the row's
     * own otherwise, with the row's cost subelement. Null when rateData has no rate for it.
     */
    private String getOtherBillDomain(RowX row) {
        String otherDomain = getCostDomain(rowMeta, row, OTHER_BILL_PREFIX);
        return hasRate(otherDomain) ? otherDomain : null;
    }
}
