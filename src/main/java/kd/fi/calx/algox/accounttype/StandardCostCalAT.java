/*
 * Creates standard cost difference bills after calculation, for destination rows of non-group cost
 * accounts. calculateOut collects those rows by cost record head id in billIdEntryIdsMap.
 * afterCalculated loads the matching cost record entries and their detail rows, summing standard
 * cost per head#entry and per head#entry#subelement. calculateOldActualCost adds the amounts from
 * audited difference bills already raised against the same entries. For each row, the old cost is
 * compared with the actual cost on its grouped row, and any nonzero difference is passed to
 * MITStdDiffCostAdjustBillHelper. The helper's bills are then saved and audited, and every row's
 * cost update is recorded whether or not a bill was made.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.diff.helper.MITStdDiffCostAdjustBillHelper;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;

public class StandardCostCalAT extends AbstractAccountType {

	private final static Log logger = LogFactory.getLog(StandardCostCalAT.class);

	private static final long serialVersionUID = 1022700915314870327L;

	/**
	 * Keyed by cost record head id; the values are the LocalRow objects themselves (not ids),
	 * filled only by calculateOut and read in afterCalculated.
	 */
	Map<Long, Set<LocalRow>> billIdEntryIdsMap;
	/**
	 * The context is kept here as well, for getGroupAcctIds, enableCoverdesigoutcost and
	 * getGroupBillHolder.
	 */
	private AccountTypeContext ctx;

	/**
	 * Header fields are queried as-is, ENTRY fields get the "entry." prefix and ENTRY_DETAIL
	 * fields are read from the detail entity.
	 */
	private static String[] HEAD = new String[]{"id", "calorg", "period", "billno", "localcurrency", "billnumber", "costaccount",
			"billstatus", "storageorgunit", "bizentityobject", "calbilltype", "biztype", "bizbillid",
			"bizdate", "bookdate", "billtype", "transtype", "supplier", "customer", "adminorg"};

	private static String[] ENTRY = new String[]{"id", "seq", "bizbillentryid", "material", "standardcost", "mversion", "assist", "lot",
			"baseunit", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner", "ecostcenter",
			"project", "tracknumber", "wbs", "configuredcode", "calrange", "caldimension",
			"accounttype", "queuetype", "signnum", "productline", "noupdatecalfields", "stocktype"};

	/**
	 * 核算成本记录子分录查询字段
	 */
	private static String[] ENTRY_DETAIL = new String[]{"id", "entryid", "material", "costelement", "costsubelement",
			"currency", "baseunit", "baseqty", "standardcost", "actualcost"};

	public StandardCostCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
		super(ctx, dataSet, runningMode);
		this.ctx = ctx;
		this.billIdEntryIdsMap = new HashMap<>(16);
	}

	@Override
	protected void afterCalculated()
	{
		super.afterCalculated();
		// Extension properties of the difference bill entity are appended as "entry.<property>"
		// columns, so cost record entries carry them into the bill helper.
		List<EntityExInfo> entityExInfos = new ExFieldHelper().getEntityExInfos("cal_stdcostdiffbill");
		List<Long> ids = this.billIdEntryIdsMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		Map<Long, Set<Long>> idAndEntryIds = new HashMap<>();
		//底稿分录id&底稿id
		Map<Long, Long> entryIdAndId = new HashMap<>();
		Map<String, BigDecimal> costRecordGroupIdAndSubElementAmt = new HashMap<>();
		//底稿分录id&金额
		Map<String,BigDecimal> costRecordIdAndAmt=new HashMap<>();
		Map<Long, DynamicObject> idAndCostRecord = new HashMap<>();
		Map<Long, DynamicObject> entryIdAndCostRecordEntry = new HashMap<>();
		logger.info("std_diff_create start");
		List<String> headFields = Arrays.asList(HEAD);
		List<String> entrysFields = Arrays.asList(ENTRY);
		List<String> detailsFields = Arrays.asList(ENTRY_DETAIL);

		// Names are de-duplicated and empty names dropped before joining, giving e.g.
		// "id,calorg,...,entry.id,entry.seq,...".
		List<String> headList = Stream.of(headFields).flatMap(Collection::stream)
				.distinct().filter(a->!StringUtils.isEmpty(a)).collect(Collectors.toList());
		List<String> entryList = Stream.of(entrysFields).flatMap(Collection::stream)
				.distinct().filter(a->!StringUtils.isEmpty(a)).map(a->"entry." + a).collect(Collectors.toList());

		List<String> extEntryList = entityExInfos.stream().filter(a->!StringUtils.isEmpty(a.getPropertyName()))
				.map(a->"entry." + a.getPropertyName()).collect(Collectors.toList());
		entryList.addAll(extEntryList);

		String headCols = Stream.of(headList, entryList).flatMap(Collection::stream).collect(Collectors.joining(","));
		String detailCols = Stream.of(detailsFields).flatMap(Collection::stream).
				distinct().filter(a->!StringUtils.isEmpty(a)).collect(Collectors.joining(","));
		//底稿id集合
		QFilter headFilter = new QFilter("id", "in", ids);
		// Each returned object is one entry joined with its header, so a head id repeats per entry
		// and idAndCostRecord keeps the last object for it.
		DynamicObjectCollection costRecords = QueryServiceHelper.query(this.getClass().getName(),"cal_costrecord_subentity",
				headCols, new QFilter[]{headFilter}, null);
		costRecords.stream().forEach(a->{
			Long costRecordId = a.getLong("id");
			Long costRecordEntryId = a.getLong("entry.id");
			BigDecimal entryAmt = a.getBigDecimal("entry.standardcost");

			idAndCostRecord.put(costRecordId, a);
			entryIdAndCostRecordEntry.put(costRecordEntryId, a);

			idAndEntryIds.putIfAbsent(costRecordId, new HashSet<>());
			Set<Long> curEntryIds = idAndEntryIds.get(costRecordId);
			curEntryIds.add(costRecordEntryId);

			// Key is head id and entry id, e.g. "100#200"; the entry's standard cost is added to
			// any amount already under that key.
			String groupKey = costRecordId + "#" + costRecordEntryId;
			costRecordIdAndAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
			BigDecimal amt=costRecordIdAndAmt.get(groupKey);
			amt=amt.add(entryAmt);
			costRecordIdAndAmt.put(groupKey,amt);
			entryIdAndId.put(costRecordEntryId, costRecordId);

		});

		List<Long> entryIds = idAndEntryIds.values().stream()
				.flatMap(Collection::stream).collect(Collectors.toList());
		//取出底稿子分录的数据
		QFilter detailFilter = new QFilter("entryid", "in", entryIds);
		DynamicObjectCollection details = QueryServiceHelper.query("cal_costrecord_detail",
				detailCols, new QFilter[]{detailFilter}, null);

		details.stream().forEach(a->{
			long detailEntryId = a.getLong("entryid");
			long subElementId = a.getLong("costsubelement");

			// Detail rows are keyed by head, entry and cost subelement, e.g. "100#200#7", with
			// head looked up via entryIdAndId; a null standard cost counts as zero.
			String groupKey = entryIdAndId.get(detailEntryId) + "#" + detailEntryId + "#"+subElementId;
			costRecordGroupIdAndSubElementAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
			BigDecimal curAmt=costRecordGroupIdAndSubElementAmt.get(groupKey);
			BigDecimal amt = a.getBigDecimal("standardcost") == null ?
					BigDecimal.ZERO : a.getBigDecimal("standardcost");
			curAmt=curAmt.add(amt);
			costRecordGroupIdAndSubElementAmt.put(groupKey,curAmt);

		});

		List<LocalRow> rows = this.billIdEntryIdsMap.entrySet().stream()
				.map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
		Map<String, BigDecimal> stdGroupIdAndSubElementAmt = new HashMap<>();
		Map<String,BigDecimal> stdIdAndEntryAmt=new HashMap<>();

		// Fills the two std maps with the same key formats as the cost record maps, so amounts for
		// one entry or subelement can be added together.
		calculateOldActualCost(idAndEntryIds,entryIdAndId,
				stdGroupIdAndSubElementAmt,stdIdAndEntryAmt);

		// Rows are grouped by head id, then by the material on their cost record entry, which sets
		// the order in which bills are generated.
		Map<Long, Map<Long, List<LocalRow>>> groupMap = new HashMap<>();

		for (LocalRow row : rows) {
			Long headId = row.getHeadid();
			Long entryId = row.getEntryId();
			Long materialId = entryIdAndCostRecordEntry.get(entryId).getLong("entry.material");
			if (groupMap.get(headId) == null) {
				groupMap.put(headId, new HashMap<>());
			}
			Map<Long, List<LocalRow>> materialIdAndRows = groupMap.get(headId);
			if (materialIdAndRows.get(materialId) == null) {
				materialIdAndRows.put(materialId, new ArrayList<>());
			}
			List<LocalRow> localRows = materialIdAndRows.get(materialId);
			localRows.add(row);
		}

		MITStdDiffCostAdjustBillHelper mitStdDiffCostAdjustBillHelper = new MITStdDiffCostAdjustBillHelper();
		//element_id(subelement)  element_id(element)
		Map<Long,Long> elementCache_subIdAndId = new HashMap<>();

		Map<String, List<StdCostDiffBillModel>> stdCostDiffBills = new HashMap<>(16);

		List<CostAdjustDetailParams> params = new ArrayList<>();

		groupMap.entrySet().stream().forEach(a->a.getValue().entrySet().stream().forEach(b->b.getValue().stream().forEach(row->{
			GroupBillHolder groupBillHolder = ctx.getGroupBillHolder();
			String groupKey = row.getHeadid() + "#" + row.getEntryId();
			BigDecimal costRecordEntryAmt = costRecordIdAndAmt.get(groupKey) == null?
					BigDecimal.ZERO : costRecordIdAndAmt.get(groupKey);
			//核算之前的实际成本，存储单位的金额
			BigDecimal stdEntryAmt = stdIdAndEntryAmt.get(groupKey) == null?
					BigDecimal.ZERO : stdIdAndEntryAmt.get(groupKey);
			// Old actual cost is the entry's standard cost plus adjustments already audited:
			// standard cost 100 with earlier adjustments of 15 gives 115. A new actual cost of 120
			// then yields a difference of 5 and a bill; a new cost of 115 yields none.
			BigDecimal oldActualCost = costRecordEntryAmt.add(stdEntryAmt);
			logger.info("groupKey : {},cost : {}, std : {},costrecord : {}", groupKey, oldActualCost,
					stdEntryAmt,
					costRecordEntryAmt);
			//核算后的实际成本
			LocalRow newRow = getGroupedRow(row.getEntryId());
			String costpricesource = newRow.getCostpricesource();
			String bizEntityObject = newRow.getBizEntityObject();
			// The grouped row's source is reduced to its last type before the coverage check.
			costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
			// With enableCoverdesigoutcost on, a disassembly or adjustment bill row whose last
			// source is document, calculate-in or expense-bill specified has group-cost
			// specification combined into its source and loses its designated flag.
			if(ctx.enableCoverdesigoutcost() && (CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(costpricesource) ||
					CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue().equals(costpricesource)  ||
					CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue().equals(costpricesource) )
					&& ("im_disassemblebill".equals(bizEntityObject) || "im_adjustbill".equals(bizEntityObject)) ){
				costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(newRow.getCostpricesource(),
						CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
				newRow.setCostpricesource(costpricesource);
				newRow.setDesignatedcost(false);
			}

			BigDecimal newActualCost = newRow.getActualCost();
			BigDecimal diff = newActualCost.subtract(oldActualCost);
			// compareTo is used so that values differing only in scale, such as 5.00 and 5, count
			// as no difference.
			if (diff.compareTo(BigDecimal.ZERO) != 0) {
				mitStdDiffCostAdjustBillHelper.genStdCostDiffBill(row, idAndCostRecord, entryIdAndCostRecordEntry,
						stdCostDiffBills, params, elementCache_subIdAndId, diff, costRecordGroupIdAndSubElementAmt,
						stdGroupIdAndSubElementAmt,groupBillHolder);
			}

			//记录成本信息
			addCostUpdateInfo(newRow);
		})));
		mitStdDiffCostAdjustBillHelper.saveStdCostDiffBillToDB(stdCostDiffBills);
		Set<Long> headIdSet = new HashSet<>();
		// The header id of each saved bill is read from the first value of its headers array; the
		// Set drops repeats before auditing.
		stdCostDiffBills.values().stream().flatMap(Collection::stream).collect(Collectors.toList())
				.stream().forEach(a->headIdSet.add(Long.valueOf(a.getHeaders()[0].toString())));
		Long[] headIds = headIdSet.toArray(new Long[0]);
		mitStdDiffCostAdjustBillHelper.auditCostAdjust(headIds,params);
	}

	@Override
	protected void calculateOut(LocalRow row) {
		Set<Long> groupAcctIds = ctx.getGroupAcctIds();
		// Rows of group cost accounts are left out entirely; non-destination rows are only logged.
		if (groupAcctIds.contains(row.getCostaccountid()))
			return;
		boolean destBill = row.isDestBill();
		Long entryId = row.getEntryId();
		if (!destBill) {
			logger.info("std is not des : {}", entryId);
			return;
		}

		Long headid = row.getHeadid();
		if (billIdEntryIdsMap.get(headid) == null){
			billIdEntryIdsMap.put(headid,new HashSet<>());
		}
		billIdEntryIdsMap.get(headid).add(row);
	}

	@Override
	protected String[] getOrderByField() {
		// No ordering fields: this type only collects rows and does its work in afterCalculated.
		return new String[0];
	}

	/**
	 * Sums adjustments from audited (status "C") difference bills that point at the collected cost
	 * record heads and entries, excluding the DIFF_SHARE create type. Entry-level sums go to
	 * stdIdAndEntryAmt, and sub-entry sums per cost subelement go to stdGroupIdAndSubElementAmt.
	 */
	private void calculateOldActualCost(Map<Long, Set<Long>> idAndEntryId,
										Map<Long, Long> entryIdAndId,
										Map<String, BigDecimal> stdGroupIdAndSubElementAmt,
										Map<String, BigDecimal> stdIdAndEntryAmt) {
		//调整单id&entryId
		Map<Long, Set<Long>> stdIdAndEntryId = new HashMap<>();
		//调整单分录ID&subEntryId
		Map<Long, Set<Long>> stdEntryIdAndDetailId = new HashMap<>();
		//调整单分录ID&金额
		Map<Long,BigDecimal> stdEntryIdAndAmt=new HashMap<>();
		Map<Long, Long> stdId_CostRecordId=new HashMap<>();
		Map<Long, Long> stdEntryId_CostRecordEntryId=new HashMap<>();
		//底稿id集合
		Set<Long> costRecordIds = idAndEntryId.keySet();
		//底稿分录id集合
		List<Long> entryIds = idAndEntryId.values().stream()
				.flatMap(Collection::stream).collect(Collectors.toList());
		Set<Long> costRecordEntryIds = new HashSet<>(entryIds);
		QFilter stdFilter = new QFilter("entryentity.invbillid", "in", costRecordIds);
		stdFilter.and(new QFilter("entryentity.invbillentryid", "in", costRecordEntryIds));
		stdFilter.and(new QFilter("createtype", "!=", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue()));
		stdFilter.and(new QFilter("billstatus", "=", "C"));
		DynamicObjectCollection stdCostDiff = QueryServiceHelper.query("cal_stdcostdiffbill",
				"id,billno,entryentity.id,entryentity.material,entryentity.invbillid,entryentity.invbillentryid,entryentity.adjustamt",
				new QFilter[]{stdFilter}, null);
		// Each object is one difference bill entry. Its link back to the cost record entry is
		// stored so that sub-entries, which only carry the bill entry id, can be keyed later.
		stdCostDiff.stream().forEach(a->{
			long id = a.getLong("id");
			long stdEntryId = a.getLong("entryentity.id");
			long costRecordId = a.getLong("entryentity.invbillid");
			long costRecordEntryId = a.getLong("entryentity.invbillentryid");
			BigDecimal adjustAmt = a.getBigDecimal("entryentity.adjustamt") == null ? BigDecimal.ZERO : a.getBigDecimal(
					"entryentity.adjustamt");
			stdIdAndEntryId.putIfAbsent(id,new HashSet<>());
			Set<Long> curEntryIds = stdIdAndEntryId.get(id);
			curEntryIds.add(stdEntryId);
			stdEntryIdAndAmt.putIfAbsent(stdEntryId,BigDecimal.ZERO);
			BigDecimal curAmt=stdEntryIdAndAmt.get(stdEntryId);
			curAmt=curAmt.add(adjustAmt);
			stdEntryIdAndAmt.put(stdEntryId,curAmt);
			stdId_CostRecordId.put(id,costRecordId);
			stdEntryId_CostRecordEntryId.put(stdEntryId,costRecordEntryId);
			String groupKey = costRecordId + "#" + costRecordEntryId;
			stdIdAndEntryAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
			BigDecimal amt=stdIdAndEntryAmt.get(groupKey);
			amt=amt.add(adjustAmt);
			stdIdAndEntryAmt.put(groupKey,amt);

		});
		//调整单分录ID集合
		List<Long> stdEntryIds = stdIdAndEntryId.values().stream().
				flatMap(Collection::stream).collect(Collectors.toList());

		// The sub-entry query runs only when at least one difference bill entry was found.
		if (!stdEntryIds.isEmpty()) {
			QFilter stdDetailFilter = new QFilter("entryentity.id", "in", stdEntryIds);
			DataSet costdiffbillDetailDataSet = JsonEntryServiceHelper
					.queryJsonSubEntryDataSet(getClass().getName(),
							"cal_stdcostdiffbill",
							"id as id,entryentity.id as entryid,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt",
							"entryentity.subentryentity",
							new QFilter[]{stdDetailFilter}
							, null);
			for (Row row : costdiffbillDetailDataSet) {
				Long detailId = row.getLong("id");
				Long entryId = row.getLong("entryid");
				Long subElementId = row.getLong("costsubelement");
				BigDecimal subAmt = row.getBigDecimal("sub_adjustamt") == null ? BigDecimal.ZERO : row.getBigDecimal(
						"sub_adjustamt");
				stdEntryIdAndDetailId.putIfAbsent(entryId, new HashSet<>());
				Set<Long> detailIds = stdEntryIdAndDetailId.get(entryId);
				detailIds.add(detailId);

				// The bill entry id is mapped to its cost record entry, then to that entry's head,
				// giving the same "head#entry#subelement" key that
				// costRecordGroupIdAndSubElementAmt uses.
				String groupKey =
						entryIdAndId.get(stdEntryId_CostRecordEntryId.get(entryId)) + "#" + stdEntryId_CostRecordEntryId.get(entryId)
								+ "#" + subElementId;

				stdGroupIdAndSubElementAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
				BigDecimal amt=stdGroupIdAndSubElementAmt.get(groupKey);
				amt=amt.add(subAmt);
				stdGroupIdAndSubElementAmt.put(groupKey,amt);


			}
		}
	}

}
