/*
 * Builds a priority ordering and a range index for cost price schemes, and decides whether a
 * scheme may supply the price for a target entry. reset_rank must run first: it derives each
 * scheme's level with getPriceLevel and records the scheme's "orgId#accountType" keys in a TreeMap
 * by level. It then returns the schemes with the smallest level first. rangeFilter reads that
 * index together with the cost-account types cached by prepareCostAccountType, and checks the
 * per-entry best level that initDestEntryId_priceLevel seeds and the setDestEntryId_priceLevel
 * methods lower. All four maps are instance state, so one helper should serve one pricing run.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;

public class CostPriceRangeHelper {

	/**
	 * 成本账簿对应核算类型缓存
	 */
	private Map<Long, String> costAccountId_costAccountType_cache = new HashMap<>();
	/**
	 * 目标单据分录id对应的价格方案的优先级 用来判断是否取低级别优先级
	 */
	private Map<Long, Integer> destEntryId_priceLevel = new HashMap<>();
	/**
	 * 目标单据分录id对应的价格方案信息
	 */
	private Map<Long, String> destEntryId_priceSchemeInfo = new HashMap<>();
	/**
	 * 价格优先级 ——> 价格方案范围信息
	 */
	private TreeMap<Integer, Map<Long, Set<String>>> priceLevel_priceSchemeId_priceRangeInfo = new TreeMap<>();

	/**
	 * 重新处理价格方案优先级
	 *
	 * @param priceSchemes 原始价格方案
	 * @return 重新排好的优先级
	 */
	public DynamicObject[] reset_rank(DynamicObject[] priceSchemes) {
		// A null or empty input comes back unchanged and leaves the range index untouched.
		if (null == priceSchemes || priceSchemes.length == 0) {
			return priceSchemes;
		}
		// 价格方案对象缓存
		Map<Long, DynamicObject> priceSchemesMap = new HashMap<>(32);
		// Registration adds to the instance index and does not replace it, so schemes from earlier
		// calls stay registered, and two schemes with the same id at one level merge their keys.
		for (DynamicObject priceScheme : priceSchemes) {
			int curLevel = getPriceLevel(priceScheme);
			// 每一档同一价格优先级下的价格方案范围信息
			priceLevel_priceSchemeId_priceRangeInfo.putIfAbsent(curLevel, new HashMap<>());
			Map<Long, Set<String>> priceSchemeId_priceRangeInfo = priceLevel_priceSchemeId_priceRangeInfo.get(curLevel);
			priceSchemeId_priceRangeInfo.putIfAbsent(priceScheme.getLong("id"), new HashSet<>());
			Set<String> priceRangeInfo = priceSchemeId_priceRangeInfo.get(priceScheme.getLong("id"));
			String costaccounttype = priceScheme.getString("accountcosttype"); // 核算类型
			DynamicObjectCollection orgs = priceScheme.getDynamicObjectCollection("entryentity");
			// 没有适用组织 null#核算类型
			if (orgs == null || orgs.isEmpty()) {
				// With no applicable orgs, the key has the literal text "null" for the org, for
				// example "null#C", or "null#null" when the accounting type is empty.
				String curRangeInfo = null + "#" + (StringUtils.isEmpty(costaccounttype) ? null : costaccounttype);
				priceRangeInfo.add(curRangeInfo);
			}
			// 有适用组织 组织id#核算类型
			else {
				for (DynamicObject org : orgs) {
					// Each applicable org adds its own key, for example org 1001 with type "C"
					// gives "1001#C".
					String curRangeInfo = org.getDynamicObject("org").getLong("id") + "#" + (StringUtils.isEmpty(costaccounttype) ? null : costaccounttype);
					priceRangeInfo.add(curRangeInfo);
				}
			}
			priceSchemesMap.put(priceScheme.getLong("id"), priceScheme);
		}
		// 按照优先级排 小的在前大的在后
		List<DynamicObject> result = new ArrayList<>();
		// The TreeMap iterates in ascending level order, so lower level numbers come first. Within
		// one level the order follows a HashMap and not the input order.
		for (Map.Entry<Integer, Map<Long, Set<String>>> entry : priceLevel_priceSchemeId_priceRangeInfo.entrySet()) {
			for (Map.Entry<Long, Set<String>> priceSchemeEntry : entry.getValue().entrySet()) {
				Long priceSchemeId = priceSchemeEntry.getKey();
				DynamicObject priceScheme = priceSchemesMap.get(priceSchemeId);
				// Ids registered by an earlier call but absent from this array have no entry in
				// priceSchemesMap and are skipped.
				if (priceScheme != null) {
					result.add(priceScheme);
				}
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	/**
	 * Maps the range type and accounting type to a CostPriceLevel value. In the code that compares
	 * levels, a smaller value wins.
	 */
	private static int getPriceLevel(DynamicObject priceScheme) {
		int curLevel = CostPriceLevel.DEFAULT_INIT.getLevel();
		String rangetype = priceScheme.getString("rangetype"); // 适用范围
		String accountcosttype = priceScheme.getString("accountcosttype"); // 核算类型
		// 适用范围为空
		if (StringUtils.isEmpty(rangetype)) {
			curLevel = CostPriceLevel.EMPTY.getLevel();
		} else {
			// Range type "1" matches org plus accounting type, "2" matches the type alone, and "3"
			// matches the org alone. Accounting type "C" picks the profit-center variant of the
			// first two.
			switch (rangetype) {
				case "1": {
					if ("C".equals(accountcosttype)) {
						curLevel = CostPriceLevel.ORG_PROFIT_CENTER.getLevel();
					}
					else {
						curLevel = CostPriceLevel.ORG_COMPANY_GROUP_LEGAL.getLevel();
					}
					break;
				}
				case "2": {
					if ("C".equals(accountcosttype)) {
						curLevel = CostPriceLevel.NONE_PROFIT_CENTER.getLevel();
					}
					else {
						curLevel = CostPriceLevel.NONE_COMPANY_GROUP_LEGAL.getLevel();
					}
					break;
				}
				case "3": {
					curLevel = CostPriceLevel.ORG_NONE.getLevel();
					break;
				}
				// An unrecognised non-empty range type keeps DEFAULT_INIT, which none of the
				// branches in rangeFilter test, so such a scheme never falls in range.
				default: {
					break;
				}
			}
		}
		return curLevel;
	}

	/**
	 * 范围过滤判断
	 *
	 * @param destCostRecord 目标单据的信息 包括核算组织、成本账簿、分录id
	 * @param priceScheme    当次循环需要判断的价格方案
	 * @return null代表不成功
	 */
	public DynamicObject rangeFilter(DynamicObject destCostRecord, DynamicObject priceScheme) {
		// A null record returns null, which callers read as a failed match.
		if (destCostRecord == null) {
			return destCostRecord;
		}
		int curLevel = getPriceLevel(priceScheme);
		// 当前范围内的注册数据
		Set<String> priceRangeInfos = null;
		// This expects reset_rank to have registered a scheme at this level. Otherwise get returns
		// null and the containsKey call throws.
		Map<Long, Set<String>> priceSchemeId_priceRangeInfo = priceLevel_priceSchemeId_priceRangeInfo.get(curLevel);
		if (priceSchemeId_priceRangeInfo.containsKey(priceScheme.getLong("id"))) {
			priceRangeInfos = priceSchemeId_priceRangeInfo.get(priceScheme.getLong("id"));
		}
		// 目标单据信息
		Long destOrgId = destCostRecord.getLong("calorg"); // 核算组织
		Long costAccountId = destCostRecord.getLong("costaccount");
		Long destEntryId = destCostRecord.getLong("entryid");

		// 通过成本账簿查找核算类型
		String costAccountType = null;
		// The type comes only from the cache that prepareCostAccountType fills. An account not
		// loaded there gives null, so the keys carry "null" for the type.
		if (costAccountId_costAccountType_cache != null && costAccountId_costAccountType_cache.containsKey(costAccountId)) {
			costAccountType = costAccountId_costAccountType_cache.get(costAccountId);
		}

		// Example: org 1001 with type "C" gives "1001#C", "null#C", "1001#null" and "null#null".
		// Each level below tests exactly one of these forms against the scheme's keys.
		String org_costAccountType_key = destOrgId + "#" + (StringUtils.isEmpty(costAccountType) ? null : costAccountType);
		String none_costaccounttype_key = null + "#" + costAccountType;
		String org_none_key = destOrgId + "#" + null;
		String emptyKey = null + "#" + null;

		// 核算组织、核算类型是否在范围内
		boolean inRange = false;
		if (curLevel == CostPriceLevel.ORG_PROFIT_CENTER.getLevel() || curLevel == CostPriceLevel.ORG_COMPANY_GROUP_LEGAL.getLevel()) { // 核算组织+核算类型匹配
			inRange = priceRangeInfos != null && priceRangeInfos.contains(org_costAccountType_key);
		}
		else if (curLevel == CostPriceLevel.NONE_PROFIT_CENTER.getLevel() || curLevel == CostPriceLevel.NONE_COMPANY_GROUP_LEGAL.getLevel()) { // 核算类型匹配
			inRange = priceRangeInfos != null && priceRangeInfos.contains(none_costaccounttype_key);
		}
		else if (curLevel == CostPriceLevel.ORG_NONE.getLevel()) { // 核算组织
			inRange = priceRangeInfos != null && priceRangeInfos.contains(org_none_key);
		}
		else if (curLevel == CostPriceLevel.EMPTY.getLevel()) { // 保底策略
			inRange = priceRangeInfos != null && priceRangeInfos.contains(emptyKey);
		}

		// 不在注册范围内则false
		if (!inRange) {
			return null;
		}

		// 根据当前传入的方案对象所处的优先级 判断是否保存必需的结果值
		boolean check_success = false;
		// An entry with no recorded level is accepted. A recorded level, including the
		// DEFAULT_INIT seeded by initDestEntryId_priceLevel, is beaten only by a strictly smaller
		// level, so a scheme at an equal level returns null and the first accepted scheme keeps
		// the entry.
		if (destEntryId_priceLevel != null) {
			Integer priceLevel_history = destEntryId_priceLevel.get(destEntryId);
			if (priceLevel_history == null) {
				// 没有记录过该分录的优先级
				check_success = true;
			}
			else {
				// 同一分录且当前优先级更高
				if (same(destEntryId, destCostRecord.getLong("entryid")) && curLevel < priceLevel_history) {
					check_success = true;
				}
			}
		}
		else {
			check_success = true;
		}

		return check_success ? destCostRecord : null;
	}

	public boolean same(Long id1, Long id2) {
		// Null-safe equality: two nulls are equal, and two non-null ids are equal when compareTo
		// returns 0.
		return (id1 == null && id2 == null) || (id1 != null && id2 != null && id1.compareTo(id2) == 0);
	}

	public void initDestEntryId_priceLevel(Long entryid) {
		// putIfAbsent keeps any level already lowered. Each entry must be seeded here before the
		// setDestEntryId_priceLevel methods run, because they unbox the stored level.
		destEntryId_priceLevel.putIfAbsent(entryid, CostPriceLevel.DEFAULT_INIT.getLevel());
	}

	/**
	 * For each non-null entry id this stores the smaller of the current and stored levels, and it
	 * always overwrites the scheme info with "priceName#schemeNum", even when the level does not
	 * drop.
	 */
	public void setDestEntryId_priceLevel(Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, DynamicObject priceScheme) {
		int curLevel = getPriceLevel(priceScheme);
		for (Map.Entry<Long, CostPriceResultInfo> currentSchemePriceInfoEntry : currentSchemePriceInfoMap.entrySet()) {
			Long destEntryId = currentSchemePriceInfoEntry.getKey();
			CostPriceResultInfo destCostPriceInfo = currentSchemePriceInfoEntry.getValue();
			if (destEntryId == null) {
				continue;
			}
			destEntryId_priceLevel.put(destEntryId, Math.min(curLevel, destEntryId_priceLevel.get(destEntryId)));
			destEntryId_priceSchemeInfo.put(destEntryId, (destCostPriceInfo.getSrcPriceName() + "#" + destCostPriceInfo.getSrcSchemeNum()));
		}
	}

	public void setDestEntryId_priceLevel(Long destEntryId, CostPriceResultInfo destCostPriceInfo, DynamicObject priceScheme) {
		int curLevel = getPriceLevel(priceScheme);
			if (destEntryId == null) {
			return;
		}
		// Level and info change together and only on a strictly smaller level, so the info stays
		// tied to the best scheme seen.
		if (curLevel < destEntryId_priceLevel.get(destEntryId)) {
			destEntryId_priceLevel.put(destEntryId, Math.min(curLevel, destEntryId_priceLevel.get(destEntryId)));
			destEntryId_priceSchemeInfo.put(destEntryId, (destCostPriceInfo.getSrcPriceName() + "#" + destCostPriceInfo.getSrcSchemeNum()));
		}
	}

	public void setDestEntryId_priceLevelMap(Map<Object, Map<String, Object>> resultMap, DynamicObject priceScheme) {
		int curLevel = getPriceLevel(priceScheme);
		for (Map.Entry<Object, Map<String, Object>> entry : resultMap.entrySet()) {
			Object destEntryId = entry.getKey();
			Map<String, Object> destCostPriceInfo = entry.getValue();
			// Keys that are not Long are skipped. Missing srcPriceName or srcSchemeNum values
			// appear as the text "null" in the stored info.
			if (!(destEntryId instanceof Long)) {
				continue;
			}
			destEntryId_priceLevel.put((Long) destEntryId, Math.min(curLevel, destEntryId_priceLevel.get((Long) destEntryId)));
			destEntryId_priceSchemeInfo.put((Long) destEntryId, (destCostPriceInfo.get("srcPriceName") + "#" + destCostPriceInfo.get("srcSchemeNum")));
		}
	}

	/**
	 * Only ids not yet cached are queried. Because the query keeps enabled accounts only, disabled
	 * or unknown ids get no entry in the result or the cache and are queried again on the next
	 * call.
	 */
	public Map<Long, String> prepareCostAccountType(Set<Long> costAccountIds) {
		Map<Long, String> costAccountId_costAccountType = new HashMap<>();
		Set<Long> needQuery = new HashSet<>();
		if (costAccountIds != null) {
			for (Long costAccountId : costAccountIds) {
				if (costAccountId_costAccountType_cache.containsKey(costAccountId)) {
					costAccountId_costAccountType.putIfAbsent(costAccountId, costAccountId_costAccountType_cache.get(costAccountId));
				}
				else {
					needQuery.add(costAccountId);
				}
			}
		}
		if (!needQuery.isEmpty()) {
			QFilter q1 = new QFilter("enable", "=", true);
			QFilter q2 = new QFilter("id", "in", needQuery);
			DynamicObjectCollection querys = QueryServiceHelper.query("cal_bd_costaccount", "id,booktype.groupcosttype", new QFilter[]{q1, q2});
			for (DynamicObject query : querys) {
				long costAccountId = query.getLong("id");
				String costAccountType = query.getString("booktype.groupcosttype");
				costAccountId_costAccountType.putIfAbsent(costAccountId, costAccountType);
				costAccountId_costAccountType_cache.putIfAbsent(costAccountId, costAccountType);
			}
		}
		return costAccountId_costAccountType;
	}
}
