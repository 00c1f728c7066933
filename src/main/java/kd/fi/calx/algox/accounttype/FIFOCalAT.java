/*
 * Costs one material's records under real-time FIFO by keeping a queue of FIFOLayer objects in
 * step with the running totals of the base class. The overrides run in this order: they read the
 * opening layers (addRptBeginData), mark later-period entries (beforeCalculated), cost each record
 * (calculateOut), settle parked group records and leftover cost (beforeEndCalculated) and save the
 * layers (afterEndCalculated). The layer state they share assumes that order. calculateOut routes
 * every record to in-bound, out-bound or adjustment handling. Each handler first changes the
 * layers and then calls joinCalculate or joinAdjust, which write the report line and move the
 * totals by the same cost.
 */
package kd.fi.calx.algox.accounttype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CostPriceLogHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * *先进先出法（实时）*
 *
 * The stock is kept as a queue of layers, the oldest first: the opening layers read from
 * cal_balance_fifo (row type "3"), then one layer per in-bound record in the order of the
 * records. An out-bound record takes its cost from the oldest layers first and is split across as
 * many layers as its quantity needs; a layer taken only in part keeps the rest of its quantity at
 * its own unit cost. What is left of the layers is written back to cal_balance_fifo, where it is
 * the opening of the next calculation.
 *
 * Some further rules keep the layers equal to the running totals of the base class:
 * <ul>
 * <li>An out-bound record that keeps its own cost (voucher, designated cost, group cost, zero cost)
 * still takes its quantity from the layers; the difference between the layer cost and its own cost
 * stays in stock on the oldest layer.</li>
 * <li>Without enough stock the missing quantity is issued at the last issue unit cost (or a
 * negative-stock price) and kept as a negative layer. The next receipt fills it first; the
 * difference between the receipt cost and the issued cost is passed out by an out-bound cost
 * adjustment.</li>
 * <li>A cost adjustment goes to the layer of the in-bound record it adjusts while that layer is in
 * stock, otherwise to the oldest layer.</li>
 * </ul>
 * Records of periods after the current one are costed as well; the layers written back are those
 * reached when the first such record comes, so the written opening belongs to the current period.
 */
public class FIFOCalAT extends AbstractAccountType {

    private static final long serialVersionUID = 5527018633154872401L;

    /**
     * 先进先出余额
     */
    protected static final String FIFO_BALANCE_ENTITY = "cal_balance_fifo";

    /**
     * Unit costs are kept at this scale, like the running unit costs of the other account types.
     */
    private static final int UNIT_COST_SCALE = 10;

    /**
     * Layers in stock, the oldest first.
     */
    private LinkedList<FIFOLayer> layerQueue = new LinkedList<>();

    /**
     * Every layer of the range by the entry that created it, including used-up ones, so their
     * balance records are written as empty.
     */
    private Map<Long, FIFOLayer> layerMap = new LinkedHashMap<>(16);

    /**
     * Cost adjustment entry id to the layer that took the adjustment. An adjustment that passes on
     * part of an earlier one (its source entry) goes to the same layer.
     */
    private Map<Long, FIFOLayer> adjustLayerMap = new HashMap<>(16);

    /**
     * Element unit costs of the last layer an out-bound record took from.
     */
    private Map<Long, BigDecimal> lastIssueUnitCost = new HashMap<>(8);

    /**
     * Entries whose quantity and cost are already in stock.
     */
    private Set<Long> joinedEntryIds = new HashSet<>(32);

    /**
     * Entries of periods after the current one.
     */
    private Set<Long> laterPeriodEntryIds = new HashSet<>(16);

    /**
     * Set once by takeSnapshot. From then on, saveLayers writes each layer's snapQty and snapCost
     * instead of its live figures and leaves out layers created afterwards.
     */
    private boolean snapshotTaken = false;

    /**
     * Negative-stock price, fetched once and used until the next in-bound record.
     */
    private CostPriceResultInfo negQtyPriceResult;

    /**
     * Set when a shortage finds neither a last issue unit cost nor a successful negative-stock
     * price. It is never cleared, and getEndErrorMsg then reports the range as failed.
     */
    private boolean hasPriceFailed = false;

    /**
     * The latest issue with positive quantity costed by calOutQueueCost; records joined at their
     * own cost never set it. dealEndResidual books leftover cost on it and does nothing while it
     * is null.
     */
    private LocalRow lastOutRow = null;

    public FIFOCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    @Override
    protected String getBalanceRowType() {
        return "3";
    }

    @Override
    protected String[] getOrderByField() {
        // Records in time order; on the same time an in-bound record comes before an out-bound one.
        return new String[]{"periodsort", "bizdate", "auditdate", "queuetype", "entryseq"};
    }

