/*
 * Builds one unsaved cost adjustment bill (entity cal_costadjust_subentity) with a single entry,
 * copied either from one entry of a cost record or from one entry of an existing adjustment bill.
 * The static factories call the private constructor, which loads the source bill, fills the
 * header, finds the source entry whose primary key equals the given entry id and builds the new
 * entry from it, then assigns a bill number. Callers then record amounts per cost sub-element
 * through setAdjustCost, which keeps the entry's adjustamt equal to the sum of its sub-entry
 * amounts. They read back ids, totals and dates, and take the bill object through
 * getCostAdjustBill.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.helper.CalRetroActiveHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;

public class CostAdjustInfo {

	/**
	 * With this create type, entries copied from an adjustment bill take the source's invbizdate
	 * and invauditdate plus src* links, and getBizDate and getAuditDate read from the entry
	 * instead of the header.
	 */
	public static final String CREATETYPE_PREV = "V";
	/**
	 * With this create type, cstype is always bd_customer, and neither custsupplier nor
	 * noupdatecalfields is copied.
	 */
	public static final String CREATETYPE_DIFF = "N";
	/**
	 * Inbound call type: the header takes the supplier as custsupplier, and the entry gets
	 * queuetype "0"; any other call type gets "1".
	 */
	public static final String CALLTYPE_IN = "A";
	public static final String CALLTYPE_OUT = "B";
	public static final String CREATETYPE_GROUPBILL = "F";
	public static final String CREATETYPE_SALEWF = "B-A2";
	
	private Long entryId;
	/**
	 * Both ids are reserved from the database id sequence at construction, before the source is
	 * loaded, so every instance consumes one header id and one entry id.
	 */
	private Long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
	private Long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
	private DynamicObject costAdjustBill;
	private DynamicObject costAdjustBillEntry;
	/**
	 * Maps a cost sub-element id to the sub entry created for it, so repeated setAdjustCost calls
	 * for the same element update one row instead of adding duplicates.
	 */
	private Map<Long, DynamicObject> subEntityMap = new HashMap<>();
	private String callBillType;
	private String createType;

	private DynamicObject costAdjustOutBillType;
	
	/**
	 * Only stored and returned here; its meaning is set by callers through setEmptyEntry.
	 */
	private boolean emptyEntry = false;
	
	/**
	 * When true, the cost record path uses the record's own bill type for the header even if an
	 * outbound bill type was passed, and copies the record's billno into invbillnum.
	 */
	private boolean billTypeToCostAdjust = false;
	
	/**
	 * The id is a cost record id when isFromCostRecord is true, otherwise an adjustment bill id.
	 * calRetroActiveInfo reaches only the adjustment path, and every factory that builds from a
	 * cost record passes null for it. The fields the refresh methods read are assigned first,
	 * because those methods use them directly.
	 */
	private CostAdjustInfo(Long id, Long entryId, String callBillType, String createType,
			DynamicObject costAdjustOutBillType, boolean isFromCostRecord, boolean isBillTypeToCostAdjust, CalRetroActiveInfo calRetroActiveInfo) {
		this.entryId = entryId;
		this.callBillType = callBillType;
		this.createType = createType;
		this.costAdjustOutBillType = costAdjustOutBillType;
		this.billTypeToCostAdjust = isBillTypeToCostAdjust;
		costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		if (isFromCostRecord) {
			DynamicObject costRecordInfo = BusinessDataServiceHelper.loadSingle(id, "cal_costrecord");
			refreshCostAdjustByRecord(costRecordInfo);
		} else {
			DynamicObject costAdjustInfo = BusinessDataServiceHelper.loadSingle(id, "cal_costadjust_subentity");
			refreshCostAdjustByAdjust(costAdjustInfo,calRetroActiveInfo);
		}
	}

	/**
	 * Builds from a cost record entry with billTypeToCostAdjust false, so a non-null
	 * costAdjustOutBillType decides the header bill type.
	 */
	public static CostAdjustInfo createCostAdjustByRecord(Long costRecordId, Long costRecordEntryId, String callBillType,
			String createType, DynamicObject costAdjustOutBillType) {
		CostAdjustInfo info = new CostAdjustInfo(costRecordId, costRecordEntryId, callBillType, createType,
				costAdjustOutBillType, true, false, null);
		return info;
	}
	
	public static CostAdjustInfo createCostAdjustByRecord(Long costRecordId, Long costRecordEntryId, String callBillType,
			String createType, DynamicObject costAdjustOutBillType, boolean isBillTypeToCostAdjust) {
		CostAdjustInfo info = new CostAdjustInfo(costRecordId, costRecordEntryId, callBillType, createType,
				costAdjustOutBillType, true, isBillTypeToCostAdjust, null);
		return info;
	}

	/**
	 * Builds from an adjustment bill entry and passes null as the retroactive info to the
	 * CalRetroActiveHelper calls.
	 */
	public static CostAdjustInfo createCostAdjustByAdjust(Long costAdjustid, Long costAdjustEntryId,
			String callBillType, String createType, DynamicObject costAdjustOutBillType) {
		CostAdjustInfo info = new CostAdjustInfo(costAdjustid, costAdjustEntryId, callBillType, createType,
				costAdjustOutBillType, false, false, null);
		return info;
	}
	
	public static CostAdjustInfo createCalRetroCostAdjustByAdjust(Long costAdjustid, Long costAdjustEntryId,
			String callBillType, String createType, DynamicObject costAdjustOutBillType, CalRetroActiveInfo calRetroActiveInfo) {
		CostAdjustInfo info = new CostAdjustInfo(costAdjustid, costAdjustEntryId, callBillType, createType,
				costAdjustOutBillType, false, false, calRetroActiveInfo);
		return info;
	}

	/**
	 * Fills the header from the cost record. The calculation org is loaded from the cost account's
	 * master record, because the bill number lookup below reads calorg_id.
	 */
	private void refreshCostAdjustByRecord(DynamicObject costRecordInfo) {
		costAdjustBill.set("id", costAdjustId);
		// 默认本位币
		costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
		costAdjustBill.set("bizdate", costRecordInfo.getDate("bizdate"));
		costAdjustBill.set("bookdate", costRecordInfo.getDate("bookdate"));
		costAdjustBill.set("biztype", callBillType);
		costAdjustBill.set("billstatus", "B");
		costAdjustBill.set("difftype", "B");
		costAdjustBill.set("createtype", createType);

		costAdjustBill.set("costaccount", costRecordInfo.getDynamicObject("costaccount"));
		Object accountID=costRecordInfo.getDynamicObject("costaccount").get("masterid");
		DynamicObject costAccont=BusinessDataServiceHelper.loadSingle(accountID,"cal_bd_costaccount","calorg");
		costAdjustBill.set("calorg", costAccont.get("calorg"));
		// An explicit outbound bill type wins over the record's bill type. The
		// billTypeToCostAdjust check just below runs afterwards and overrides both choices.
		if (costAdjustOutBillType == null) {
			costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		} else {
			costAdjustBill.set("billtype", costAdjustOutBillType);
		}
		if(billTypeToCostAdjust){
			costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		}
		Date date = TimeServiceHelper.now();
		costAdjustBill.set("createtime", date);
		costAdjustBill.set("auditdate", date);
		costAdjustBill.set("modifytime", date);
		// The current user is stamped as creator, modifier and auditor. The bill is created with
		// status "B", and its audit date is set to now.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		costAdjustBill.set("creator_id", userId);
		costAdjustBill.set("modifier_id", userId);
		costAdjustBill.set("auditor_id", userId);
		costAdjustBill.set("period", costRecordInfo.get("period"));
		// Example: create type "N" gives bd_customer for any call type. Create type "V" with call
		// type "A" gives bd_supplier, and "V" with "B" gives bd_customer.
		if (createType.equals(CREATETYPE_DIFF)) {
			costAdjustBill.set("cstype", "bd_customer");
		} else if (callBillType.equals(CALLTYPE_IN)) {
			costAdjustBill.set("cstype", "bd_supplier");
		} else {
			costAdjustBill.set("cstype", "bd_customer");
		}

		// Only the record entry whose primary key equals entryId is copied, and the loop stops
		// after it. If none matches, no entry is added and costAdjustBillEntry stays null, so the
		// entry-based methods below need a matching id.
		for (DynamicObject costRecordEntry : costRecordInfo.getDynamicObjectCollection("entry")) {
			if (!costRecordEntry.getPkValue().equals(entryId)) {
				continue;
			}
			refreshCostAdjustEntryByRecord(costRecordInfo, costRecordEntry, callBillType);
			// For difference bills custsupplier is left unset. Otherwise it comes from the entry's
			// balance supplier for inbound calls and its balance customer for anything else.
			if (!createType.equals(CREATETYPE_DIFF)) {
				if (callBillType.equals(CALLTYPE_IN)) {
					costAdjustBill.set("custsupplier", costRecordEntry.get("balancesupplier"));
				} else {
					costAdjustBill.set("custsupplier", costRecordEntry.get("balancecustomer"));
				}
			}
			break;
		}
		
		// 取新的编码
		String adjustBillno = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", costAdjustBill,
				String.valueOf(costAdjustBill.getLong("calorg_id")));
		// When the code rule yields no number, the current millisecond timestamp becomes the bill
		// number.
		if (adjustBillno == null) {
			adjustBillno = String.valueOf(System.currentTimeMillis());
		}
		costAdjustBill.set("billno", adjustBillno);
		costAdjustBill.set("adminorg", costRecordInfo.get("adminorg"));
		
	}

	/**
	 * Adds the single new entry to the header's entryentity and gives it the reserved entry id.
	 * The storage org comes from the record header, and invbizdate is the adjustment's bookdate.
	 */
	private void refreshCostAdjustEntryByRecord(DynamicObject costRecordInfo, DynamicObject costRecordEntry,
			String callBillType) {
		costAdjustBillEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
		costAdjustBillEntry.set("id", costAdjustEntryId);

		costAdjustBillEntry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
		costAdjustBillEntry.set("material", costRecordEntry.get("material"));
		costAdjustBillEntry.set("lot", costRecordEntry.get("lot"));
		costAdjustBillEntry.set("assist", costRecordEntry.get("assist"));
		costAdjustBillEntry.set("warehouse", costRecordEntry.get("warehouse"));
		costAdjustBillEntry.set("location", costRecordEntry.get("location"));
		costAdjustBillEntry.set("ownertype", "bos_org");
		costAdjustBillEntry.set("owner", costRecordEntry.getDynamicObject("owner"));
		costAdjustBillEntry.set("ecostcenter", costRecordEntry.getDynamicObject("ecostcenter"));
		costAdjustBillEntry.set("invbizdate", costAdjustBill.get("bookdate"));
		costAdjustBillEntry.set("invbilltype", costRecordInfo.get("billtype"));
		if(billTypeToCostAdjust){
			costAdjustBillEntry.set("invbillnum", costRecordInfo.getString("billno"));
		}

		// The inv* fields link the new entry back to the cost record entry it was built from.
		// clearRelations blanks these fields.
		costAdjustBillEntry.set("inventryseq", costRecordEntry.get("seq"));
		costAdjustBillEntry.set("invbillid", costRecordInfo.get("id"));
		costAdjustBillEntry.set("invbizentityobject", "cal_costrecord_subentity");
		costAdjustBillEntry.set("invbillentryid", costRecordEntry.get("id"));

		costAdjustBillEntry.set("baseunit", costRecordEntry.get("baseunit"));
		costAdjustBillEntry.set("project", costRecordEntry.get("project"));
		costAdjustBillEntry.set("invtype", costRecordEntry.get("invtype"));
		costAdjustBillEntry.set("invstatus", costRecordEntry.get("invstatus"));
		costAdjustBillEntry.set("tracknumber", costRecordEntry.get("tracknumber"));
		costAdjustBillEntry.set("wbs", costRecordEntry.get("wbs"));
		costAdjustBillEntry.set("profitcenter", costRecordEntry.get("profitcenter"));
		costAdjustBillEntry.set("cprofitcenter", costRecordEntry.get("cprofitcenter"));
		costAdjustBillEntry.set("configuredcode", costRecordEntry.get("configuredcode"));
		// The amount starts at zero; setAdjustCost then raises or lowers it as sub-element amounts
		// are set.
		costAdjustBillEntry.set("adjustamt", BigDecimal.ZERO);
		costAdjustBillEntry.set("queuetype", "A".equals(callBillType) ? "0" : "1");
		costAdjustBillEntry.set("productline", costRecordEntry.get("productline"));
		
		if (!CostAdjustInfo.CREATETYPE_DIFF.equals(createType)) {
			costAdjustBillEntry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
		}
		costAdjustBillEntry.set("stocktype", costRecordEntry.get("stocktype"));

		// Runs after every standard field is set, passing the cost record type as the source and
		// the adjustment type as the target, with the matching entries.
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, costAdjustBillEntry,
				costRecordEntry);
	}

	/**
	 * Mirrors the cost record path, with a few differences: the bill type ignores
	 * billTypeToCostAdjust, currency comes from the source bill, cstype is always bd_customer, and
	 * custsupplier is never set.
	 */
	private void refreshCostAdjustByAdjust(DynamicObject costAdjustInfo, CalRetroActiveInfo result) {
		costAdjustBill.set("id", costAdjustId);
		costAdjustBill.set("currency", costAdjustBill.get("currency"));
		costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
		costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
		costAdjustBill.set("biztype", callBillType);
		costAdjustBill.set("billstatus", "B");
		costAdjustBill.set("difftype", "B");
		costAdjustBill.set("createtype", createType);
		
		costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
		Object accountID=costAdjustInfo.getDynamicObject("costaccount").get("masterid");
		DynamicObject costAccont=BusinessDataServiceHelper.loadSingle(accountID,"cal_bd_costaccount","calorg");
		costAdjustBill.set("calorg", costAccont.get("calorg"));
		if (costAdjustOutBillType == null) {
			costAdjustBill.set("billtype", costAdjustInfo.get("billtype"));
		} else {
			costAdjustBill.set("billtype", costAdjustOutBillType);
		}
		Date date = TimeServiceHelper.now();
		costAdjustBill.set("createtime", date);
		costAdjustBill.set("auditdate", date);
		costAdjustBill.set("modifytime", date);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		costAdjustBill.set("creator_id", userId);
		costAdjustBill.set("modifier_id", userId);
		costAdjustBill.set("auditor_id", userId);
		costAdjustBill.set("period", costAdjustInfo.get("period"));
		// Currency is taken from the source adjustment bill here; it is read before the entry is
		// built, so sub entries pick it up through the header.
		costAdjustBill.set("currency", costAdjustInfo.get("currency"));

		// Copies only the source entry whose primary key equals entryId. With no match,
		// costAdjustBillEntry stays null.
		for (DynamicObject costAdjustEntry : costAdjustInfo.getDynamicObjectCollection("entryentity")) {
			if (costAdjustEntry.getPkValue().equals(entryId)) {
				refreshCostAdjustEntryByAdjust(costAdjustInfo, costAdjustEntry, callBillType, result);
				break;
			}
		}
		String adjustBillno = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", costAdjustBill,
				String.valueOf(costAdjustBill.getLong("calorg_id")));
		if (adjustBillno == null) {
			adjustBillno = String.valueOf(System.currentTimeMillis());
		}
		costAdjustBill.set("billno", adjustBillno);
		costAdjustBill.set("cstype", "bd_customer");
		costAdjustBill.set("adminorg", costAdjustInfo.get("adminorg"));
		// Applied last, after the bill number and every other header field are set.
		CalRetroActiveHelper.setAdjustBillHeadByCalRetro(costAdjustBill, result);
	}

	/**
	 * Unlike the record path, the storage org is read from the source entry itself, and the
	 * bill-level link values come from the entry's parent bill through getParent.
	 */
	private void refreshCostAdjustEntryByAdjust(DynamicObject costAdjustInfo, DynamicObject costAdjustEntry,
			String callBillType, CalRetroActiveInfo result) {
		costAdjustBillEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
		costAdjustBillEntry.set("id", costAdjustEntryId);

		costAdjustBillEntry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));
		costAdjustBillEntry.set("material", costAdjustEntry.get("material"));
		costAdjustBillEntry.set("lot", costAdjustEntry.get("lot"));
		costAdjustBillEntry.set("assist", costAdjustEntry.get("assist"));
		costAdjustBillEntry.set("warehouse", costAdjustEntry.get("warehouse"));
		costAdjustBillEntry.set("location", costAdjustEntry.get("location"));
		costAdjustBillEntry.set("ownertype", "bos_org");
		costAdjustBillEntry.set("owner", costAdjustEntry.getDynamicObject("owner"));
		// Only previous-period bills carry over the source inventory dates, which getBizDate and
		// getAuditDate then return for this create type.
		if (CREATETYPE_PREV.equals(createType)) {
			costAdjustBillEntry.set("invbizdate", costAdjustEntry.get("invbizdate"));
			costAdjustBillEntry.set("invauditdate", costAdjustEntry.get("invauditdate"));
		} 
		costAdjustBillEntry.set("invbilltype", ((DynamicObject) costAdjustEntry.getParent()).get("billtype"));
		costAdjustBillEntry.set("invbillnum", ((DynamicObject) costAdjustEntry.getParent()).get("billno"));

		costAdjustBillEntry.set("inventryseq", costAdjustEntry.get("seq"));
		costAdjustBillEntry.set("invbillid", ((DynamicObject) costAdjustEntry.getParent()).get("id"));
		costAdjustBillEntry.set("invbizentityobject", "cal_costadjust_subentity");
		costAdjustBillEntry.set("invbillentryid", costAdjustEntry.get("id"));

		costAdjustBillEntry.set("baseunit", costAdjustEntry.get("baseunit"));
		costAdjustBillEntry.set("project", costAdjustEntry.get("project"));
		costAdjustBillEntry.set("invtype", costAdjustEntry.get("invtype"));
		costAdjustBillEntry.set("invstatus", costAdjustEntry.get("invstatus"));
		costAdjustBillEntry.set("tracknumber", costAdjustEntry.get("tracknumber"));
		costAdjustBillEntry.set("wbs", costAdjustEntry.get("wbs"));
		costAdjustBillEntry.set("profitcenter", costAdjustEntry.get("profitcenter"));
		costAdjustBillEntry.set("cprofitcenter", costAdjustEntry.get("cprofitcenter"));
		costAdjustBillEntry.set("configuredcode", costAdjustEntry.get("configuredcode"));
		costAdjustBillEntry.set("adjustamt", BigDecimal.ZERO);
		costAdjustBillEntry.set("queuetype", "A".equals(callBillType) ? "0" : "1");
		costAdjustBillEntry.set("productline", costAdjustEntry.get("productline"));
		if (!CostAdjustInfo.CREATETYPE_DIFF.equals(createType)) {
			costAdjustBillEntry.set("noupdatecalfields", costAdjustEntry.get("noupdatecalfields"));
		}
		costAdjustBillEntry.set("stocktype", costAdjustEntry.get("stocktype"));
		costAdjustBillEntry.set("ecostcenter", costAdjustEntry.getDynamicObject("ecostcenter"));

		// For previous-period bills the src* fields also point at the source adjustment entry,
		// under a fixed bill type id.
		if (CREATETYPE_PREV.equals(createType)) {
			costAdjustBillEntry.set("srcbilltype", 986031578352241664L);
			costAdjustBillEntry.set("srcbillnum", costAdjustInfo.get("billno"));
			costAdjustBillEntry.set("srcentryseq", costAdjustEntry.getInt("seq"));
			costAdjustBillEntry.set("srcbillid", ((DynamicObject) costAdjustEntry.getParent()).get("id"));
			costAdjustBillEntry.set("srcbizentityobject", "cal_costadjust_subentity");
			costAdjustBillEntry.set("srcbillentryid", costAdjustEntry.get("id"));
		}
		// The same entity type serves as both source and target, because here the source is itself
		// an adjustment entry.
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		CommonSettingHelper.setExFieldValue(costAdjustEntityType, costAdjustEntityType, costAdjustBillEntry,
				costAdjustEntry);
		// Applied after the entry is fully filled from the source.
		CalRetroActiveHelper.setAdjustBillEntryByCalRetro(costAdjustBillEntry,result);
	}

	/**
	 * 设置调整成本、分录调整金额
	 * 
	 * @param subElement
	 *            成本要素
	 * @param adjustAmt
	 *            成本金额
	 */
	public void setAdjustCost(CostSubElement subElement, BigDecimal adjustAmt) {
		DynamicObject subEntry = subEntityMap.get(subElement.getId());
		BigDecimal beforeCost = BigDecimal.ZERO;
		if (subEntry == null) {
			// First amount for this element: a sub entry is created with the entry's material and
			// the header currency, and is remembered in subEntityMap.
			subEntry = costAdjustBillEntry.getDynamicObjectCollection("subentryentity").addNew();
			subEntry.set("costsubelement", subElement.getId());
			subEntry.set("costelement", subElement.getCostElementId());
			subEntry.set("sub_material", costAdjustBillEntry.get("material"));
			subEntry.set("sub_currency", costAdjustBill.get("currency"));
			subEntityMap.put(subElement.getId(), subEntry);
		} else {
			beforeCost = subEntry.getBigDecimal("sub_adjustamt");
		}
		BigDecimal totalAmt = costAdjustBillEntry.getBigDecimal("adjustamt");
		totalAmt = totalAmt.add(adjustAmt).subtract(beforeCost);
		costAdjustBillEntry.set("adjustamt", totalAmt);
		subEntry.set("sub_adjustamt", adjustAmt);
	}

	public Long getCostAdjustId() {
		return costAdjustId;
	}

	/**
	 * Read from the built entry rather than the reserved field; both hold the same value once an
	 * entry exists.
	 */
	public Long getCostAdjustEntryId() {
		return costAdjustBillEntry.getLong("id");
	}

	public DynamicObject getCostAdjustBill() {
		return costAdjustBill;
	}

	public BigDecimal getAdjustAmt() {
		return costAdjustBillEntry.getBigDecimal("adjustamt");
	}

	public String getBillNo() {
		return costAdjustBill.getString("billno");
	}

	/**
	 * Returns zero for an element never passed to setAdjustCost.
	 */
	public BigDecimal getAdjustCost(Long elementId) {
		DynamicObject subEntry = subEntityMap.get(elementId);
		if (subEntry == null) {
			return BigDecimal.ZERO;
		}
		return subEntry.getBigDecimal("sub_adjustamt");
	}

	public String getCallBillType() {
		return this.callBillType;
	}

	public String getCreateType() {
		return this.createType;
	}

	/**
	 * Other create types return the header bookdate. Previous-period bills return the entry's
	 * invbizdate, which the adjustment path copies from the source and the record path sets to the
	 * bookdate.
	 */
	public Date getBizDate() {
		return !this.createType.equals(CREATETYPE_PREV) ? costAdjustBill.getDate("bookdate")
				: costAdjustBillEntry.getDate("invbizdate");
	}

	public Date getAuditDate() {
		return !this.createType.equals(CREATETYPE_PREV) ? costAdjustBill.getDate("auditdate")
				: costAdjustBillEntry.getDate("invauditdate");
	}
	
	/**
	 * Blanks only the inv* links back to the source bill and entry; the src* fields and the header
	 * are left as they are.
	 */
	public void clearRelations() {
		costAdjustBillEntry.set("invbilltype", null);
		costAdjustBillEntry.set("invbillnum", null);

		costAdjustBillEntry.set("inventryseq", null);
		costAdjustBillEntry.set("invbillid", null);
		costAdjustBillEntry.set("invbizentityobject", null);
		costAdjustBillEntry.set("invbillentryid", null);
	}

	public boolean isEmptyEntry() {
		return emptyEntry;
	}

	public void setEmptyEntry(boolean emptyEntry) {
		this.emptyEntry = emptyEntry;
	}
	
}
