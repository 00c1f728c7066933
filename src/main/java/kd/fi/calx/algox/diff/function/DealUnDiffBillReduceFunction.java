/*
 * Turns each group of rows into standard cost difference bills that move unallocated difference
 * amounts, writes them to the cal database, and passes every input row on with the new bill ids
 * attached. reduce buffers the group, then for each row with a nonzero difference it builds head,
 * language and entry arrays through setHeadValue, setHeadLangugeValue and setEntryValue, merging
 * later rows for the same source entry through setOldEntryValue. Rows with a positive period end
 * quantity yield three bills per source head (a full reversal, a share in proportion of end
 * quantity to base quantity, and the remainder); other rows yield two (a full reversal and a full
 * re-posting). Each entry carries a JSON list of detail rows built by setDetailValue and
 * dealJsonData. getRowValue replaces nulls with type defaults, so the arithmetic sees zero rather
 * than null. After all rows are collected, heads, language rows and entries are inserted in
 * batches, each batch in its own new transaction.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.diff.EntityExInfo;

/**
 * Holds only the settings shared by every reduce call; all maps and lists are local to reduce, so
 * the bills of one group never mix with those of another.
 */
public class DealUnDiffBillReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Schema of the input rows, used both to find fields by name in getRowValue and as the result
     * schema, so output rows keep the input layout and must include a hasconsonle field.
     */
    private RowMeta rowMeta;

    /**
     * Number of rows per executeBatch call and per transaction for heads, language rows and
     * entries; Guava's Lists.partition rejects values below one.
     */
    private int batch_size;

    /**
     * Written into the ftaskid column of every head built here.
     */
    private Long taskId;

    /**
     * When true, reduce scans the group for a row with srcsys B and isupdatecost false; only then
     * can the last bill's isupdatecost flag depend on quantities instead of being false.
     */
    private boolean unshareDiffUpCost;

    /**
     * Extension fields appended after the 63 fixed entry columns, in list order: getDbField names
     * the insert column and getPropertyName the row field, so SQL columns, placeholders and entry
     * slots line up by index.
     */
    private List<EntityExInfo> entityExInfos = new ArrayList<>(16);

    /**
     * Difference fields checked to decide whether a row has anything to move; a row where all of
     * them are zero or null produces no bill.
     */
    private static final String[] DDIFF_FIELDS = new String[]{"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * Column names of the JSON detail rows, one per slot of the 24-element array built by
     * setDetailValue, stored as the index key beside the data array.
     */
    private static final String[] INDEX_STRS = new String[]{"id", "seq", "sub_material", "costelement", "costsubelement", "sub_currency", "sub_adjustamt",
            "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y",
            "sub_material_id", "costelement_id", "costsubelement_id", "sub_currency_id"};

    /**
     * The passed entityExInfos list is kept as given, replacing the empty default.
     */
    public DealUnDiffBillReduceFunction(RowMeta rowMeta, int batch_size, List<EntityExInfo> entityExInfos,
                                        Long taskId, boolean unshareDiffUpCost) {
        this.rowMeta = rowMeta;
        this.batch_size = batch_size;
        this.entityExInfos = entityExInfos;
        this.taskId = taskId;
        this.unshareDiffUpCost = unshareDiffUpCost;
    }

    /**
     * Output rows are the input rows themselves, so the result schema is the input schema.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> arg, Collector collector) {
        // Flattened head and language rows, filled from the maps just before the inserts.
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);

        List<Object[]> entrys = new ArrayList<>(16);

        //存放零数量表头信息
        Map<Long, Object[]> headMapNull1 = new HashMap<>(16);
        // Heads keyed by source head id for rows whose period end quantity is not positive: map 1
        // holds the reversal bill and map 2 the re-posting bill.
        Map<Long, Object[]> headMapNull2 = new HashMap<>(16);

        // Heads keyed by source head id for rows with a positive period end quantity: reversal,
        // proportional share and remainder bills.
        Map<Long, Object[]> headMapNoNull1 = new HashMap<>(16);
        Map<Long, Object[]> headMapNoNull2 = new HashMap<>(16);
        Map<Long, Object[]> headMapNoNull3 = new HashMap<>(16);


        // Language rows matching each head map above, under the same keys.
        Map<Long, Object[]> headMapLNull1 = new HashMap<>(16);
        Map<Long, Object[]> headMapLNull2 = new HashMap<>(16);

        Map<Long, Object[]> headMapLNoNull1 = new HashMap<>(16);
        Map<Long, Object[]> headMapLNoNull2 = new HashMap<>(16);
        Map<Long, Object[]> headMapLNoNull3 = new HashMap<>(16);

        // Entries are keyed by source entry id, not head id; a later row with the same entry id
        // adds its amounts to the stored entry instead of creating one.
        Map<Long, Object[]> entryMapNull1 = new HashMap<>(16);
        Map<Long, Object[]> entryMapNull2 = new HashMap<>(16);

        Map<Long, Object[]> entryMapNoNull1 = new HashMap<>(16);
        Map<Long, Object[]> entryMapNoNull2 = new HashMap<>(16);
        Map<Long, Object[]> entryMapNoNull3 = new HashMap<>(16);

        // Set 1 tracks source heads on the two-bill path and set 2 those on the three-bill path;
        // add returning true marks the first row of a source head.
        Set<Long> headIdSet1 = new HashSet<>(16);
        Set<Long> headIdSet2 = new HashSet<>(16);

        Iterator<RowX> iterator = arg.iterator();
        // New head id per source head and bill position, so every later entry of the same source
        // head points at the head built from its first row.
        Map<Long, Long> headNullIdMap1 = new HashMap<>(16);
        Map<Long, Long> headNullIdMap2 = new HashMap<>(16);

        Map<Long, Long> headNoNullIdMap1 = new HashMap<>(16);
        Map<Long, Long> headNoNullIdMap2 = new HashMap<>(16);
        Map<Long, Long> headNoNullIdMap3 = new HashMap<>(16);
        // Group-wide flag; it must be known before any head is built, which is why the whole group
        // is read into rowList first.
        boolean hasCostSysDiff = false;

        List<RowX> rowList = new ArrayList<>(64);
        // The iterator is consumed once here and the rows kept, since the flag needs every row and
        // the second loop builds bills from the same rows.
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            rowList.add(row);
            // Checking stops once one matching row is found.
            if (unshareDiffUpCost && !hasCostSysDiff) {
                String srcsys = (String) getRowValue(row, "srcsys");
                // Both values go through getRowValue, so a null isupdatecost of boolean type reads
                // as false and counts as a match.
                Boolean isupdatecost = (Boolean) getRowValue(row, "isupdatecost");
                if ("B".equals(srcsys) && Boolean.FALSE.equals(isupdatecost)) {
                    hasCostSysDiff = true;
                }
            }
        }
        // Second pass: each row is processed and then always emitted, whether or not it produced
        // bills.
        for (RowX row : rowList) {
            boolean isAllZero = true;
            // Null decimals read as zero through getRowValue, so a row counts as all zero only if
            // every difference is zero or null.
            for (String field : DDIFF_FIELDS) {
                BigDecimal fieldAmt = (BigDecimal) getRowValue(row, field);
                if (fieldAmt != null && fieldAmt.compareTo(BigDecimal.ZERO) != 0) {
                    isAllZero = false;
                    break;
                }
            }
            // Collects, comma-terminated, the new head ids of entries this row started, for the
            // hasconsonle field.
            StringBuilder newBillIdSb = new StringBuilder();
            if (!isAllZero) {
                BigDecimal outAdjustAmt = BigDecimal.ZERO;
                BigDecimal outddiff_g = BigDecimal.ZERO;
                BigDecimal outddiff_h = BigDecimal.ZERO;
                BigDecimal outddiff_k = BigDecimal.ZERO;
                BigDecimal outddiff_p = BigDecimal.ZERO;
                BigDecimal outddiff_q = BigDecimal.ZERO;
                BigDecimal outddiff_r = BigDecimal.ZERO;
                BigDecimal outddiff_m = BigDecimal.ZERO;
                BigDecimal outddiff_s = BigDecimal.ZERO;
                BigDecimal outddiff_t = BigDecimal.ZERO;
                BigDecimal outddiff_c = BigDecimal.ZERO;
                BigDecimal outddiff_x = BigDecimal.ZERO;
                BigDecimal outddiff_w = BigDecimal.ZERO;
                BigDecimal outddiff_y = BigDecimal.ZERO;
                // Names and fields differ: totaladjustqty is read from baseqty and periodbeginqty
                // from periodendqty.
                BigDecimal totaladjustqty = (BigDecimal) getRowValue(row, "baseqty");
                BigDecimal periodbeginqty = (BigDecimal) getRowValue(row, "periodendqty");

                BigDecimal sub_adjustamt = (BigDecimal) getRowValue(row, "SUB_ADJUSTAMT");
                BigDecimal ddiff_g = (BigDecimal) getRowValue(row, "ddiff_g");
                BigDecimal ddiff_h = (BigDecimal) getRowValue(row, "ddiff_h");
                BigDecimal ddiff_k = (BigDecimal) getRowValue(row, "ddiff_k");
                BigDecimal ddiff_p = (BigDecimal) getRowValue(row, "ddiff_p");
                BigDecimal ddiff_q = (BigDecimal) getRowValue(row, "ddiff_q");
                BigDecimal ddiff_r = (BigDecimal) getRowValue(row, "ddiff_r");
                BigDecimal ddiff_m = (BigDecimal) getRowValue(row, "ddiff_m");
                BigDecimal ddiff_s = (BigDecimal) getRowValue(row, "ddiff_s");
                BigDecimal ddiff_t = (BigDecimal) getRowValue(row, "ddiff_t");
                BigDecimal ddiff_c = (BigDecimal) getRowValue(row, "ddiff_c");
                BigDecimal ddiff_x = (BigDecimal) getRowValue(row, "ddiff_x");
                BigDecimal ddiff_w = (BigDecimal) getRowValue(row, "ddiff_w");
                BigDecimal ddiff_y = (BigDecimal) getRowValue(row, "ddiff_y");
                // Source head and entry ids; they key the head and entry maps.
                Long oldheadId = (Long) getRowValue(row, "id");
                Long oldentryId = (Long) getRowValue(row, "entryid");


                // Three head ids and three entry ids are drawn for every row with a nonzero
                // difference; heads use those of the first row of a source head, entries those of
                // the first row of a source entry, and bill n uses index n minus one.
                long[] costAdjustId = DBServiceHelper.genLongIds("cal_stdcostdiffbill", 3);
                long[] costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_stdcostdiffentry", 3);

                // Count of fixed entry columns, matching the 63 fixed placeholders of the entry
                // insert; extension values go into slots from 63 on.
                int fixedFieldSize = 63;
                // A positive period end quantity takes the three-bill path; zero, negative or null
                // takes the two-bill path.
                if (null != periodbeginqty && periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {

                    // Heads are built only for the first row of a source head; later rows reuse
                    // them through headNoNullIdMap.
                    if (headIdSet2.add(oldheadId)) {
                        // Head arrays have 24 slots and language arrays 4, matching the
                        // placeholders of their inserts.
                        Object[] head1 = new Object[24];
                        Object[] head_l1 = new Object[4];
                        // The reversal and proportional bills always get isupdatecost true.
                        setHeadValue(row, costAdjustId[0], head1, true);
                        setHeadLangugeValue(costAdjustId[0], head_l1);
                        headMapNoNull1.put(oldheadId, head1);
                        headMapLNoNull1.put(oldheadId, head_l1);
                        headNoNullIdMap1.put(oldheadId, costAdjustId[0]);


                        Object[] head2 = new Object[24];
                        Object[] head_l2 = new Object[4];
                        setHeadValue(row, costAdjustId[1], head2, true);
                        setHeadLangugeValue(costAdjustId[1], head_l2);
                        headMapNoNull2.put(oldheadId, head2);
                        headMapLNoNull2.put(oldheadId, head_l2);
                        headNoNullIdMap2.put(oldheadId, costAdjustId[1]);


                        Object[] head3 = new Object[24];
                        Object[] head_l3 = new Object[4];
                        // The remainder bill gets isupdatecost from end plus in quantity only when
                        // unshareDiffUpCost is set and the group has a B row with isupdatecost
                        // false; otherwise it is false. Example: end 3 and in quantity -5 give -2,
                        // so the flag is false.
                        if (unshareDiffUpCost && hasCostSysDiff) {
                            BigDecimal periodinqty = (BigDecimal) getRowValue(row, "periodinqty");
                            BigDecimal balanceQty = periodbeginqty.add(periodinqty);
                            boolean updateCostFlag = balanceQty.compareTo(BigDecimal.ZERO) > 0;
                            setHeadValue(row, costAdjustId[2], head3, updateCostFlag);
                        } else {
                            setHeadValue(row, costAdjustId[2], head3, false);
                        }

                        setHeadLangugeValue(costAdjustId[2], head_l3);
                        headMapNoNull3.put(oldheadId, head3);
                        headMapLNoNull3.put(oldheadId, head_l3);
                        headNoNullIdMap3.put(oldheadId, costAdjustId[2]);
                    }

                    // Bill 1 reverses the full amounts of the row.
                    outAdjustAmt = sub_adjustamt.negate();
                    outddiff_g = ddiff_g.negate();
                    outddiff_h = ddiff_h.negate();
                    outddiff_k = ddiff_k.negate();
                    outddiff_p = ddiff_p.negate();
                    outddiff_q = ddiff_q.negate();
                    outddiff_r = ddiff_r.negate();
                    outddiff_m = ddiff_m.negate();
                    outddiff_s = ddiff_s.negate();
                    outddiff_t = ddiff_t.negate();
                    outddiff_c = ddiff_c.negate();
                    outddiff_x = ddiff_x.negate();
                    outddiff_w = ddiff_w.negate();
                    outddiff_y = ddiff_y.negate();
                    // The first row of a source entry starts the entry and records its head id for
                    // hasconsonle; later rows only add their amounts.
                    if (!entryMapNoNull1.containsKey(oldentryId)) {

                        Object[] entry1 = new Object[fixedFieldSize + entityExInfos.size()];

                        setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x,
                                outddiff_w, outddiff_y, headNoNullIdMap1.get(oldheadId), costAdjustEntryId[0], entry1);

                        entryMapNoNull1.put(oldentryId, entry1);
                        newBillIdSb.append(headNoNullIdMap1.get(oldheadId));
                        newBillIdSb.append(",");
                    } else {
                        Object[] entry1 = entryMapNoNull1.get(oldentryId);
                        setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t,
                                outddiff_c, outddiff_x, outddiff_w, outddiff_y, entry1);
                    }
                    // Scale of the proportional amounts; a null precision reads as 0 through
                    // getRowValue, giving whole numbers.
                    int amtprecision = (int) getRowValue(row, "amtprecision");

                    // Bill 2 gets each amount in proportion of period end quantity to base
                    // quantity, rounded half up. Example: amount 100, end quantity 3, base
                    // quantity 7, precision 2 give 300 / 7 = 42.857, rounded to 42.86. A zero or
                    // null base quantity makes divide throw ArithmeticException.
                    outAdjustAmt = sub_adjustamt.multiply(periodbeginqty).divide(totaladjustqty, amtprecision,
                            RoundingMode.HALF_UP);
                    outddiff_g = ddiff_g.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_h = ddiff_h.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_k = ddiff_k.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_p = ddiff_p.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_q = ddiff_q.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_r = ddiff_r.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_m = ddiff_m.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_s = ddiff_s.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_t = ddiff_t.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_c = ddiff_c.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_x = ddiff_x.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_w = ddiff_w.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
                    outddiff_y = ddiff_y.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);


                    if (!entryMapNoNull2.containsKey(oldentryId)) {
                        Object[] entry1 = new Object[fixedFieldSize + entityExInfos.size()];
                        setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x,
                                outddiff_w, outddiff_y, headNoNullIdMap2.get(oldheadId), costAdjustEntryId[1], entry1);

                        entryMapNoNull2.put(oldentryId, entry1);
                        newBillIdSb.append(headNoNullIdMap2.get(oldheadId));
                        newBillIdSb.append(",");
                    } else {
                        Object[] entry1 = entryMapNoNull2.get(oldentryId);
                        setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t,
                                outddiff_c, outddiff_x, outddiff_w, outddiff_y, entry1);
                    }

                    // Bill 3 takes what proration and rounding left, so bills 2 and 3 add back to
                    // the original exactly: 100 - 42.86 = 57.14, and with bill 1 at -100 the three
                    // bills net to zero.
                    outAdjustAmt = sub_adjustamt.subtract(outAdjustAmt);
                    outddiff_g = ddiff_g.subtract(outddiff_g);
                    outddiff_h = ddiff_h.subtract(outddiff_h);
                    outddiff_k = ddiff_k.subtract(outddiff_k);
                    outddiff_p = ddiff_p.subtract(outddiff_p);
                    outddiff_q = ddiff_q.subtract(outddiff_q);
                    outddiff_r = ddiff_r.subtract(outddiff_r);
                    outddiff_m = ddiff_m.subtract(outddiff_m);
                    outddiff_s = ddiff_s.subtract(outddiff_s);
                    outddiff_t = ddiff_t.subtract(outddiff_t);
                    outddiff_c = ddiff_c.subtract(outddiff_c);
                    outddiff_x = ddiff_x.subtract(outddiff_x);
                    outddiff_w = ddiff_w.subtract(outddiff_w);
                    outddiff_y = ddiff_y.subtract(outddiff_y);

                    // Same first-row-or-merge rule as for bills 1 and 2.
                    if (!entryMapNoNull3.containsKey(oldentryId)) {
                        Object[] entry1 = new Object[fixedFieldSize + entityExInfos.size()];
                        setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x,
                                outddiff_w, outddiff_y, headNoNullIdMap3.get(oldheadId), costAdjustEntryId[2], entry1);

                        entryMapNoNull3.put(oldentryId, entry1);
                        newBillIdSb.append(headNoNullIdMap3.get(oldheadId));
                        newBillIdSb.append(",");
                    } else {
                        Object[] entry1 = entryMapNoNull3.get(oldentryId);
                        setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t,
                                outddiff_c, outddiff_x, outddiff_w, outddiff_y, entry1);
                    }
                } else {

                    // Two-bill path: heads are built once per source head and reused through
                    // headNullIdMap.
                    if (headIdSet1.add(oldheadId)) {
                        Object[] head1 = new Object[24];
                        Object[] head_l1 = new Object[4];
                        // The reversal bill always gets isupdatecost true.
                        setHeadValue(row, costAdjustId[0], head1, true);
                        setHeadLangugeValue(costAdjustId[0], head_l1);
                        headMapNull1.put(oldheadId, head1);
                        headMapLNull1.put(oldheadId, head_l1);
                        headNullIdMap1.put(oldheadId, costAdjustId[0]);

                        Object[] head2 = new Object[24];
                        Object[] head_l2 = new Object[4];
                        // Same flag rule as the remainder bill of the three-bill path; a null end
                        // quantity is taken as zero before adding the in quantity. Example: end 0
                        // and in quantity 4 give 4, so the flag is true.
                        if (unshareDiffUpCost && hasCostSysDiff) {
                            periodbeginqty = periodbeginqty == null ? BigDecimal.ZERO : periodbeginqty;
                            BigDecimal periodinqty = (BigDecimal) getRowValue(row, "periodinqty");
                            BigDecimal balanceQty = periodbeginqty.add(periodinqty);
                            boolean updateCostFlag = balanceQty.compareTo(BigDecimal.ZERO) > 0;
                            setHeadValue(row, costAdjustId[1], head2, updateCostFlag);
                        } else {
                            setHeadValue(row, costAdjustId[1], head2, false);
                        }

                        setHeadLangugeValue(costAdjustId[1], head_l2);
                        headNullIdMap2.put(oldheadId, costAdjustId[1]);
                        headMapNull2.put(oldheadId, head2);
                        headMapLNull2.put(oldheadId, head_l2);
                    }

                    // Bill 1 reverses the full amounts.
                    outAdjustAmt = sub_adjustamt.negate();
                    outddiff_g = ddiff_g.negate();
                    outddiff_h = ddiff_h.negate();
                    outddiff_k = ddiff_k.negate();
                    outddiff_p = ddiff_p.negate();
                    outddiff_q = ddiff_q.negate();
                    outddiff_r = ddiff_r.negate();
                    outddiff_m = ddiff_m.negate();
                    outddiff_s = ddiff_s.negate();
                    outddiff_t = ddiff_t.negate();
                    outddiff_c = ddiff_c.negate();
                    outddiff_x = ddiff_x.negate();
                    outddiff_w = ddiff_w.negate();
                    outddiff_y = ddiff_y.negate();
                    // Here the head id is appended before the entry is filled; the order does not
                    // change the result.
                    if (!entryMapNull1.containsKey(oldentryId)) {
                        Object[] entry1 = new Object[fixedFieldSize + entityExInfos.size()];

                        newBillIdSb.append(headNullIdMap1.get(oldheadId));
                        newBillIdSb.append(",");

                        setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x,
                                outddiff_w, outddiff_y, headNullIdMap1.get(oldheadId), costAdjustEntryId[0], entry1);
                        entryMapNull1.put(oldentryId, entry1);
                    } else {
                        Object[] entry1 = entryMapNull1.get(oldentryId);
                        setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t,
                                outddiff_c, outddiff_x, outddiff_w, outddiff_y, entry1);
                    }


                    // Bill 2 re-posts the full original amounts, so with bill 1 the pair nets to
                    // zero: 100 is reversed as -100 and posted again as 100.
                    outAdjustAmt = sub_adjustamt;
                    outddiff_g = ddiff_g;
                    outddiff_h = ddiff_h;
                    outddiff_k = ddiff_k;
                    outddiff_p = ddiff_p;
                    outddiff_q = ddiff_q;
                    outddiff_r = ddiff_r;
                    outddiff_m = ddiff_m;
                    outddiff_s = ddiff_s;
                    outddiff_t = ddiff_t;
                    outddiff_c = ddiff_c;
                    outddiff_x = ddiff_x;
                    outddiff_w = ddiff_w;
                    outddiff_y = ddiff_y;
                    if (!entryMapNull2.containsKey(oldentryId)) {
                        Object[] entry2 = new Object[fixedFieldSize + entityExInfos.size()];
                        setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x,
                                outddiff_w, outddiff_y, headNullIdMap2.get(oldheadId), costAdjustEntryId[1], entry2);
                        entryMapNull2.put(oldentryId, entry2);
                        newBillIdSb.append(headNullIdMap2.get(oldheadId));
                        newBillIdSb.append(",");
                    } else {
                        Object[] entry1 = entryMapNull2.get(oldentryId);
                        setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t,
                                outddiff_c, outddiff_x, outddiff_w, outddiff_y, entry1);
                    }
                }
            }
            // hasconsonle is written only when this row started at least one entry, with the
            // trailing comma dropped, so two new entries give id1,id2. Rows that only merged into
            // existing entries, or had all-zero differences, keep their value.
            if (newBillIdSb.length() > 0) {
                int hasconsonleIndex = rowMeta.getFieldIndex("hasconsonle");
                String ids = newBillIdSb.substring(0, newBillIdSb.length() - 1);
                row.set(hasconsonleIndex, ids);
            }
            // Every row is emitted exactly once, after its bills are built, so the output has the
            // same row count as the input.
            collector.collect(row);
        }
        // 25 columns but 24 placeholders: fcalstatus is the literal A, and the 24 head slots from
        // setHeadValue fill the other columns in order.
        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_stdcostdiff(");
        headInsertSql.append("FID,forgid,fcostaccount,fbillno,fbillstatus,");
        headInsertSql.append("fbiztype,fsrcbilltypeid,fcurrencyid,fperiodid,fcreatetype,");
        headInsertSql.append("fadminorgid,fbizdate,fbookdate,fcreatorid,fcreatetime,");
        headInsertSql.append("fmodifierid,fmodifytime,fauditorid,fauditdate,fisupdatecost,");
        headInsertSql.append("fbillsrctype,fcustsupplierid,fcstypeid,fcalstatus,ftaskid) ");
        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?)");

        // Language rows: head id, a generated primary key, the current locale and the remark.
        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_stdcostdiff_l(");
        headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK) ");
        headInsertSql_l.append("values(?,?,?,?)");

        // 63 fixed columns in the same order as slots 0 to 62 set by setEntryValue, followed by
        // one column per extension field.
        StringBuilder entryInsertSql = new StringBuilder();
        entryInsertSql.append("insert into t_cal_stdcostdiffentry(");
        entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
        entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
        entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
        entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
        entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,");
        entryInsertSql.append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,");
        entryInsertSql.append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,");
        entryInsertSql.append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,");
        entryInsertSql.append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,");
        entryInsertSql.append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,");
        entryInsertSql.append("fecostcenterid,fsrcbilltypeid,fsubentryentity,fentrystatus,fecalstatus,");
        entryInsertSql.append("ffeeprojectid,fproductlineid,fnoupdatecalfields,fqueuetype,fsignnum,fstocktypeid,finvschemeid,fwbsid,frequiretypeid");

        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",").append(entityExInfos.get(index).getDbField());
        }

        entryInsertSql.append(")");
        // 63 placeholders, six groups of ten plus three, then one per extension field, to match
        // the column list.
        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,?,?,?");
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");

        // All inserts go through the cal route.
        DBRoute route = new DBRoute("cal");

        // All heads of the group go into one list; the order across maps does not matter since
        // each row carries its own id.
        heads.addAll(headMapNull1.values());
        heads.addAll(headMapNull2.values());
        heads.addAll(headMapNoNull1.values());
        heads.addAll(headMapNoNull2.values());
        heads.addAll(headMapNoNull3.values());
        // Each batch runs in its own new transaction; on failure it is marked for rollback and the
        // error rethrown, which stops the remaining batches, while earlier batches ran in their
        // own transactions and are not rolled back with it.
        Lists.partition(heads, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });


        // Language rows are inserted after heads, with the same batching.
        heads_l.addAll(headMapLNull1.values());
        heads_l.addAll(headMapLNull2.values());
        heads_l.addAll(headMapLNoNull1.values());
        heads_l.addAll(headMapLNoNull2.values());
        heads_l.addAll(headMapLNoNull3.values());
        Lists.partition(heads_l, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql_l.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });

        // Entries are inserted last, after their heads, with the same batching; the list is copied
        // before partitioning.
        entrys.addAll(entryMapNull1.values());
        entrys.addAll(entryMapNull2.values());
        entrys.addAll(entryMapNoNull1.values());
        entrys.addAll(entryMapNoNull2.values());
        entrys.addAll(entryMapNoNull3.values());
        Lists.partition(Lists.newArrayList(entrys), batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, entryInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
    }

    /**
     * Merges a further row into an existing entry: adds each amount to slots 22 to 35 and appends
     * a new detail row to the JSON in slot 51, so entry totals equal the sum of its detail rows.
     * Example: an entry holding -100 merged with a row of -40 holds -140 with two detail rows.
     */
    private void setOldEntryValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h, BigDecimal outddiff_k,
                                  BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r, BigDecimal outddiff_m, BigDecimal outddiff_s,
                                  BigDecimal outddiff_t, BigDecimal outddiff_c, BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y,
                                  Object[] entry1) {
        // The stored slots hold BigDecimal values put there by setEntryValue, so the casts and
        // adds work on them directly.
        entry1[22] = ((BigDecimal) entry1[22]).add(outAdjustAmt);
        entry1[23] = ((BigDecimal) entry1[23]).add(outddiff_g);
        entry1[24] = ((BigDecimal) entry1[24]).add(outddiff_h);
        entry1[25] = ((BigDecimal) entry1[25]).add(outddiff_k);
        entry1[26] = ((BigDecimal) entry1[26]).add(outddiff_p);
        entry1[27] = ((BigDecimal) entry1[27]).add(outddiff_q);
        entry1[28] = ((BigDecimal) entry1[28]).add(outddiff_r);
        entry1[29] = ((BigDecimal) entry1[29]).add(outddiff_m);
        entry1[30] = ((BigDecimal) entry1[30]).add(outddiff_s);
        entry1[31] = ((BigDecimal) entry1[31]).add(outddiff_t);
        entry1[32] = ((BigDecimal) entry1[32]).add(outddiff_c);
        entry1[33] = ((BigDecimal) entry1[33]).add(outddiff_x);
        entry1[34] = ((BigDecimal) entry1[34]).add(outddiff_w);
        entry1[35] = ((BigDecimal) entry1[35]).add(outddiff_y);

        // Each detail row gets its own generated id.
        Object[] detail = new Object[24];
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];

        setDetailValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w, outddiff_y, detailId, detail);

        entry1[51] = dealJsonData(entry1[51], detail);
    }


    /**
     * Fills a fresh entry array: slots 0 and 1 take the new head and entry id, 2 to 21 inventory
     * dimensions from the row, 22 to 35 the amounts passed in, 36 to 62 source bill data and fixed
     * codes, and 63 on the extension fields. The slot order must stay aligned with the column list
     * of the entry insert.
     */
    private void setEntryValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h, BigDecimal outddiff_k, BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r, BigDecimal outddiff_m, BigDecimal outddiff_s, BigDecimal outddiff_t, BigDecimal outddiff_c, BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y, long costAdjustId, long costAdjustEntryId, Object[] entry1) {
        entry1[0] = costAdjustId;
        entry1[1] = costAdjustEntryId;
        entry1[2] = getRowValue(row, "seq");
        entry1[3] = getRowValue(row, "storageorgunit");
        entry1[4] = getRowValue(row, "material");
        entry1[5] = getRowValue(row, "mversion");
        entry1[6] = getRowValue(row, "assist");
        entry1[7] = getRowValue(row, "lot");
        entry1[8] = getRowValue(row, "baseunit");
        entry1[9] = getRowValue(row, "warehouse");
        entry1[10] = getRowValue(row, "location");
        entry1[11] = getRowValue(row, "invtype");
        entry1[12] = getRowValue(row, "invbilltype");
        entry1[13] = getRowValue(row, "invstatus");
        entry1[14] = getRowValue(row, "ownertype");
        entry1[15] = getRowValue(row, "owner");
        entry1[16] = getRowValue(row, "project");
        entry1[17] = getRowValue(row, "tracknumber");
        entry1[18] = getRowValue(row, "configuredcode");
        entry1[19] = getRowValue(row, "calrange");
        entry1[20] = getRowValue(row, "caldimension");
        entry1[21] = getRowValue(row, "accounttype");

        // A new entry starts with one detail row; slot 51 is still null here, so dealJsonData
        // creates the JSON.
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
        Object[] detail = new Object[24];
        setDetailValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w, outddiff_y, detailId, detail);

        entry1[22] = outAdjustAmt;
        entry1[23] = outddiff_g;
        entry1[24] = outddiff_h;
        entry1[25] = outddiff_k;
        entry1[26] = outddiff_p;
        entry1[27] = outddiff_q;
        entry1[28] = outddiff_r;
        entry1[29] = outddiff_m;
        entry1[30] = outddiff_s;
        entry1[31] = outddiff_t;
        entry1[32] = outddiff_c;
        entry1[33] = outddiff_x;
        entry1[34] = outddiff_w;
        entry1[35] = outddiff_y;
        entry1[36] = getRowValue(row, "invbillid");
        entry1[37] = getRowValue(row, "invbillentryid");
        entry1[38] = getRowValue(row, "invbillnum");
        // Fixed entity names are written as the inventory and source object types.
        entry1[39] = "cal_costrecord";
        entry1[40] = getRowValue(row, "inventryseq");
        entry1[41] = getRowValue(row, "invbizdate");
        entry1[42] = getRowValue(row, "invauditdate");
        // Source head, bill number and entry are those of the input row.
        entry1[43] = getRowValue(row, "id");
        entry1[44] = getRowValue(row, "billno");
        entry1[45] = getRowValue(row, "entryid");
        // Source entry sequence is fixed at 0.
        entry1[46] = 0;
        entry1[47] = "cal_stdcostdiffbill";
        entry1[48] = getRowValue(row, "invbiztype");
        entry1[49] = getRowValue(row, "ecostcenter");
        entry1[50] = 1596453016129512448L;
        entry1[51] = dealJsonData(entry1[51], detail);
        // Fixed codes for entry status and calculation status.
        entry1[52] = "C";
        entry1[53] = "A";
        entry1[54] = getRowValue(row, "feeprojectid");
        entry1[55] = getRowValue(row, "productline");
        entry1[56] = getRowValue(row, "noupdatecalfields");
        entry1[57] = getRowValue(row, "queuetype");
        entry1[58] = getRowValue(row, "signnum");
        entry1[59] = getRowValue(row, "stocktype");
        entry1[60] = getRowValue(row, "invscheme");
        entry1[61] = getRowValue(row, "wbs");
        entry1[62] = getRowValue(row, "requiretype");
        // Extension values fill the slots after the fixed 63, in entityExInfos order.
        for (int i = 0; i < entityExInfos.size(); ++i) {
            entry1[63 + i] = getRowValue(row, entityExInfos.get(i).getPropertyName());
        }
    }

    /**
     * Builds one 24-slot detail row matching INDEX_STRS: id, a sequence fixed at 1, material, cost
     * element, cost subelement, currency, adjust amount, the 13 differences, then the same four
     * dimension values again for the _id columns.
     */
    private void setDetailValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h, BigDecimal outddiff_k, BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r, BigDecimal outddiff_m, BigDecimal outddiff_s, BigDecimal outddiff_t, BigDecimal outddiff_c, BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y, long detailId, Object[] detail) {
        detail[0] = detailId;
        detail[1] = 1;
        detail[2] = getRowValue(row, "material");
        detail[3] = getRowValue(row, "COSTELEMENT");
        detail[4] = getRowValue(row, "COSTSUBELEMENT");
        detail[5] = getRowValue(row, "CURRENCY");
        detail[6] = outAdjustAmt;
        detail[7] = outddiff_g;
        detail[8] = outddiff_h;
        detail[9] = outddiff_k;
        detail[10] = outddiff_p;
        detail[11] = outddiff_q;
        detail[12] = outddiff_r;
        detail[13] = outddiff_m;
        detail[14] = outddiff_s;
        detail[15] = outddiff_t;
        detail[16] = outddiff_c;
        detail[17] = outddiff_x;
        detail[18] = outddiff_w;
        detail[19] = outddiff_y;
        detail[20] = getRowValue(row, "material");
        detail[21] = getRowValue(row, "COSTELEMENT");
        detail[22] = getRowValue(row, "COSTSUBELEMENT");
        detail[23] = getRowValue(row, "CURRENCY");
    }

    /**
     * Builds the language row of a head: the head id, a new string primary key, the current
     * language and a localized remark loaded by resource key.
     */
    private void setHeadLangugeValue(long costAdjustId, Object[] head_l1) {
        head_l1[0] = costAdjustId;
        head_l1[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
        head_l1[2] = ResManager.getLanguage();
        head_l1[3] = ResManager.loadKDString("未分摊差异差异分摊生成", "UnDiffAllocWizardCostAdjustHelper_0", "fi-calx-algox");
    }

    /**
     * Builds a 24-slot head row in the column order of the head insert. The bill number is a fixed
     * prefix plus the head id, so it is unique as long as the id is; one user id and one timestamp
     * fill the creator, modifier and auditor fields alike.
     */
    private void setHeadValue(RowX row, long costAdjustId, Object[] head1, boolean isupdatecost) {
        head1[0] = costAdjustId;
        head1[1] = getRowValue(row, "calorg");
        head1[2] = getRowValue(row, "costaccount");
        head1[3] = "BZCBCYD" + costAdjustId;
        // Fixed bill status code; the creation type in slot 9 and source type in slot 20 are fixed
        // codes as well.
        head1[4] = "C";
        head1[5] = getRowValue(row, "biztype");
        head1[6] = getRowValue(row, "billtype");
        head1[7] = getRowValue(row, "currency");
        head1[8] = getRowValue(row, "period");
        head1[9] = "W";
        head1[10] = getRowValue(row, "adminorg");
        head1[11] = getRowValue(row, "bizdate");
        head1[12] = getRowValue(row, "bookdate");
        Long userId = RequestContext.get().getCurrUserId();
        Date date = TimeServiceHelper.now();
        head1[13] = userId;
        head1[14] = date;
        head1[15] = userId;
        head1[16] = date;
        head1[17] = userId;
        head1[18] = date;
        //是否更新成本调整关联单据字段
        head1[19] = isupdatecost;
        head1[20] = "D";
        head1[21] = getRowValue(row, "custsupplier");
        head1[22] = getRowValue(row, "cstype");
        head1[23] = taskId;
    }

    /**
     * Reads a field by name and replaces null with a type default: zero for decimal, long and
     * integer fields, a single space for strings, false for booleans; other types stay null. This
     * lets callers negate, divide and compare decimals without null checks.
     */
    protected Object getRowValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field);
        Object value = row.get(index);
        if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = Boolean.FALSE;
        }

        return value;
    }

    /**
     * Appends one detail row to the JSON kept in an entry's subentry slot. With no JSON yet it
     * creates an object whose data array holds the row and whose index array holds the INDEX_STRS
     * names; otherwise it parses the text, appends to data and serializes again, so the index is
     * written once. After two calls data holds two 24-value arrays.
     */
    private Object dealJsonData(Object val, Object[] detailVals) {
        if (val == null) {
            JSONObject valJson = new JSONObject();
            JSONArray datas = new JSONArray();
            datas.add(detailVals);
            valJson.put("data", datas);
            valJson.put("index", JSON.toJSON(INDEX_STRS));
            val = valJson.toJSONString();
        } else {
            JSONObject vaJson = JSON.parseObject(val.toString());
            JSONArray data = vaJson.getJSONArray("data");
            data.add(detailVals);
            val = vaJson.toString();
        }

        return val;
    }

}
