/*
 * Looks up a price for one material in one cost account from reference cost bills and returns it
 * as a CostPriceResultInfo. getReferenceCost loads enabled bills of that account whose entries
 * carry the material with an effective date no later than the booking date, or now if that is
 * null. It then keeps the single entry with the latest such date. From that entry it builds either
 * a price map keyed by cost sub-element or one total unit price, depending on isDetail. Every
 * rejection path returns buildFailResult, and load errors are logged and rethrown.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.CostPriceResultInfo;

/**
 * 参考成本取数Helper
 * 根据核算成本取参考成本单中生效日期最晚且不晚于核算单据单据日期的参考成本单单据
 */
public class ReferenceCostHelper {

	private static final Log log = LogFactory.getLog(ReferenceCostHelper.class);
	
	/** 参考成本单实体 */
	private static final String ENTITY_REFERENCE_COST = "cal_referencecost";
	
	/** 分录实体标识 */
	private static final String ENTRY_ENTITY = "entryentity";
	
	/** 子分录实体标识 */
	private static final String SUB_ENTRY_ENTITY = "subentryentity";
	
	/** 默认材料子项 */
	private static final Long DEFAULT_MATERIAL_SUB_ELEMENT = 773175233367685120L;
	
	/**
	 * 获取参考成本
	 *
	 * @param costAccountId  核算账簿ID
	 * @param materialId     物料ID
	 * @param bookDate       核算单据日期
	 * @param isDetail       是否明细（含成本项）
	 * @param priceobject    取价对象
	 * @return CostPriceResultInfo
	 */
	public CostPriceResultInfo getReferenceCost(Long costAccountId, Long materialId, Date bookDate, boolean isDetail,String priceobject) {
		// 参数无效，返回空
		if (costAccountId == null || materialId == null) {
			return buildFailResult();
		}
		
		// A null booking date falls back to the current service time, so the cut-off used by the
		// filter and by the entry check below is never null.
		Date effectiveMaxDate = bookDate != null ? bookDate : TimeServiceHelper.now();
		
		try {
			// 按核算账簿过滤可用状态参考成本单
			QFilter filter = new QFilter("costaccount", "=", costAccountId);
			filter.and("status", "=", "C");
			filter.and("enable", "=", Boolean.TRUE);
			// 物料匹配
			filter.and("entryentity.material", "=", materialId);
			// 生效日期过滤（<= bookDate）
			filter.and("entryentity.effectdate", "<=", effectiveMaxDate);
			
			// 查到多个时，找出entryentity中effectdate最晚的单据
			String selectFields = "number,costaccount," 
					+ ENTRY_ENTITY + ".material," 
					+ ENTRY_ENTITY + ".effectdate," 
					+ ENTRY_ENTITY + ".unitprice," 
					+ SUB_ENTRY_ENTITY + ".costsubelement," 
					+ SUB_ENTRY_ENTITY + ".e_unitprice";
			
			// The filter only picks which bills to load, so the loop below checks the material and
			// date conditions again on each entry.
			DynamicObject[] refCosts = BusinessDataServiceHelper.load(ENTITY_REFERENCE_COST, selectFields, new QFilter[] { filter });
			
			if (refCosts == null || refCosts.length == 0) {
				log.info("ReferenceCostHelper: no reference cost found for costAccount=" + costAccountId + ", material=" + materialId + ", bookDate<=" + effectiveMaxDate);
				return buildFailResult();
			}
			
			// Starts from the first loaded bill; the lookup fails below when no entry for the
			// requested material is in effect.
			DynamicObject bestRefCost = refCosts[0];
			DynamicObject bestEntry = null;
			Date bestEffectDate = null;
			for (DynamicObject rc : refCosts) {
				DynamicObjectCollection entries = rc.getDynamicObjectCollection(ENTRY_ENTITY);
				if (entries != null && !entries.isEmpty()) {
					// 按物料匹配且不晚于截止日期的分录 effectdate 取最大的
					for (DynamicObject entry : entries) {
						DynamicObject material = entry.getDynamicObject("material");
						Date effectDate = entry.getDate("effectdate");
						// material.getLong("id") is compared with the Long materialId after
						// unboxing, so ids are compared by value.
						if (material == null || material.getLong("id") != materialId || effectDate == null || effectDate.after(effectiveMaxDate)) {
							continue;
						}
						// Strict after() means a tie keeps the entry seen earlier in load order.
						if (bestEffectDate == null || effectDate.after(bestEffectDate)) {
							// Example: with entries effective on day 3 in one bill and day 7 in
							// another, and a cut-off of day 9, the day-7 entry and its bill win;
							// an entry on day 10 was already skipped.
							bestEffectDate = effectDate;
							bestRefCost = rc;
							bestEntry = entry;
						}
					}
				}
			}
			// Reached when bills were loaded but none of their entries matches the material within
			// the cut-off.
			if (bestEntry == null) {
				return buildFailResult();
			}
				
				
			// 从entryentity取单价信息，分录为空则取价失败
			DynamicObjectCollection entryEntities = bestRefCost.getDynamicObjectCollection(ENTRY_ENTITY);
			if (entryEntities == null || entryEntities.isEmpty()) {
				return buildFailResult();
			}
			
			CostPriceResultInfo result = new CostPriceResultInfo();
			result.setPriceobject(priceobject);
			result.setSuccess(true);
			result.setSrcSchemeNum("ReferenceCost");
            result.setSrcSchemeName(ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-calx-algox"));
            result.setSrcPriceName(ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-calx-algox"));
            result.setSrcBillno(bestRefCost.getString("number"));
			
			// 是否明细：明细按成本子项取价，否则取总单价
			if (isDetail) {
                result.setDetail(true);
				
				// 是，明细情况，取所有展开行 costsubelement 与 e_unitprice
				Map<Long, BigDecimal> subElementMap = new HashMap<>(8);
				// Only the selected entry for the requested material is read.
				DynamicObjectCollection subEntryEntities = bestEntry.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
				if (subEntryEntities != null) {
					for (DynamicObject subEntry : subEntryEntities) {
						DynamicObject subElementObj = subEntry.getDynamicObject("costsubelement");
						Long subElementId = subElementObj != null ? subElementObj.getLong("id") : null;
						BigDecimal eUnitPrice = subEntry.getBigDecimal("e_unitprice");
						// Rows without a sub-element or with a zero, negative or null price are
						// dropped, and a repeated sub-element id keeps the last row's price.
						// Example: rows priced 2.5, 0 and null leave one entry of 2.5.
						if (subElementId != null && eUnitPrice != null && eUnitPrice.compareTo(BigDecimal.ZERO) > 0) {
							subElementMap.put(subElementId, eUnitPrice);
						}
					}
				}
				// 无有效子项单价时，以分录单价记入默认材料子项
				if (subElementMap.isEmpty()) {
					// Example: if every sub-entry was dropped and the entry unitprice is 10, the
					// map becomes {default sub-element: 10}; a unitprice of 0 or null leaves it
					// empty and the lookup fails.
					BigDecimal unitPrice = bestEntry.getBigDecimal("unitprice");
					if (unitPrice != null && unitPrice.compareTo(BigDecimal.ZERO) > 0) {
						subElementMap.put(DEFAULT_MATERIAL_SUB_ELEMENT, unitPrice);
					}
				}
				
				if (subElementMap.isEmpty()) {
					return buildFailResult();
				}

                result.setCostSubElementUnitcostMap(subElementMap);
			} else {
                result.setDetail(false);
				
				// 非明细，取匹配分录的 unitprice
				BigDecimal unitPrice = bestEntry.getBigDecimal("unitprice");
				if (unitPrice == null || unitPrice.compareTo(BigDecimal.ZERO) <= 0) {
					return buildFailResult();
				}
				// The total price goes under the key "unitcost", and a non-positive price fails
				// just as in the detail branch.
				result.putEntryUnitcostMap("unitcost", unitPrice);
			}
			
			result.refreshTotalUnitCost();
			return result;

		} catch (Exception e) {
			// The exception is rethrown unchanged, so callers see the error rather than a fail
			// result.
			log.error("ReferenceCostHelper.getReferenceCost error", e);
			throw e;
		}
	}
	
	/**
	 * 构建失败结果
	 */
	private CostPriceResultInfo buildFailResult() {
		// Only the failure flag and the scheme number are set here; no bill number or prices are
		// filled in.
		CostPriceResultInfo result = new CostPriceResultInfo();
		result.setSuccess(false);
		result.setSrcSchemeNum("ReferenceCost");
		return result;
	}
	
}