    /**
     * Reads the opening layers from the balance rows, then writes the opening report line.
     */
    @Override
    protected void addRptBeginData(DataSet balanceData) {
        Set<Long> balanceIds = new HashSet<>(16);
        List<FIFOLayer> openingLayers = new ArrayList<>(16);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            // 相同余额记录只取一次，与期初合计一致
            if (!balanceIds.add(row.getLong("id"))) {
                continue;
            }
            // A missing sequence or unit is read as 0 because FIFOLayer keeps them as primitives,
            // and unboxing a null would throw NullPointerException.
            Integer entrySeq = row.getInteger("entryseq");
            Long baseUnit = row.getLong("baseunit");
            FIFOLayer layer = new FIFOLayer(row.getLong("entryid"), row.getString("billnumber"), row.getDate("bizdate"),
                    row.getDate("auditdate"), entrySeq == null ? 0 : entrySeq, baseUnit == null ? 0L : baseUnit);
            BigDecimal qty = row.getBigDecimal("baseqty");
            // A null quantity gives a zero-quantity layer, which still carries its cost and is
            // released whole to the first issue.
            layer.qty = qty == null ? BigDecimal.ZERO : qty;
            // Each element's cost sits in a column named by its ID in decimal, so element 7 is
            // read from column "7"; columns of elements outside the element map are ignored.
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal cost = row.getBigDecimal(elementId.toString());
                layer.cost.put(elementId, cost == null ? BigDecimal.ZERO : cost);
            }
            openingLayers.add(layer);
        }
        // The rows may arrive in any order, so they are sorted by LAYER_ORDER before queuing, with
        // null dates first; the first issue then takes from the earliest receipt.
        openingLayers.sort(LAYER_ORDER);
        for (FIFOLayer layer : openingLayers) {
            layerQueue.addLast(layer);
            layerMap.put(layer.entryId, layer);
        }
        super.addRptBeginData(balanceData);
    }

    /**
     * Notes the records of later periods, so the layers can be kept when the first of them comes.
     */
    @Override
    protected void beforeCalculated() {
        // Scans every row once. A cost record or adjustment (row type 1 or 2) with a periodsort
        // above 0 is treated as belonging to a later period; a periodsort of 0 or null counts as
        // the current period, and other row types are not looked at.
        for (Row row : this.dataSet) {
            String rowType = row.getString("rowtype");
            Long periodSort = row.getLong("periodsort");
            if (("1".equals(rowType) || "2".equals(rowType)) && periodSort != null && periodSort > 0) {
                laterPeriodEntryIds.add(row.getLong("entryid"));
            }
        }
    }

    @Override
    protected void calculateOut(LocalRow row) {
        // This check comes before the record is handled, so the snapshot holds the layers as the
        // last current-period record left them. The snapshot is taken only once.
        if (!snapshotTaken && laterPeriodEntryIds.contains(row.getEntryId())) {
            takeSnapshot();
        }
        if ("IN".equals(row.getCalbilltype())) {
            this.negQtyPriceResult = null;
        }
        // Adjustments (row type 2) are routed first, whatever their queue. Other records go by
        // queue type: 0 is the in-bound queue, and anything else, null included, is the out-bound
        // one.
        if ("2".equals(row.getRowtype())) {
            calAdjustRow(row);
        } else if ("0".equals(row.getQueuetype())) {
            calInQueueCost(row);
        } else {
            calOutQueueCost(row);
        }
    }

    /**
     * A group target (isDestBill) is handled in one of three ways: it is joined now at a known
     * group cost; it is joined now at a successful price and also parked; or it is only parked in
     * tempInGroupRow. beforeEndCalculated finds parked records that were already joined in
     * joinedEntryIds and books only their group adjustment.
     */
    private void calInQueueCost(LocalRow row) {
        if (row.isCostDetermined()) {
            joinDeterminedRow(row);
            return;
        }
        if (row.isDestBill()) {
            if (row.isGroupCostCalculated()) {
                joinGroupCostRow(row);
            } else if (row.isPriced() && row.getPriceResult().isSuccess()) {
                // Priced now, kept for the group step, where it is not joined again.
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                joinRowAtOwnCost(row, null);
                addCostUpdateInfo(row);
                tempInGroupRow.add(row);
            } else {
                tempInGroupRow.add(row);
            }
            return;
        }
        // An ordinary in-bound record joins at its own cost; with a negative quantity,
        // joinRowAtOwnCost takes it out of the oldest layers instead.
        joinRowAtOwnCost(row, null);
    }

    /**
     * Determined records and group targets are handled as in calInQueueCost, except that a group
     * target without a group cost is always parked. Every other issue is costed from the layers
     * here and then marked group-cost-calculated.
     */
    private void calOutQueueCost(LocalRow row) {
        if (row.isCostDetermined()) {
            joinDeterminedRow(row);
            return;
        }
        if (row.isDestBill()) {
            if (row.isGroupCostCalculated()) {
                joinGroupCostRow(row);
            } else {
                tempInGroupRow.add(row);
            }
            return;
        }
        // When the cover-designated-cost option is on, designated-cost issues skip the branch
        // below and are costed from the layers like ordinary ones.
        boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
        if (row.isDesignatedcost() && !coverdesigoutcost) {
            // 指定成本出库：按本身成本出库
            joinRowAtOwnCost(row, null);
            row.setGroupCostCalculated(true);
            return;
        }
        // The sign of the quantity picks the case: below 0 is a returned issue, and everything
        // else takes from stock. A zero quantity takes nothing, so it gets zero cost.
        BigDecimal qty = row.getBaseqty();
        List<LayerTake> takes = null;
        if (qty.signum() < 0) {
            // 出库退回：按最近一次出库单价退回库存
            Map<Long, BigDecimal> cost = costAt(getReturnUnitCost(), qty, row.getAmtprecision());
            // Example: a last issue unit cost of 2.5, a quantity of -4 and amount precision 2 give
            // a cost of -10.00 and a unit cost of 2.5. The negated figures, 4 units at 10.00, then
            // go back into stock as a receipt, so they fill any negative layer first.
            setRowCost(row, cost);
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
            joinCalculate(row, null, null);
            // The record is reported and added to the totals before it reaches the layers;
            // joinRevaluation then books, as a separate adjustment, any difference from negative
            // stock it filled.
            Map<Long, BigDecimal> revaluation = addLayer(row, qty.negate(), negate(cost));
            joinRevaluation(row, revaluation);
        } else if (row.isInvTxZeroCost()) {
            // 零成本出库：数量出库，成本留在库存
            setRowCost(row, new HashMap<>(0));
            row.setMarkZero(2);
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
            // The record's own cost is zero, so issueAtOwnCost leaves the whole cost taken on the
            // oldest layer. For example, taking 5 units worth 60.00 leaves stock 5 units lower but
            // still holding those 60.00.
            takes = issueAtOwnCost(row, qty, getRowCost(row));
            String msg = String.format(ResManager.loadKDString("%1$s（零成本）", "WeightedAvgAT_14", "fi-calx-algox"),
                    row.getBilltype());
            joinCalculate(row, msg, takes);
        } else {
            // An ordinary issue costs exactly what it takes: its element costs are the per-element
            // sums of its takes, any shortage take included.
            takes = takeFromLayers(row, qty);
            setRowCost(row, sumTakeCost(takes));
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
            joinCalculate(row, null, takes);
        }
        // Only issues with a positive quantity count as the last issue for dealEndResidual.
        if (qty.signum() > 0) {
            lastOutRow = row;
        }
        row.setGroupCostCalculated(true);
        addCostUpdateInfo(row);
    }

    /**
     * A record that keeps its own cost joins at it; a group target also waits for the group step.
     */
    private void joinDeterminedRow(LocalRow row) {
        // In running mode 2, the source type is set from the record's cost price source before the
        // record is joined.
        if (2 == getRunningMode()) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
        }
        joinRowAtOwnCost(row, null);
        // 成组目标单在组算后生成调整
        if (row.isDestBill()) {
            tempInGroupRow.add(row);
        }
    }

    /**
     * A group target whose group cost is known joins at it and books its group bill adjustment.
     */
    private void joinGroupCostRow(LocalRow row) {
        // The source type is set first, and the record is joined before its group bill adjustment,
        // so getLayerOf can find the layer the record has just created.
        CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
        joinRowAtOwnCost(row, null);
        addCostUpdateInfo(row);
        joinGroupBillAdjust(row);
    }

    /**
     * A cost adjustment changes the cost of one layer without changing its quantity.
     */
    private void calAdjustRow(LocalRow row) {
        FIFOLayer layer = null;
        // The target layer is looked up in three steps. First comes the layer that took the
        // adjustment this one passes on, where an ID of 0 counts as none. Next comes the layer of
        // the adjusted cost record entry. Otherwise, or when the layer found is used up, the
        // oldest layer in stock is used.
        Long srcAdjustEntryId = row.getInCostAdjustEntryId();
        if (srcAdjustEntryId != null && srcAdjustEntryId != 0L) {
            layer = adjustLayerMap.get(srcAdjustEntryId);
        }
        if (layer == null && row.getCostRecordEntryid() != 0L) {
            layer = layerMap.get(row.getCostRecordEntryid());
        }
        if (layer == null || !layerQueue.contains(layer)) {
            layer = getResidualLayer(row);
        }
        Map<Long, BigDecimal> cost = getRowCost(row);
        // In-queue adjustments raise the layer's cost and out-queue ones lower it; the quantity is
        // left alone. Example: an in-queue 15.00 on a layer of 10 units at 100.00 leaves 10 units
        // at 115.00.
        if ("0".equals(row.getQueuetype())) {
            layer.addCost(cost);
        } else {
            layer.addCost(negate(cost));
        }
        // This is noted even when the oldest layer stood in, so that an adjustment passing on part
        // of this one reaches the same layer.
        adjustLayerMap.put(row.getEntryId(), layer);
        // The layer already holds the change; joinCalculate now reports it and moves the totals by
        // the same amount.
        joinCalculate(row, null, null);
    }

    /**
     * Puts a record into stock or takes it out at its own cost, by the sign of its quantity and its
     * queue.
     */
    private void joinRowAtOwnCost(LocalRow row, String exDescription) {
        BigDecimal qty = row.getBaseqty();
        Map<Long, BigDecimal> cost = getRowCost(row);
        boolean isIn = "0".equals(row.getQueuetype());
        // A record goes into stock when it is in-bound with a quantity of zero or more, or
        // out-bound with a negative quantity; an out-bound one enters with both figures negated,
        // so -3 units at -30.00 becomes a receipt of 3 units at 30.00. An in-bound return with a
        // negative quantity, or an ordinary issue, goes out of stock.
        if (isIn && qty.signum() >= 0 || !isIn && qty.signum() < 0) {
            BigDecimal inQty = isIn ? qty : qty.negate();
            Map<Long, BigDecimal> inCost = isIn ? cost : negate(cost);
            // A receipt is reported and added to the totals before addLayer runs. An issue is
            // taken from the layers first, because its report line lists the takes.
            joinCalculate(row, exDescription, null);
            Map<Long, BigDecimal> revaluation = addLayer(row, inQty, inCost);
            joinRevaluation(row, revaluation);
        } else {
            BigDecimal outQty = isIn ? qty.negate() : qty;
            Map<Long, BigDecimal> outCost = isIn ? negate(cost) : cost;
            List<LayerTake> takes = issueAtOwnCost(row, outQty, outCost);
            joinCalculate(row, exDescription, takes);
        }
    }

    /**
     * Adds a receipt to stock. A negative layer is filled first; what is left becomes a new layer,
     * together with any cost left in stock at zero quantity.
     *
     * @return the cost difference of filled negative stock, by element; empty when there is none
     */
    private Map<Long, BigDecimal> addLayer(LocalRow row, BigDecimal qty, Map<Long, BigDecimal> cost) {
        Map<Long, BigDecimal> revaluation = new HashMap<>(8);
        BigDecimal qtyLeft = qty;
        Map<Long, BigDecimal> costLeft = new HashMap<>(cost);
        FIFOLayer head = layerQueue.peekFirst();
        // Shortages are booked only on the head layer (see takeFromLayers), so only the head is
        // checked. Example at precision 2: the head holds -5 units at -50.00 and a receipt brings
        // 8 units at 96.00. Five units take 96.00*5/8 = 60.00, so the head reaches 0 units holding
        // 10.00. That 10.00 becomes revaluation and the head leaves the queue, and 3 units at
        // 36.00 remain to place.
        while (qtyLeft.signum() > 0 && head != null && head.qty.signum() < 0) {
            BigDecimal offset = qtyLeft.min(head.qty.negate());
            // When this fill uses the rest of the receipt's quantity, its whole remaining cost is
            // used rather than a prorated share, so no rounding cent is left over.
            Map<Long, BigDecimal> portion = offset.compareTo(qtyLeft) == 0 ? costLeft
                    : prorate(costLeft, offset, qtyLeft, row.getAmtprecision());
            head.qty = head.qty.add(offset);
            head.addCost(portion);
            qtyLeft = qtyLeft.subtract(offset);
            costLeft = subtract(costLeft, portion);
            if (head.qty.signum() == 0) {
                // 负库存补足：差额转出
                for (Entry<Long, BigDecimal> entry : head.cost.entrySet()) {
                    revaluation.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
                    entry.setValue(BigDecimal.ZERO);
                }
                layerQueue.removeFirst();
                head = layerQueue.peekFirst();
            }
        }
        if (qtyLeft.signum() > 0) {
            // 零数量结存成本并入新层次
            while (!layerQueue.isEmpty() && layerQueue.peekFirst().qty.signum() == 0) {
                FIFOLayer zeroLayer = layerQueue.removeFirst();
                costLeft = add(costLeft, zeroLayer.cost);
                zeroLayer.clearCost();
            }
            // An entry that already has a layer gets the quantity added to that layer, which is
            // queued at the back only if it is not already in the queue.
            FIFOLayer layer = getEntryLayer(row);
            layer.qty = layer.qty.add(qtyLeft);
            layer.addCost(costLeft);
            if (!layerQueue.contains(layer)) {
                layerQueue.addLast(layer);
            }
        } else if (!isZero(costLeft)) {
            getResidualLayer(row).addCost(costLeft);
        }
        return revaluation;
    }

    /**
     * Takes a quantity from the oldest layers at their cost. A zero-quantity layer is released
     * wholly to the first record that takes from stock. Quantity missing in stock is issued at the
     * last issue unit cost, or at a negative-stock price, and kept as a negative layer.
     */
    private List<LayerTake> takeFromLayers(LocalRow row, BigDecimal qty) {
        List<LayerTake> takes = new ArrayList<>(4);
        BigDecimal left = qty;
        int amtPrecision = row.getAmtprecision();
        while (left.signum() > 0) {
            FIFOLayer head = layerQueue.peekFirst();
            // Negative stock cannot be taken from, so the loop stops and the rest becomes a
            // shortage on that layer or on a new one when the queue is empty.
            if (head == null || head.qty.signum() < 0) {
                break;
            }
            // A zero-quantity head is listed as a take of 0 units with all its cost. That cost
            // enters the record's cost through sumTakeCost, and the layer leaves the queue.
            if (head.qty.signum() == 0) {
                takes.add(new LayerTake(head, BigDecimal.ZERO, new HashMap<>(head.cost), false));
                head.clearCost();
                layerQueue.removeFirst();
                continue;
            }
            BigDecimal takeQty = left.min(head.qty);
            Map<Long, BigDecimal> takeCost;
            // Taking the whole layer moves its exact cost. A part is prorated at amount precision
            // and the rounding remainder stays with the layer: 3 of 10 units at 100.01 take 30.00,
            // leaving 7 units at 70.01.
            if (takeQty.compareTo(head.qty) == 0) {
                takeCost = new HashMap<>(head.cost);
            } else {
                takeCost = prorate(head.cost, takeQty, head.qty, amtPrecision);
            }
            // The unit costs are read before the layer is reduced, so an element cost of 100.01
            // over 10 units gives 10.0010000000. Each layer taken from overwrites the values, so
            // the last one wins.
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal elementCost = head.cost.getOrDefault(elementId, BigDecimal.ZERO);
                lastIssueUnitCost.put(elementId, elementCost.divide(head.qty, UNIT_COST_SCALE, RoundingMode.HALF_UP));
            }
            head.qty = head.qty.subtract(takeQty);
            head.addCost(negate(takeCost));
            if (head.qty.signum() == 0) {
                layerQueue.removeFirst();
            }
            takes.add(new LayerTake(head, takeQty, takeCost, false));
            left = left.subtract(takeQty);
        }
        if (left.signum() > 0) {
            Map<Long, BigDecimal> shortageCost = costAt(getShortageUnitCost(row), left, amtPrecision);
            // After the loop, a remaining quantity means the head is either negative or absent.
            // The shortage is added to a negative head, or else the record's own entry layer is
            // put at the front. Example: 2 missing units at a unit cost of 10.001 cost 20.00 and
            // leave the layer at -2 units and -20.00. Without any unit cost the shortage costs
            // zero.
            FIFOLayer negLayer = layerQueue.peekFirst();
            if (negLayer == null || negLayer.qty.signum() >= 0) {
                negLayer = getEntryLayer(row);
                layerQueue.addFirst(negLayer);
            }
            negLayer.qty = negLayer.qty.subtract(left);
            negLayer.addCost(negate(shortageCost));
            // The take is flagged as a shortage so joinCalculate lists it under the negative-stock
            // label instead of a bill number. Its cost is positive, while the layer's cost is
            // negative.
            takes.add(new LayerTake(negLayer, left, shortageCost, true));
        }
        return takes;
    }

    /**
     * Takes the quantity from stock and keeps the difference between the layer cost and the
     * record's own cost in stock.
     */
    private List<LayerTake> issueAtOwnCost(LocalRow row, BigDecimal qty, Map<Long, BigDecimal> ownCost) {
        // Example: takes worth 120.00 against an own cost of 100.00 put 20.00 on the oldest layer
        // after the take. The layers then drop by 100.00, the same as the totals, which are moved
        // by the record's own cost.
        List<LayerTake> takes = takeFromLayers(row, qty);
        Map<Long, BigDecimal> residual = subtract(sumTakeCost(takes), ownCost);
        if (!isZero(residual)) {
            getResidualLayer(row).addCost(residual);
        }
        return takes;
    }

    /**
     * The oldest layer in stock, or a new zero-quantity layer of the record when stock is empty.
     */
    private FIFOLayer getResidualLayer(LocalRow row) {
        // The head may be negative, in which case the cost is added to the negative layer.
        FIFOLayer head = layerQueue.peekFirst();
        if (head != null) {
            return head;
        }
        // When stock is empty, the record's entry layer is put at the front with zero quantity so
        // that the cost has a place to stay.
        FIFOLayer layer = getEntryLayer(row);
        layerQueue.addFirst(layer);
        return layer;
    }

    /**
     * The layer of the record's entry; a new one, not yet in stock, when the entry has none.
     */
    private FIFOLayer getEntryLayer(LocalRow row) {
        // A new layer is registered in layerMap only; putting it into the queue is left to the
        // caller.
        FIFOLayer layer = layerMap.get(row.getEntryId());
        if (layer == null) {
            layer = new FIFOLayer(row.getEntryId(), row.getBillnumber(), row.getBizDate(), row.getAuditTime(),
                    row.getEntrySeq(), row.getBaseUnitId());
            layerMap.put(row.getEntryId(), layer);
        }
        return layer;
    }

    /**
     * The layer the record put into stock, or the oldest layer when it is used up.
     */
    private FIFOLayer getLayerOf(LocalRow row) {
        // This is used for group bill adjustments, so they land on the receipt the record created
        // for as long as any of that receipt remains.
        FIFOLayer layer = layerMap.get(row.getEntryId());
        if (layer != null && layerQueue.contains(layer)) {
            return layer;
        }
        return getResidualLayer(row);
    }

    /**
     * Unit cost for quantity missing in stock: the last issue unit cost, otherwise a negative-stock
     * price ("M"). Without a price the range fails.
     */
    private Map<Long, BigDecimal> getShortageUnitCost(LocalRow row) {
        // The last issue unit cost is used whenever it exists. The live map is returned, and
        // costAt only reads it.
        if (!lastIssueUnitCost.isEmpty()) {
            return lastIssueUnitCost;
        }
        // The price with source M is fetched once. A failed result stays cached until the next
        // in-bound record clears it, so later shortages fail without asking again; a null result
        // is fetched again on the next shortage.
        if (this.negQtyPriceResult == null) {
            this.negQtyPriceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "M");
        }
        if (this.negQtyPriceResult != null && this.negQtyPriceResult.isSuccess()) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            // The source bill number is the price source name followed directly by the bill
            // number, with no separator.
            row.setSrcbillno(negQtyPriceResult.getSrcPriceName() + negQtyPriceResult.getSrcBillno());
            return negQtyPriceResult.getCostSubElementUnitcostMap();
        }
        this.hasPriceFailed = true;
        // An empty map makes costAt price the shortage at zero for every element.
        return new HashMap<>(0);
    }

    /**
     * Unit cost of a returned issue: the last issue unit cost, otherwise the unit cost of the
     * oldest layer in stock, otherwise zero.
     */
    private Map<Long, BigDecimal> getReturnUnitCost() {
        // Example: with no issue yet and an oldest layer of 4 units at 10.00, a return is valued
        // at 2.5000000000 per unit. A head with zero or negative quantity gives an empty map, so
        // the return costs zero.
        if (!lastIssueUnitCost.isEmpty()) {
            return lastIssueUnitCost;
        }
        Map<Long, BigDecimal> unitCost = new HashMap<>(8);
        FIFOLayer head = layerQueue.peekFirst();
        if (head != null && head.qty.signum() > 0) {
            for (Entry<Long, BigDecimal> entry : head.cost.entrySet()) {
                unitCost.put(entry.getKey(), entry.getValue().divide(head.qty, UNIT_COST_SCALE, RoundingMode.HALF_UP));
            }
        }
        return unitCost;
    }

    /**
     * Passes the cost difference of filled negative stock out by an out-bound cost adjustment on
     * the receipt. The difference has already left the layers.
     */
    private void joinRevaluation(LocalRow row, Map<Long, BigDecimal> revaluation) {
        // Only cost records (row type 1) book the difference. Every element gets a figure, zero
        // where nothing was filled, and joinAdjust receives no layer because addLayer has already
        // removed the amount from the layers.
        if (isZero(revaluation) || !"1".equals(row.getRowtype())) {
            return;
        }
        // The out-bound adjustment bill type is the calculation organisation's costsumbilltype
        // application parameter, read through the shared ParamCache.
        DynamicObject costAdjustOutBillType = (DynamicObject) ctx.getParamCache()
                .getParamValue(Long.valueOf(getCalOrgId()), "costsumbilltype");
        CostAdjustInfo adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
        for (Entry<Long, CostSubElement> entry : getElementMap().entrySet()) {
            adjustInfo.setAdjustCost(entry.getValue(), revaluation.getOrDefault(entry.getKey(), BigDecimal.ZERO));
        }
        joinAdjust(adjustInfo, null);
    }

    /**
     * Books the group bill adjustment of a record, if it needs one, into the record's layer.
     */
    private void joinGroupBillAdjust(LocalRow row) {
        // When no adjustment is needed, nothing is booked. Otherwise the adjustment goes to the
        // record's layer, or to the oldest one when that layer is used up.
        CostAdjustInfo adjustInfo = addGroupBillCostAdjustInfo(row);
        if (adjustInfo != null) {
            joinAdjust(adjustInfo, getLayerOf(row));
        }
    }

    /**
     * Books a generated cost adjustment: into the given layer and the totals. With no layer the
     * amounts have already been taken care of in the layers.
     */
    private void joinAdjust(CostAdjustInfo adjustInfo, FIFOLayer layer) {
        if (adjustInfo == null) {
            return;
        }
        // Call bill type A marks an in-bound adjustment, which raises the layer and the totals;
        // any other type lowers them.
        boolean isIn = "A".equals(adjustInfo.getCallBillType());
        if (layer != null) {
            // Every element in the element map gets its adjusted cost from the adjustment, so the
            // layer changes element by element.
            Map<Long, BigDecimal> cost = new HashMap<>(8);
            for (Long elementId : getElementMap().keySet()) {
                cost.put(elementId, adjustInfo.getAdjustCost(elementId));
            }
            layer.addCost(isIn ? cost : negate(cost));
        }
        int index = holder.createNewEntry(adjustInfo);
        String amt = toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP));
        // When the adjustment has a matching inventory bill number, the report's bill type names
        // that number.
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)",
                    "MoveAddAverageCalculate_14", "fi-calx-algox"), invbillnum);
            holder.setBillType(index, msg);
        }
        if (isIn) {
            holder.setInFormula(index, amt);
        } else {
            holder.setOutFormula(index, amt);
        }
        StringBuilder formula = new StringBuilder();
        // The formula's first figure is read before the totals change and its last figure after,
        // giving the form 500-20=480 for an out-bound 20 on a total of 500.
        formula.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append(isIn ? '+' : '-').append(amt).append('=');
        if (isIn) {
            sumToTotal(adjustInfo);
        } else {
            substractToTotal(adjustInfo);
        }
        formula.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.setBalanceFormula(index, formula.toString());
    }

    /**
     * Writes the report line of a record and adds it to, or takes it from, the running totals. The
     * record's costs must be final.
     *
     * @param takes the layers an out-bound record took from, listed under its formula
     */
    private void joinCalculate(LocalRow row, String exDescription, List<LayerTake> takes) {
        int index = holder.createNewEntry(row);
        String billtypestr = row.getBilltype();
        // Cost records get the voucher suffix and, when reworked, the price source. Adjustments
        // with a create type get the description of that type instead.
        if ("1".equals(row.getRowtype())) {
            if (row.isVoucher()) {
                billtypestr = String.format(ResManager.loadKDString("%1$s（已生成凭证）", "CalculateOutCostPlugin_33",
                        "fi-calx-algox"), billtypestr);
            }
            billtypestr = CostPriceLogHelper.appendPriceSourceIfRework(ctx, row, billtypestr);
        } else if ("2".equals(row.getRowtype()) && StringUtils.isNotEmpty(row.getCreatetype())) {
            holder.setDescribe(index, CostAdjustBilCreateTypeEnum.getEnumDesc(row.getCreatetype()));
        }
        // An extra description replaces the whole bill type text, suffixes included. Otherwise a
        // priced record shows its price source name, or on failure its plain bill type with the
        // error message, which drops the suffixes.
        if (exDescription != null) {
            billtypestr = exDescription;
        } else if (row.isPriced()) {
            CostPriceResultInfo priceInfo = row.getPriceResult();
            if (priceInfo.isSuccess()) {
                billtypestr = billtypestr + "(" + priceInfo.getSrcPriceName() + ")";
            } else {
                billtypestr = row.getBilltype() + "(" + priceInfo.getErrMsg() + ")";
            }
        }
        holder.setBillType(index, billtypestr);
        if ("1".equals(row.getRowtype())) {
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, ctx.enableCoverdesigoutcost(), holder, index, null);
        }
        boolean isIn = "0".equals(row.getQueuetype());
        StringBuilder formula = new StringBuilder();
        // The record line reads qty*unit cost=cost, with each figure at its own precision. Every
        // take then adds a line of the form bill number:qty*unit cost=cost, and zero-quantity
        // takes show a unit cost of 0.
        formula.append(toBigDecimalString(row.getBaseqty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(row.getUnitActualCost().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(row.getActualCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        if (takes != null) {
            // 出库所取层次
            for (LayerTake take : takes) {
                formula.append('\n');
                if (take.shortage) {
                    formula.append(ResManager.loadKDString("负库存", "FIFOCalAT_0", "fi-calx-algox"));
                } else {
                    formula.append(take.layer.billNo == null ? "" : take.layer.billNo);
                }
                formula.append(':');
                formula.append(toBigDecimalString(take.qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                BigDecimal takeCost = sum(take.cost);
                BigDecimal takeUnitCost = take.qty.signum() == 0 ? BigDecimal.ZERO
                        : takeCost.divide(take.qty, getPricePrecision(), RoundingMode.HALF_UP);
                formula.append(toBigDecimalString(takeUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(takeCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            }
        }
        if (isIn) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }
        formula.setLength(0);
        // The first balance line holds the totals before the record. The totals after it are
        // appended once sumToTotal or substractToTotal has run.
        appendBalance(formula, getCurrentTotalQty(), getCurrentTotalCost());
        formula.append('\n');
        holder.setBalanceFormula(index, formula.toString());
        // 按成本项目列示
        Map<Long, Integer> subIndexMap = new HashMap<>(8);
        // Per-element sub-lines appear only for accounts costed by element. An element is skipped
        // when both its record cost and its running total are zero.
        if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
            for (Entry<Long, CostSubElement> entry : getElementMap().entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal elementCost = row.getCost(elementId);
                BigDecimal elementTotalCost = getElementTotalCost(elementId);
                if (elementCost.signum() == 0 && elementTotalCost.signum() == 0) {
                    continue;
                }
                int subIndex = holder.createNewSubEntry(index, entry.getValue().getName());
                String elementFormula = toBigDecimalString(elementCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP));
                if (isIn) {
                    holder.setInFormula(subIndex, elementFormula);
                } else {
                    holder.setOutFormula(subIndex, elementFormula);
                }
                formula.setLength(0);
                appendBalance(formula, getCurrentTotalQty(), elementTotalCost);
                formula.append('\n');
                holder.setBalanceFormula(subIndex, formula.toString());
                subIndexMap.put(elementId, subIndex);
            }
        }
        if (isIn) {
            sumToTotal(row);
        } else {
            substractToTotal(row);
        }
        // Marks the record as in stock; beforeEndCalculated relies on this to book only the group
        // adjustment for records that are already joined.
        joinedEntryIds.add(row.getEntryId());
        formula.setLength(0);
        appendBalance(formula, getCurrentTotalQty(), getCurrentTotalCost());
        holder.appendBalanceFormula(index, formula.toString());
        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            appendBalance(formula, getCurrentTotalQty(), getElementTotalCost(entry.getKey()));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }
    }

    /**
     * qty*unit cost=cost, with the unit cost at price precision.
     */
    private void appendBalance(StringBuilder formula, BigDecimal qty, BigDecimal cost) {
        // A zero quantity shows a unit cost of 0 instead of dividing by zero; for example, 0 units
        // holding 0.30 show a unit cost of 0 and a cost of 0.30.
        formula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal unitCost = qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, getPricePrecision(), RoundingMode.HALF_UP);
        formula.append(toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(cost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
    }

    /**
     * Records waiting for their group cost are put into or taken from stock now, in time order;
     * records without any cost are listed at their own cost and warned about.
     */
    @Override
    protected void beforeEndCalculated() {
        // Parked records are ordered by business date, then audit time, then queue type, so on a
        // tie a receipt (queue 0) comes first. A tie involving a null queue type stops the
        // calculation with KDBizException.
        tempInGroupRow.sort(new Comparator<LocalRow>() {
            @Override
            public int compare(LocalRow row1, LocalRow row2) {
                if (row1.getBizDate().equals(row2.getBizDate())) {
                    if (row1.getAuditTime().equals(row2.getAuditTime())) {
                        if (row1.getQueuetype() != null && row2.getQueuetype() != null) {
                            return row1.getQueuetype().compareTo(row2.getQueuetype());
                        }
                        String billno = row1.getQueuetype() == null ? row1.getBillnumber() : row2.getBillnumber();
                        String msg = String.format(ResManager.loadKDString("核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。",
                                "WeightedAvgAT_6", "fi-calx-algox"), billno);
                        throw new KDBizException(msg);
                    }
                    return row1.getAuditTime().compareTo(row2.getAuditTime());
                }
                return row1.getBizDate().compareTo(row2.getBizDate());
            }
        });
        // Each parked record is replaced by the row getGroupedRow returns for its entry, and all
        // of these rows go to afterCalcGroupCost before any of them is joined.
        List<LocalRow> rows = new ArrayList<>(tempInGroupRow.size());
        for (LocalRow row : tempInGroupRow) {
            rows.add(getGroupedRow(row.getEntryId()));
        }
        afterCalcGroupCost(rows);

        List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);
        for (LocalRow row : rows) {
            // Three cases follow. Records already in stock only book their group adjustment.
            // Records with a group cost but no determined cost join now, labelled as costed late,
            // and then book their adjustment. Records with neither are collected.
            if (joinedEntryIds.contains(row.getEntryId())) {
                // 已计入库存，只生成成组调整
                joinGroupBillAdjust(row);
                continue;
            }
            if (row.isGroupCostCalculated() && !row.isCostDetermined()) {
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                addCostUpdateInfo(row);
                joinRowAtOwnCost(row, row.getBilltype()
                        + ResManager.loadKDString("（延后获取成本）", "MovedAvgIntimeAT_1", "fi-calx-algox"));
                joinGroupBillAdjust(row);
            } else if (!row.isCostDetermined()) {
                costNotDeterminedRows.add(row);
            }
        }
        // Records still without a cost are joined at their own cost, and the range is marked as a
        // warning.
        if (!costNotDeterminedRows.isEmpty()) {
            holder.setCalStatus(RptStatus.WARNING);
            for (LocalRow row : costNotDeterminedRows) {
                joinRowAtOwnCost(row, row.getBilltype()
                        + ResManager.loadKDString("（成本未确定）", "WeightedAvgAT_13", "fi-calx-algox"));
            }
        }
        // This runs last, once every record is in stock, so any leftover reflects the final
        // totals.
        dealEndResidual();
    }

    /**
     * Stock without quantity that still holds cost gives that cost to the last out-bound record by
     * an out-bound cost adjustment, within the difference range of the parameters.
     */
    private void dealEndResidual() {
        // Nothing happens when the difference bill type parameter is no, or when there was no
        // issue to carry the cost. Example: totals of 0 units and 0.03 with a difference range of
        // 1.00 give an out-bound adjustment of 0.03 on the last issue. A null range sets no limit.
        if ("no".equals(getCreateDiffBillType()) || lastOutRow == null) {
            return;
        }
        BigDecimal totalCost = getCurrentTotalCost();
        if (getCurrentTotalQty().signum() != 0 || totalCost.signum() == 0) {
            return;
        }
        BigDecimal diffrange = getDiffrange();
        if (diffrange != null && totalCost.abs().compareTo(diffrange) > 0) {
            return;
        }
        DynamicObject costAdjustOutBillType = (DynamicObject) ctx.getParamCache()
                .getParamValue(Long.valueOf(getCalOrgId()), "costsumbilltype");
        CostAdjustInfo adjustInfo = createCostAdjustInfo(lastOutRow, "B", "N", costAdjustOutBillType);
        // The adjustment carries each element's running total. The layers are cleared and dropped
        // from the queue first, so joinAdjust gets no layer. Cleared layers stay in layerMap, so
        // when no snapshot was taken their balance records are written as zero.
        for (Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
            adjustInfo.setAdjustCost(getElementMap().get(entry.getKey()), entry.getValue());
        }
        for (FIFOLayer layer : layerQueue) {
            layer.clearCost();
        }
        layerQueue.clear();
        joinAdjust(adjustInfo, null);
    }

    @Override
    protected String getEndErrorMsg() {
        // A failed negative-stock price takes priority over the base class's message.
        if (this.hasPriceFailed) {
            return ResManager.loadKDString("存在负库存取价失败的单据，结转失败。", "FIFOCalAT_1", "fi-calx-algox");
        }
        return super.getEndErrorMsg();
    }

    @Override
    protected void afterEndCalculated() {
        // No period is passed, so existing records of any period are matched, and new records take
        // getPeriodId().
        saveLayers(FIFO_BALANCE_ENTITY, null);
    }

    /**
     * Keeps the layers of the current period before the first record of a later period changes
     * them.
     */
    private void takeSnapshot() {
        // Quantities are shared as they are, since a BigDecimal never changes, but the cost maps
        // are copied because addCost changes them in place. Layers created after this keep a null
        // snapQty.
        for (FIFOLayer layer : layerMap.values()) {
            layer.snapQty = layer.qty;
            layer.snapCost = new HashMap<>(layer.cost);
        }
        snapshotTaken = true;
    }

    /**
     * Writes the layers to their balance records, one record per layer and cost sub-element. An
     * existing record gets the layer's quantity and cost as its end figures; a new one starts with
     * zero begin figures. Nothing is written when the range ended in error.
     *
     * @param entityName balance entity
     * @param periodId   period of the records; null reads the records of any period
     */
    protected void saveLayers(String entityName, Long periodId) {
        if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue())) {
            return;
        }
        List<FIFOLayer> layers = new ArrayList<>(layerMap.size());
        // After a snapshot, only the layers that existed at snapshot time are written; otherwise
        // every layer in layerMap is written, used-up ones included.
        for (FIFOLayer layer : layerMap.values()) {
            if (!snapshotTaken || layer.snapQty != null) {
                layers.add(layer);
            }
        }
        if (layers.isEmpty()) {
            return;
        }
        Set<Long> layerEntryIds = new HashSet<>(layers.size());
        for (FIFOLayer layer : layers) {
            layerEntryIds.add(layer.entryId);
        }
        // Existing records are matched by account, material and layer entry, and by period when
        // one is given. They are keyed by entry ID and sub-element ID, for example 1001#7.
        QFilter filter = new QFilter("costaccount", "=", getCostAccountId());
        filter.and("material", "=", getMaterialId());
        filter.and("billentryid", "in", layerEntryIds);
        if (periodId != null) {
            filter.and("period", "=", periodId);
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName,
                "id,billentryid,costsubelement,period,beginqty,begincost,endqty,endcost", filter.toArray());
        Map<String, DynamicObject> recordMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            recordMap.put(record.getLong("billentryid") + "#" + record.getLong("costsubelement"), record);
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        Long recordPeriodId = periodId == null ? getPeriodId() : periodId;
        List<DynamicObject> saveRecords = new ArrayList<>(layers.size());
        for (FIFOLayer layer : layers) {
            // All element records of a layer get the same quantity. An existing record is always
            // overwritten, zeros included, so a used-up layer empties its record; a missing record
            // is created only when the quantity or the element cost is non-zero.
            BigDecimal qty = snapshotTaken ? layer.snapQty : layer.qty;
            Map<Long, BigDecimal> cost = snapshotTaken ? layer.snapCost : layer.cost;
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal elementCost = cost.getOrDefault(elementId, BigDecimal.ZERO);
                DynamicObject record = recordMap.get(layer.entryId + "#" + elementId);
                if (record == null) {
                    if (qty.signum() == 0 && elementCost.signum() == 0) {
                        continue;
                    }
                    record = BusinessDataServiceHelper.newDynamicObject(entityName);
                    fillLayerRecord(record, entityType, layer, elementId, recordPeriodId);
                }
                record.set("endqty", qty);
                record.set("endcost", elementCost);
                saveRecords.add(record);
            }
        }
        if (!saveRecords.isEmpty()) {
            // All records are saved in a single call.
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
    }

    private void fillLayerRecord(DynamicObject record, MainEntityType entityType, FIFOLayer layer, Long elementId,
                                 Long periodId) {
        record.set("calorg", getCalOrgId());
        record.set("costaccount", getCostAccountId());
        record.set("material", getMaterialId());
        record.set("calrange", getCalRangeId());
        // Divide-basis values are written only when isEmptyRange() holds. Calculation dimensions
        // are always written, and after them, so a key present in both ends up with the
        // calculation dimension value.
        if (isEmptyRange()) {
            for (Entry<String, String> entry : getDivideBasisValueMap().entrySet()) {
                setDimensionValue(record, entityType, entry.getKey(), entry.getValue());
            }
        }
        for (Entry<String, String> entry : getCalDimensionMap().entrySet()) {
            setDimensionValue(record, entityType, entry.getKey(), entry.getValue());
        }
        record.set("currency", getCurrency());
        record.set("baseunit", layer.baseUnitId);
        record.set("billno", layer.billNo);
        record.set("billentryid", layer.entryId);
        record.set("bizdate", layer.bizDate);
        record.set("auditdate", layer.auditDate);
        record.set("entryseq", layer.entrySeq);
        CostSubElement subElement = getElementMap().get(elementId);
        record.set("costelement", subElement.getCostElementId());
        record.set("costsubelement", elementId);
        record.set("period", periodId);
        // New records start from zero begin figures; only the end figures carry the layer.
        record.set("beginqty", BigDecimal.ZERO);
        record.set("begincost", BigDecimal.ZERO);
    }

    /**
     * Basedata dimensions are stored by id, the others as text.
     */
    private void setDimensionValue(DynamicObject record, MainEntityType entityType, String property, String value) {
        // A basedata property takes the value parsed as a Long ID, so a non-numeric value throws
        // NumberFormatException; other properties keep the text.
        if (entityType.findProperty(property) instanceof BasedataProp) {
            record.set(property, Long.valueOf(value));
        } else {
            record.set(property, value);
        }
    }

    /**
     * The record's cost by element, signed like its quantity.
     */
    private Map<Long, BigDecimal> getRowCost(LocalRow row) {
        Map<Long, BigDecimal> cost = new HashMap<>(8);
        for (Long elementId : getElementMap().keySet()) {
            cost.put(elementId, row.getCost(elementId));
        }
        return cost;
    }

    /**
     * Sets the element costs of a record, with element unit costs at scale 10, and refreshes its
     * totals. Elements missing from the map get zero.
     */
    private void setRowCost(LocalRow row, Map<Long, BigDecimal> cost) {
        BigDecimal qty = row.getBaseqty();
        for (Long elementId : getElementMap().keySet()) {
            BigDecimal elementCost = cost.getOrDefault(elementId, BigDecimal.ZERO);
            row.setDirectCost(elementId, elementCost);
            // Example: a cost of -10.00 at a quantity of -4 gives a unit cost of 2.5000000000; a
            // zero quantity gives zero instead of dividing.
            row.setDirectUnitCost(elementId, qty.signum() == 0 ? BigDecimal.ZERO
                    : elementCost.divide(qty, UNIT_COST_SCALE, RoundingMode.HALF_UP));
        }
        row.refreshDirectActualCostByElement();
    }

    /**
     * unit cost * qty for every element, rounded to the amount precision; missing elements cost 0.
     */
    private Map<Long, BigDecimal> costAt(Map<Long, BigDecimal> unitCost, BigDecimal qty, int amtPrecision) {
        Map<Long, BigDecimal> cost = new HashMap<>(8);
        for (Long elementId : getElementMap().keySet()) {
            BigDecimal elementUnitCost = unitCost.getOrDefault(elementId, BigDecimal.ZERO);
            // Example: a unit cost of 2.5 over -4 units at precision 2 gives -10.00. Elements
            // outside the element map are ignored.
            cost.put(elementId, elementUnitCost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        return cost;
    }

    /**
     * The cost taken from the layers, by element.
     */
    private static Map<Long, BigDecimal> sumTakeCost(List<LayerTake> takes) {
        // Elements that appear in any take are summed; an empty list gives an empty map, which
        // counts as zero cost.
        Map<Long, BigDecimal> cost = new HashMap<>(8);
        for (LayerTake take : takes) {
            for (Entry<Long, BigDecimal> entry : take.cost.entrySet()) {
                cost.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
            }
        }
        return cost;
    }

    /**
     * cost * part / whole per element, rounded to the amount precision.
     */
    private Map<Long, BigDecimal> prorate(Map<Long, BigDecimal> cost, BigDecimal part, BigDecimal whole, int amtPrecision) {
        Map<Long, BigDecimal> result = new HashMap<>(cost.size());
        for (Entry<Long, BigDecimal> entry : cost.entrySet()) {
            // Multiplying before dividing means only one rounding happens, so 100.01*3/10 at
            // precision 2 is 30.00. Callers subtract the result from the whole, so the remainder
            // stays on the other side.
            result.put(entry.getKey(), entry.getValue().multiply(part).divide(whole, amtPrecision, RoundingMode.HALF_UP));
        }
        return result;
    }

    /**
     * Returns a new map and leaves the argument as it is.
     */
    private static Map<Long, BigDecimal> negate(Map<Long, BigDecimal> cost) {
        Map<Long, BigDecimal> result = new HashMap<>(cost.size());
        for (Entry<Long, BigDecimal> entry : cost.entrySet()) {
            result.put(entry.getKey(), entry.getValue().negate());
        }
        return result;
    }

    /**
     * Returns a new map with both sides summed per element; an element found in only one map keeps
     * its value.
     */
    private static Map<Long, BigDecimal> add(Map<Long, BigDecimal> cost1, Map<Long, BigDecimal> cost2) {
        Map<Long, BigDecimal> result = new HashMap<>(cost1);
        for (Entry<Long, BigDecimal> entry : cost2.entrySet()) {
            result.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
        }
        return result;
    }

    private static Map<Long, BigDecimal> subtract(Map<Long, BigDecimal> cost1, Map<Long, BigDecimal> cost2) {
        return add(cost1, negate(cost2));
    }

    /**
     * Adds every element's figure; an empty map gives 0.
     */
    private static BigDecimal sum(Map<Long, BigDecimal> cost) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal value : cost.values()) {
            total = total.add(value);
        }
        return total;
    }

    /**
     * Also true for an empty map, so a missing difference counts as zero.
     */
    private static boolean isZero(Map<Long, BigDecimal> cost) {
        for (BigDecimal value : cost.values()) {
            if (value.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Layers in the order their records came in: business date, audit date, entry sequence, entry.
     */
    private static final Comparator<FIFOLayer> LAYER_ORDER = Comparator
            .comparing((FIFOLayer layer) -> layer.bizDate, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(layer -> layer.auditDate, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingInt(layer -> layer.entrySeq)
            .thenComparing(layer -> layer.entryId, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * 存货层次：一次入库剩余的数量和成本
     */
    private static final class FIFOLayer implements Serializable {
        private static final long serialVersionUID = -2284107052290134157L;
        private final Long entryId;
        private final String billNo;
        private final Date bizDate;
        private final Date auditDate;
        private final int entrySeq;
        private final long baseUnitId;
        /**
         * Falls below zero while the layer holds a shortage, and can sit at zero while the layer
         * still holds cost.
         */
        private BigDecimal qty = BigDecimal.ZERO;
        /**
         * Changed in place by addCost and clearCost; it holds the cost of the quantity left and
         * carries the same sign as that quantity.
         */
        private final Map<Long, BigDecimal> cost = new HashMap<>(8);
        /**
         * Null until takeSnapshot runs; a layer whose value is still null afterwards was created
         * later and is not saved.
         */
        private BigDecimal snapQty;
        private Map<Long, BigDecimal> snapCost;

        private FIFOLayer(Long entryId, String billNo, Date bizDate, Date auditDate, int entrySeq, long baseUnitId) {
            this.entryId = entryId;
            this.billNo = billNo;
            this.bizDate = bizDate;
            this.auditDate = auditDate;
            this.entrySeq = entrySeq;
            this.baseUnitId = baseUnitId;
        }

        /**
         * Adds each element figure into cost; elements not yet present are added as new keys.
         */
        private void addCost(Map<Long, BigDecimal> amount) {
            for (Entry<Long, BigDecimal> entry : amount.entrySet()) {
                cost.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
            }
        }

        /**
         * Zeroes each element figure in place and keeps the keys; the quantity is left unchanged.
         */
        private void clearCost() {
            for (Entry<Long, BigDecimal> entry : cost.entrySet()) {
                entry.setValue(BigDecimal.ZERO);
            }
        }
    }

    /**
     * 出库从一个层次取的数量和成本
     */
    private static final class LayerTake implements Serializable {
        private static final long serialVersionUID = 8091546611930718473L;
        private final FIFOLayer layer;
        /**
         * The quantity taken, which is 0 for a released zero-quantity layer.
         */
        private final BigDecimal qty;
        /**
         * The cost taken, as a positive amount; for a shortage it is the cost issued at the
         * shortage unit cost.
         */
        private final Map<Long, BigDecimal> cost;
        /**
         * Taken beyond the stock, into a negative layer.
         */
        private final boolean shortage;

        private LayerTake(FIFOLayer layer, BigDecimal qty, Map<Long, BigDecimal> cost, boolean shortage) {
            this.layer = layer;
            this.qty = qty;
            this.cost = cost;
            this.shortage = shortage;
        }
    }
}
