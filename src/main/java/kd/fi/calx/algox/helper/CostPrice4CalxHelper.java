/*
 * Prices one outbound cost-accounting entry. It runs the enabled pricing schemes for a price
 * object against cost records, balance tables or a plugin class, and falls back to a reference
 * cost when these give nothing. getPriceFromEntryId loads the entry, works out its dimension list
 * and a cache key, and then tries the rows of each scheme in order. For each row it takes a
 * formula from the price library, splits the formula into variables, shapes the source rows by
 * price type A, B or C, and evaluates the formula per cost sub-element. Results are cached per key
 * on the instance, including failures written at the end of a call. Log rows collected along the
 * way are saved before each return.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.processor.IBizPlugin;
import kd.fi.calx.algox.util.DateUtils;
import kd.fi.calx.algox.accounttype.LocalRow;

/**
 * 存货核算 取价 helper
 * 
 * 
 * <p>
 * Description: 负责取价
 * </p>
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CostPrice4CalxHelper {

	private static Log log = LogFactory.getLog(CostPrice4CalxHelper.class);

	// 取价配置
	private static final long costPricePageId = 752057291171328000L;
	// 取价类别
	private static final long priceLibPageId = 747819409392815104L;

	private static final String splitRegExp = "[\\+\\-\\*\\/\\(\\)]";

	/**
	 * Map<priceObject,Set<Scheme>>内存中缓存使用启用的取价配置
	 */
	private Map<String, Set<DynamicObject>> priceSchemeMap = null;

	/**
	 * 内存中缓存取价类别
	 */
	private Map<String, DynamicObject> priceLibMap = null;
	/**
	 * Map<SchemeEntryId, srcVars> 内存中缓存取价配置行中涉及的取价类别分解计算公式中的取价变量
	 */
	private Map<Long, String> srcVarsMap = new HashMap<>(16);

	/**
	 * Map<SchemeEntryId, srcExp> 内存中缓存取价配置行中取价类别的计算公式
	 */
	private Map<Long, String> srcExpMap = new HashMap<>(16);
	/**
	 * 内存中缓存取价类型
	 */
	private Map<String, DynamicObject> costPriceTypeMap = null;

	/**
	 * 取价类型的配置-扩展点
	 */
	private Map<String, String> costPriceExtPluginMap = new HashMap<>(16);

	/**
	 * 单据的基本过滤条件，取价类型作为key
	 */
	private Map<String, QFilter> costPriceTypeBaseFilterMap = new HashMap<>(16);

	/**
	 * 成本账簿当前会计期间
	 */
	private Map<Long, DynamicObject> costAccountCurrentPeriodMap = new HashMap<>(16);

	// Cache of earlier non-adjusting periods, newest first, keyed by the current period id and
	// filled by getCurrentPeriodBeforePeriod so repeated "previous N periods" lookups hit the
	// database once per period.
	private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);

	// Period id to period type, filled lazily by getPeriodType; a period that is not found is not
	// stored, so it is queried again on the next call.
	private Map<Long, Long> periodTypeMap = new HashMap<>(16);
	// 取价结果集合，相同维度的只需要取一次结果
	private Map<String, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
	// cal_balance需要额外拼接的核算维度字段
	private StringBuilder cal_balance_ex = new StringBuilder();
	// cal_costrecord_subentity需要额外拼接的核算维度字段
	private StringBuilder cal_costrecord_ex = new StringBuilder();
	// cal_costadjust_subentity需要额外拼接的核算维度字段
	private StringBuilder cal_costadjustbill_ex = new StringBuilder();

	// Maps a dimension name to the property path on cal_costrecord_subentity. Entry-level fields
	// carry the entry prefix, so the same dimension name from the priced entry can be used in
	// filters built by getQuerySrcCostRecordFilter and getOutCalInqueueDataSet.
	private Map<String, String> costRecordFieldMap = new HashMap<>(16);

	// 是否使用新的存货核算表（cal_bal）取价
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	/**
	 * 包含分录的计算范围
	 */
	private Set<Long> notEmptyCalRangeIds = new HashSet<>(16);

	/**
	 * 按取价方案缓存的成本子要素，只取对应的成本子要素数据
	 */
	private Map<Long, Set<Long>> currentSubElementsMap = new HashMap<>();

	// Read once when the helper is built; when true and a row's formula uses periodinqty, balance
	// source rows are merged with negated rows from the current period's outbound queue.
	private boolean inqueueWeighCostPrice = CalDbParamServiceHelper.getBoolean("inqueueweightedcostprice");

	// Holds the scheme ranking and the per-entry price level state that getPriceFromEntryId
	// initialises and updates across calls on this instance.
	private CostPriceRangeHelper costPriceRangeHelper;

	// Replaced at the start of every getPriceFromEntryId call with the log value map for the entry
	// being priced; every log builder in this class reads it.
	private Map<Long, Map<String, Object>> entryId_calCostLogvalueMap = new HashMap<Long, Map<String, Object>>(16);

	// Log objects collected during pricing and handed to CostPriceLogHelper.saveCalCostLogDys on
	// each return path of getPriceFromEntryId.
	private Set<DynamicObject> calCostLogDys = new HashSet<>(16);
	// Set from the scheme currently being tried and read by the failure logs and by getSrcDataSet
	// to pick sub-elements. Both keep their last values between calls, so a failure logged before
	// the first scheme of a call carries the previous scheme's id and dimension.
	private Long schemeId = 0L;
	private String priceDimension = "";

	// 当前取值没有获取取到的错误信息
	private String errorMsgInfo;

	// Prepares per-instance state once: dimension field paths and extra select fragments for
	// dimensions outside the fixed list, price types with their plugin class names, the audited
	// and enabled calculation ranges that have entries, the sub-element sets per scheme, and the
	// range helper. Build one instance per pricing run, because every cache below lives on it.
	public CostPrice4CalxHelper() {
		// 初始化 核算维度
		costRecordFieldMap.put("calorg", "calorg");
		costRecordFieldMap.put("costaccount", "costaccount");
		// Header-level fields such as calorg and costaccount map to themselves, while entry-level
		// fields use the entry path, so filters against cost records reference the right column.
		costRecordFieldMap.put("material", "entry.material");
		costRecordFieldMap.put("owner", "entry.owner");
		costRecordFieldMap.put("storageorgunit", "storageorgunit");
		costRecordFieldMap.put("warehouse", "entry.warehouse");
		costRecordFieldMap.put("location", "entry.location");
		costRecordFieldMap.put("lot", "entry.lot");
		costRecordFieldMap.put("project", "entry.project");
		costRecordFieldMap.put("assist", "entry.assist");
		costRecordFieldMap.put("calrange", "entry.calrange");

		// 成本计算方案 分摊基础
		String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
		// 成本计算方案 核算维度
		String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
		// 方案中包含的所有核算维度
		String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
		// 核算单据数据模型
		MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
		// Adjustment bill metadata decides whether an extra dimension is read from an entry or
		// from the header when the destination is an adjustment sub-entity.
		MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
		// These ten dimensions already appear in the fixed select strings of selectFields; only
		// dimensions outside this list are appended to the extra fragments.
		List<String> calDimList = Arrays
				.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist"
						.split(","));
		// 筛选出SQL中没有的维度，拼接到后面
		for (String dim : calRealDims) {
			// Worked case: for a dimension d outside the list, cal_balance_ex gains ",d". If d is
			// a property of entry E on the cost record, cal_costrecord_ex gains ",E.d as d" and
			// the field map stores "E.d". Otherwise cal_costrecord_ex gains ",d" and the map
			// stores "d".
			if (!calDimList.contains(dim)) {
				// cal_balance
				cal_balance_ex.append(',').append(dim);
				// cal_costrecord_subentity
				IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
				// The " as dim" alias keeps the selected column named after the dimension, so
				// later code can read destDynamicObject.get(dim) whichever entry holds the field.
				if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
					// 在分录上
					String entryName = costRecordEntity.getParent().getName();
					cal_costrecord_ex.append(',').append(entryName).append('.').append(dim).append(" as ").append(dim);
					costRecordFieldMap.put(dim, entryName + "." + dim);
				} else {
					cal_costrecord_ex.append(',').append(dim);
					costRecordFieldMap.put(dim, dim);
				}
				// cal_costadjust_subentity
				IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
				if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
					// 在分录上
					String entryName = costAdjustEntity.getParent().getName();
					cal_costadjustbill_ex.append(',').append(entryName).append('.').append(dim).append(" as ")
							.append(dim);
				} else {
					cal_costadjustbill_ex.append(',').append(dim);
				}
			}
		}

		// Price types are keyed by entry.pricenum, the value that pricing scheme rows store in
		// their costprice field; a later row with the same number replaces an earlier one.
		costPriceTypeMap = new HashMap<>(16);
		QFilter costPriceFilter = new QFilter("id", "=", costPricePageId);

		// Selects the price type entries: source bill type, serialized bill filter, plugin class,
		// number of previous periods, and price type A, B or C. These are read later by
		// getSrcDataSet, getBillFilter and getCostPriceFromSrcDataSet.
		DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice",
				"entry.pricenum,"// 取价配置-成本类型
						+ "entry.entityobject.number,"// 取价配置-取价来源单据
						+ "entry.billfilter_tag,"// 取价配置-取价来源过滤条件
						+ "entry.priceplugin.plugin,"// 取价配置-取价插件
						+ "entry.beforeperiod, entry.type"// 取价配置-取本会计前N期
				, costPriceFilter.toArray());
		for (DynamicObject dynamicObject : costPrices) {
			costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
			// An empty plugin name sends a scheme row down the built-in data-source path in
			// getPriceFromEntryId; a non-empty one is loaded by class name through
			// getProcessByName.
			costPriceExtPluginMap.put(dynamicObject.getString("entry.pricenum"),
					dynamicObject.getString("entry.priceplugin.plugin"));
		}

		// 设置可用状态的成本计算范围
		QFilter filter = new QFilter("status", "=", "C");
		// Only ranges with status C and enable 1 are considered. A range that has entries makes
		// getPriceDimensionList use calrange instead of the divide-basis fields.
		filter.and("enable", "=", "1");
		Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
				filter.toArray());
		// 设置成本计算范围是否有数据
		for (DynamicObject info : calrangeMap.values()) {
			DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
			if (entry != null && entry.size() > 0) {
				notEmptyCalRangeIds.add(info.getLong("id"));
			}
		}
		// 获取当前方案使用的成本要素的数据
		currentSubElementsMap = CostPriceSubelementHelper.getSubelementMapByScheme();
		// 初始化取价定位
		costPriceRangeHelper = new CostPriceRangeHelper();
	}

	/**
	 * 根据分录id获取价格
	 * 
	 * @param calEntity cal_costrecord_subentity cal_costadjust_subentity
	 * @param id
	 * @param entryId
	 * @param priceObject
	 * @return CostPriceResultInfo
	 */
	public CostPriceResultInfo getPriceFromEntryId(String calEntity, Long id, Long entryId, String priceObject,
			boolean enableZeroPrice, boolean enableAvgNegPrice, boolean enableNegQtyPrice, boolean enableBalanceNeg) {
		// Start time of this call; every success log records the elapsed milliseconds from here.
		long millis = System.currentTimeMillis();
		String costPriceSchemeNum = "";
		String costPriceSchemeName = "";
		String costPriceTypeName = "";
		String errmsg = ""; // 取价没找到的错误消息
		CostPriceResultInfo resultInfo = null;
		// Stays "errMsg" until a scheme is examined. Failures from the skip path, or from an
		// exception raised before a key is built, are therefore cached under this literal key.
		String dimkey = "errMsg";
		// Header entity names are mapped to their sub-entity names because selectFields and
		// getDestFilter only recognise the sub-entity forms; any other name passes through, and
		// selectFields then returns an empty field list.
		if ("cal_costrecord".equals(calEntity)) {
			calEntity = "cal_costrecord_subentity";
		} else if ("cal_costadjustbill".equals(calEntity)) {
			calEntity = "cal_costadjust_subentity";
		}
		// 是否跳过取价 默认false 不跳过
		boolean skip = false;
		// 默认跳过原因，不显示
		String reason = "";
		// 根据不同的参数，跳过取价
		if ("E".equals(priceObject) && !enableZeroPrice) {
			// 零成本取价未启用时，跳过取价
			skip = true;
			// Price objects E, L, M and H each need their enable flag; any other price object is
			// never skipped. A skipped call still loads the entry below, so the reference-cost
			// fallback can still apply.
			reason = ResManager.loadKDString("零成本取价未启用", "CostPriceHelper_5", "fi-calx-algox");
		} else if ("L".equals(priceObject) && !enableAvgNegPrice) {
			// 加权负单价取价未启用时，跳过取价
			skip = true;
			reason = ResManager.loadKDString("加权负单价取价未启用", "CostPriceHelper_6", "fi-calx-algox");
		} else if ("M".equals(priceObject) && !enableNegQtyPrice) {
			// 结存负数量取价未启用时，跳过取价
			skip = true;
			reason = ResManager.loadKDString("结存负数量取价未启用", "CostPriceHelper_7", "fi-calx-algox");
		} else if ("H".equals(priceObject) && !enableBalanceNeg) {
			// 结存负单价取价未启用时，跳过取价
			skip = true;
			reason = ResManager.loadKDString("结存负单价取价未启用", "CostPriceHelper_8", "fi-calx-algox");
		}
		// Declared outside the try so the reference-cost fallback after it can still use them when
		// scheme pricing throws.
		Long srcCostAccountId = null;
		Long srcmaterialId = null;
		Date srcbookdate = null;
		// Data sets created inside this block belong to the algo context, which try-with-resources
		// closes when the block ends.
		try (AlgoContext ac = Algo.newContext()) {
			// 取价日志
			entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMap(calEntity, entryId, id, "calout");
			// Returns null when no entry matches the bill id and entry id; the source ids then
			// stay null and the reference-cost fallback is not attempted.
			DynamicObject destDynamicObject = QueryServiceHelper.queryOne(calEntity, selectFields(calEntity + "_dest"),
					getDestFilter(calEntity, id, entryId).toArray());// 获取出库单的相关信息
			if (destDynamicObject != null) {
				srcCostAccountId = destDynamicObject.getLong("costaccount");
				srcmaterialId = destDynamicObject.getLong("material");
				srcbookdate = destDynamicObject.getDate("bookdate");
			}
			// 如果不需要跳过才去进行取价，否则直接抛出错误消息
			if (!skip) {
				// 获取匹配的取价方案
				DynamicObject[] matchSchemeInfos = getMatchPriceScheme(priceObject);
				// 取价范围定位规则重置优先规则
				matchSchemeInfos = costPriceRangeHelper.reset_rank(matchSchemeInfos);
				// 取价范围定位规则
				costPriceRangeHelper.initDestEntryId_priceLevel(entryId);
				// 遍历取价配置，取价过程
				for (DynamicObject matchSchemeInfo : matchSchemeInfos) {
					costPriceSchemeNum = matchSchemeInfo.getString("number");
					costPriceSchemeName = matchSchemeInfo.getString("name");
					// These fields are overwritten for each scheme; getSrcDataSet reads schemeId
					// to restrict source rows to that scheme's cost sub-elements.
					schemeId = matchSchemeInfo.getLong("id");
					priceDimension = matchSchemeInfo.getString("pricedimension");
					// 当前分录的成本账簿
					Set<Long> costAccountIds = new HashSet<>();
					// With no destination row, each scheme logs a filter failure that quotes the
					// destination filter text.
					if (null == destDynamicObject) {
						CostPriceResultInfo resReslutInfo = getErrorCostPriceResultInfo(
								String.format(ResManager.loadKDString("取价单据不满足单据过滤条件：“%1$s”",
										"CostPrice4CalxHelper_0", "fi-calx-algox"),
										getDestFilter(calEntity, id, entryId).toString()));
						resReslutInfo.setPriceschemeId(schemeId);
						resReslutInfo.setPricedimension(priceDimension);
						resReslutInfo.setPriceobject(priceObject);
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(resReslutInfo, entryId,
								entryId_calCostLogvalueMap, null));
					}
					if (destDynamicObject != null) {
						costAccountIds.add(destDynamicObject.getLong("costaccount"));
					}
					// The account set is empty when the destination row is missing.
					costPriceRangeHelper.prepareCostAccountType(costAccountIds);
					// 获取成本账簿，物料等核算主体，核算维度信息
					List<String> dimensionList = getPriceDimensionList(matchSchemeInfo, destDynamicObject);
					// 获取取价维度key
					dimkey = getCostPriceDimKey(matchSchemeInfo, dimensionList, destDynamicObject);
					// 从缓存中取
					resultInfo = costPriceResultInfoMap.get(dimkey);
					// 取值已经取到结果之后，直接返回
					if (resultInfo != null) {
						log.info("分录id" + entryId + "取价结果为" + resultInfo);
						costPriceRangeHelper.setDestEntryId_priceLevel(entryId, resultInfo, matchSchemeInfo);

						resultInfo.setPriceschemeId(schemeId);
						resultInfo.setPricedimension(priceDimension);
						resultInfo.setPriceobject(priceObject);
						// Logs are only built when the log helper produced values for this entry.
						Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(entryId);
						if (valueMap != null && !valueMap.isEmpty()) {
							calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(resultInfo, valueMap,
									System.currentTimeMillis() - millis));
						}
						CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "calout");
						return resultInfo;
					}
					// Rows are tried in collection order; the first row that gives a non-null
					// result ends the search.
					DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");
					// 取价配置行按取价顺序循环
					for (DynamicObject dynamicObject : entryentitys) {
						costPriceTypeName = dynamicObject.getString("pricedisplay");
						// 过滤掉不适用的计算范围
						DynamicObject rangeDestObject = costPriceRangeHelper.rangeFilter(destDynamicObject, matchSchemeInfo);
						// The filtered row is used for this configuration row only.
						if (rangeDestObject == null) {
							continue;
						}
						// The row's costprice number selects the plugin; a number with no
						// configured plugin gives null, which takes the built-in path.
						String costprice = dynamicObject.getString("costprice");
						// 从取价类型获取取价扩展点
						String plugin = costPriceExtPluginMap.get(costprice);
						if (StringUtils.isEmpty(plugin)) { // 没有扩展点信息时的处理
							// 从取价配置行获取取价结果
							resultInfo = getCostPriceFormMatchSchemeEntry(dynamicObject, rangeDestObject,
									dimensionList, priceObject, entryId);
							// 如果值不为空，跳过后续取价配置的取值
							if (resultInfo != null) {
								// A non-null result here was built by getCostPriceFromSrcDataSet
								// with success and detail set, so processPriceResult leaves it
								// unchanged and the row loop stops.
								resultInfo.setSrcSchemeNum(costPriceSchemeNum);
								resultInfo.setSrcSchemeName(costPriceSchemeName);
								processPriceResult(resultInfo);
								// Caching under dimkey lets later entries with the same dimension
								// values return at the cache check without querying.
								costPriceResultInfoMap.put(dimkey, resultInfo);
								log.info("分录id" + entryId + "取价结果为" + resultInfo);
								costPriceRangeHelper.setDestEntryId_priceLevel(entryId, resultInfo, matchSchemeInfo);

								resultInfo.setPriceschemeId(schemeId);
								resultInfo.setPricedimension(priceDimension);
								Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(entryId);
								if (valueMap != null && !valueMap.isEmpty()) {
									calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(resultInfo,
											valueMap, System.currentTimeMillis() - millis));
								}
								CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "calout");
								return resultInfo;
							}
						} else {// 有取价扩展点要执行取价扩展点逻辑计算
							// The plugin class is instantiated anew for each row that uses it;
							// reflection errors surface as KDBizException and end in the catch
							// block.
							IBizPlugin costPriceEntipy = getProcessByName(plugin);
							Map<String, Object> tMap = new HashMap<>(4);
							// 取价扩展点在执行只处理一条单据对应的分录
							Set<Long> entryids = new HashSet<>(16);
							entryids.add(entryId);
							tMap.put("entryIds", entryids);
							tMap.put("costRecordIds", new Long[] {id});
							// 执行取价扩展点，返回分录ID与价格的对应关系
							Map<Long, BigDecimal> entryid2PriceMap = (Map<Long, BigDecimal>) costPriceEntipy
									.doPlugin(tMap, null);
							log.info("取价插件分录id为" + entryId + "取值结果为" + entryid2PriceMap);
							Map.Entry<Long, BigDecimal> entryid2Price;
							// Only the first map entry is used, because the body returns on its
							// first pass. An empty map falls through to the failure log below, and
							// the next row is tried.
							for (Iterator<Map.Entry<Long, BigDecimal>> iters = entryid2PriceMap.entrySet()
									.iterator(); iters.hasNext();) {
								entryid2Price = iters.next();
								// 为了统一流程，将取价扩展点返回的价格和分录ID转化为CostPriceResultInfo
								Long eid = entryid2Price.getKey();
								BigDecimal price = entryid2Price.getValue();
								CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
								costPriceResultInfo.setSrcSchemeNum(costPriceSchemeNum);
								costPriceResultInfo.setPriceobject(priceObject);
								costPriceResultInfo.setSrcSchemeName(costPriceSchemeName);
								costPriceResultInfo.setEntryId(eid);
								costPriceResultInfo.setSuccess(true);
								costPriceResultInfo.setDetail(true);
								// The plugin price is stored under the default material
								// sub-element, so the result carries detail and a total like
								// built-in results. It is not put into the result cache, so each
								// entry runs the plugin again.
								costPriceResultInfo.putCostSubElementUnitcostMap(
										LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT, price);// 默认的成本子要素
								costPriceResultInfo.refreshTotalUnitCost();
								log.info("分录id" + entryId + "取价插件取值结果为" + costPriceResultInfo);
								costPriceRangeHelper.setDestEntryId_priceLevel(entryId, costPriceResultInfo, matchSchemeInfo);

								costPriceResultInfo.setPriceschemeId(schemeId);
								costPriceResultInfo.setPricedimension(priceDimension);
								Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(entryId);
								if (valueMap != null && !valueMap.isEmpty()) {
									calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(
											costPriceResultInfo, valueMap, System.currentTimeMillis() - millis));
								}
								CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "calout");
								return costPriceResultInfo;
							}

							// The plugin returned nothing; the failure is logged and the loop
							// moves on to the next configuration row.
							CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(String.format(
									ResManager.loadKDString("取价插件：“%1$s” 未返回价格", "CostPrice4CalxHelper_2", "fi-calx-algox"),
									plugin));
							reslutInfo.setPriceschemeId(schemeId);
							reslutInfo.setPricedimension(priceDimension);
							reslutInfo.setPriceobject(priceObject);
							calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
									entryId_calCostLogvalueMap, null));
						}
					}
					// 当前取价配置下未取到价格
					errmsg = ResManager.loadKDString("在相应的取价配置下未找到成本价信息。", "CostPriceHelper_4", "fi-calx-algox");
				}
			} else {
				// 跳过取价时输出的取值结果为
				errmsg = reason;
			}
		} catch (Exception e) {
			// 取价异常时记录失败日志
			errmsg = e.getMessage();
			// Any exception above, such as a missing scheme, a plugin or reflection failure, or a
			// data-source error, becomes a failure log tagged with the last price type name
			// reached.
			CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(errmsg);
			reslutInfo.setPriceschemeId(schemeId);
			reslutInfo.setPricedimension(priceDimension);
			reslutInfo.setPriceobject(priceObject);
			calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
					entryId_calCostLogvalueMap, costPriceTypeName));
			log.error("CostPrice4CalxHelper->getPriceFromEntryId error", e);
		}
		// Runs after a skip, after schemes found nothing and after an exception, but only when the
		// destination entry was loaded.
		try {
			// 如果没有取到价格，尝试参考成本取价
			if (srcCostAccountId != null && srcmaterialId != null) {
				ReferenceCostHelper referenceCostHelper = new ReferenceCostHelper();
				CostPriceResultInfo referenceCostResult = referenceCostHelper.getReferenceCost(srcCostAccountId,
						srcmaterialId, srcbookdate, true, priceObject);
				// A successful reference cost is cached under the current key, so repeats return
				// it at the cache check.
				if (referenceCostResult.isSuccess()) {
					referenceCostResult.setPriceobject(priceObject);
					referenceCostResult.setEntryId(entryId);
					costPriceResultInfoMap.put(dimkey, referenceCostResult);
					log.info("分录id" + entryId + "参考成本兜底取价成功：" + referenceCostResult);

					referenceCostResult.setPriceschemeId(schemeId);
					referenceCostResult.setPricedimension(priceDimension);
					Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(entryId);
					if (valueMap != null && !valueMap.isEmpty()) {
						calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(referenceCostResult, valueMap,
								System.currentTimeMillis() - millis));
					}
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "calout");
					return referenceCostResult;
				} else {
					// The failure is logged under the reference-cost type name, then control falls
					// through to the final error result.
					CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(ResManager.loadKDString(
							"出库核算取价失败，不满足获取“参考成本”的过滤条件，请检查记账日期，成本账簿，物料是否满足条件",
							"CostPrice4CalxHelper_4", "fi-calx-algox"));
					reslutInfo.setPriceschemeId(schemeId);
					reslutInfo.setPricedimension(priceDimension);
					reslutInfo.setPriceobject(priceObject);
					calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
							entryId_calCostLogvalueMap,
							ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-calx-algox")));
				}
			}
		} catch (Exception ex) {
			// The fallback's exception text is added to the scheme error on a new line, so the
			// final message shows both.
			log.error("CostPrice4CalxHelper-参考成本兜底取价异常 entryId=" + entryId, ex);
			errmsg += "\n" + ex.getMessage();

			CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(ex.getMessage());
			reslutInfo.setPriceschemeId(schemeId);
			reslutInfo.setPricedimension(priceDimension);
			reslutInfo.setPriceobject(priceObject);
			calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
					entryId_calCostLogvalueMap,
					ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-calx-algox")));
		}
		// Builds the final failure from the last scheme tried. processPriceResult prefixes the
		// scheme number only when one was set, so a skipped call keeps the bare reason while a
		// scheme failure reads as scheme SCH1 plus the reason.
		resultInfo = getErrCostReslutInfo(errmsg, costPriceSchemeNum, costPriceSchemeName);
		processPriceResult(resultInfo);
		// The failure is cached too, so entries with the same key return it at the cache check
		// without re-querying.
		costPriceResultInfoMap.put(dimkey, resultInfo);
		log.info("分录id" + entryId + "取价失败" + resultInfo);
		CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "calout");
		return resultInfo;
	}

	/**
	 * 根据类名获取计算插件
	 * 
	 * @param className
	 * @return IBizPlugin
	 *
	 */
	public static IBizPlugin getProcessByName(String className) {
		// Loads the class by name and calls its no-argument constructor. The three checked
		// reflection exceptions are rethrown as KDBizException carrying the original message.
		IBizPlugin inst;
		try {
			Class<IBizPlugin> demo = (Class<IBizPlugin>) Class.forName(className);
			inst = demo.newInstance();
		} catch (ClassNotFoundException e) {
			throw new KDBizException(e.getMessage());
		} catch (InstantiationException e) {
			throw new KDBizException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new KDBizException(e.getMessage());
		}
		return inst;
	}

	/**
	 * 获取找不到单价的结果信息
	 * 
	 * @param errmsg
	 * @return
	 */
	private CostPriceResultInfo getErrCostReslutInfo(String errmsg, String costPriceSchemeNum,
			String costPriceSchemeName) {
		// Produces the failed result returned at the end of getPriceFromEntryId, carrying the last
		// scheme's number and name so processPriceResult can prefix the message.
		CostPriceResultInfo resultInfo = new CostPriceResultInfo();
		resultInfo.setSuccess(false);
		StringBuilder msg = new StringBuilder();

		msg.append(String.format(ResManager.loadKDString("未取到价格，原因为：%1$s", "CostPriceHelper_1", "fi-calx-algox"), errmsg));
		resultInfo.setSrcSchemeNum(costPriceSchemeNum);
		resultInfo.setSrcSchemeName(costPriceSchemeName);
		resultInfo.setErrMsg(msg.toString());
		return resultInfo;
	}

	/**
	 * 处理取价结果
	 * 
	 * @param priceResult
	 */
	private void processPriceResult(CostPriceResultInfo priceResult) {
		// Results that failed without a scheme number pass through unchanged. Failures with a
		// number get the scheme prefix. Successes without sub-element detail are turned into
		// failures, because only per-sub-element costs can be used for outbound costing.
		if (priceResult.isSuccess() || !StringUtils.isEmpty(priceResult.getSrcSchemeNum())) {
			// 存在错误异常时进行补充提示
			if (!priceResult.isSuccess()) {
				StringBuilder errorMsg = new StringBuilder();
				String msg = String.format(ResManager.loadKDString("成本取价配置【%1$s】取价异常：", "AbstractAccountType_11", "fi-calx-algox"),
						priceResult.getSrcSchemeNum());
				errorMsg.append(msg);
				errorMsg.append(priceResult.getErrMsg());
				priceResult.setErrMsg(errorMsg.toString());
			} else {
				// 结果不是按成本要素查询的则无法用于出库核算
				if (!priceResult.isDetail()) {
					StringBuilder errorMsg = new StringBuilder();
					String msg = String.format(ResManager.loadKDString(
							"成本取价配置“%1$s”中“%2$s”的单价类别不是取子要素成本无法用于出库核算", "AbstractAccountType_81",
									"fi-calx-algox"),
							priceResult.getSrcSchemeNum(), priceResult.getSrcPriceName());
					errorMsg.append(msg);
					priceResult.setSuccess(false);
					priceResult.setErrMsg(errorMsg.toString());
					return;
				}
			}
		}
	}

	/**
	 * 从取价配置行获取取价结果
	 */
	private CostPriceResultInfo getCostPriceFormMatchSchemeEntry(DynamicObject schemeEntry,
			DynamicObject destDynamicObject, List<String> dimensionList, String priceObject, Long entryId) {
		// Pipeline for one scheme row: price type, formula, variables, source rows, then
		// evaluation. A null source yields null so the caller tries the next row. Any exception is
		// replaced by a generic configuration error, and the source data set is closed in finally
		// after its rows have been read.
		DataSet srcDataSet = null;
		try {
			// 获取成本取价类型
			String priceType = getCostPriceType(schemeEntry);
			// 计算表达式，把表达式中的变量提到集合中
			String srcExp = getSrcExp(schemeEntry);
			// 提取包含的取价变量
			String srcVars = getSrcVars(schemeEntry, srcExp);
			// 获取数据源数据集合
			srcDataSet = getSrcDataSet(schemeEntry, destDynamicObject, dimensionList, srcVars, priceObject, entryId);
			if (srcDataSet == null) {
				return null;
			}
			// 从数据源数据集合计算出单价
			CostPriceResultInfo resultInfo = getCostPriceFromSrcDataSet(srcDataSet, srcVars, srcExp, priceType,
					priceObject);
			if (resultInfo != null && resultInfo.isSuccess()) {
				resultInfo.setSrcPriceName(schemeEntry.getString("pricedisplay"));
			}
			return resultInfo;
		} catch (Exception e) {
			log.error("CostPrice4CalxHelper->getCostPriceFormMatchSchemeEntry error", e);
			throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_0", "fi-calx-algox"));
		} finally {
			if (srcDataSet != null) {
				srcDataSet.close();
			}
		}

	}

	/**
	 * 从数据源数据集合计算出单价
	 * 
	 * @param srcDataSet
	 * @param srcVars
	 * @param srcExp
	 * @param priceType
	 * @return CostPriceResultInfo
	 */
	private CostPriceResultInfo getCostPriceFromSrcDataSet(DataSet srcDataSet, String srcVars, String srcExp,
			String priceType, String priceObject) {
		// Shapes the source rows by price type, evaluates the formula per row as a column named
		// price, and gathers the non-zero prices per cost sub-element into one result. It returns
		// null for an unknown type or when every price is zero, which makes the caller try the
		// next configuration row.
		DataSet ds = null;
		if ("A".equals(priceType)) {// 取最新一条来源单据
			// Type A takes the newest row by bookdate, then auditdate, and joins back on entryid
			// to recover all sub-element rows of that entry. Example: if entry 7 has three
			// sub-element rows, top(1) keeps one of them and the join returns all three.
			ds = srcDataSet.orderBy(new String[] {"bookdate desc", "auditdate desc"}).top(1).join(srcDataSet, JoinType.LEFT)
					.on("entryid", "entryid")
					.select(new String[] {"entryid", "billno", "bookdate"}, ("costsubelement," + srcVars).split(","))
					.finish();
		} else if ("B".equals(priceType)) {// 按成本子要素汇总
			// Groups by subelement and sums each variable across bills.
			GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(new String[] {"costsubelement"});
			for (String varName : srcVars.split(",")) {
				// Type B sums every formula variable per sub-element across all source bills.
				// billno and bookdate are reduced to their maxima only so those columns still
				// exist for the select below.
				groupbyDataSet = groupbyDataSet.sum(varName);
			}
			groupbyDataSet = groupbyDataSet.max("billno").max("bookdate");
			ds = groupbyDataSet.finish();
		} else if ("C".equals(priceType)) {// 直接使用来源数据
			ds = srcDataSet;
		}
		if (ds == null) {
			return null;
		}
		// 从数据集合计算单价，主要处理 除数为0的场景。
		boolean hasDivided = srcExp.contains("/");
		// Guards the division: the text between the first and second "/" is the divisor. For
		// "actualcost/baseqty" the expression becomes "case when baseqty == 0 then 0 else
		// actualcost/baseqty end".
		if (hasDivided) {
			// 只取第一个除号后的字段作为除数
			String qtyField = srcExp.split("/")[1].trim();
			srcExp = "case when " + qtyField + " == 0 then 0 else " + srcExp + " end";
		}
		// 从数据中获取取价结果
		ds = ds.select("billno,bookdate," + srcExp + " as price,costsubelement").filter("price <> 0");
		CostPriceResultInfo resultInfo = null;
		for (Row row : ds) {
			// Bill number and date come from the first surviving row. Type B leaves the date unset
			// because its bookdate column is a maximum over many bills.
			if (resultInfo == null) {
				resultInfo = new CostPriceResultInfo();
				resultInfo.setPriceobject(priceObject);
				resultInfo.setSuccess(true);
				resultInfo.setDetail(true);// 详细的成本要素成本
				resultInfo.setSrcBillno(row.getString("billno"));
				Date bookdate = null;
				if ("A".equals(priceType)
						|| "C".equals(priceType)) {
					bookdate = row.getDate("bookdate");
				}
				resultInfo.setSrcBookdate(bookdate);
			}
			Long costSubElementId = row.getLong("costsubelement");
			BigDecimal costPrice = row.getBigDecimal("price");
			if (costPrice != null && costPrice.compareTo(BigDecimal.ZERO) != 0) {
				resultInfo.putCostSubElementUnitcostMap(costSubElementId, costPrice);
			}
		}
		if (resultInfo != null) {
			resultInfo.refreshTotalUnitCost();
		}
		return resultInfo;
	}

	/**
	 * 获取成本取价类型
	 * 
	 * @param schemeEntry
	 * @return 取价类型
	 */
	private String getCostPriceType(DynamicObject schemeEntry) {
		// The row's costprice number looks up its price type in the map built in the constructor;
		// entry.type holds A, B or C.
		DynamicObject costPriceType = getCostPriceTypeMap().get(schemeEntry.get("costprice"));
		return costPriceType.getString("entry.type");
	}

	/**
	 * 获取取价来源数据（根据取价来源获取对应加工后数据集合）
	 * 
	 * @param schemeEntry
	 * @param destDynamicObject
	 * @param dimensionList
	 * @param srcVars
	 * @param priceObject
	 * @param entryId
	 * @return DataSet
	 */
	private DataSet getSrcDataSet(DynamicObject schemeEntry, DynamicObject destDynamicObject, List<String> dimensionList,
			String srcVars, String priceObject, Long entryId) {

		// 取价成本价类型编码
		String costPriceNum = schemeEntry.getString("costprice");
		// The source entity comes from the price type. cal_costrecord is mapped to its sub-entity,
		// and cal_balance or cal_bal select the balance branches; any other type ends in a null
		// return.
		String entityType = getEntityTypeNum(schemeEntry);
		// 根据取价方案获取对应的成本子要素，只处理其对应的成本要素数据
		Set<Long> costSubElementIdSet = currentSubElementsMap.get(schemeId);
		if ("cal_costrecord_subentity".equals(entityType)) {// 成本记录单-子要素
			// Cost record branch: source bills matching the price type's filter and the entry's
			// dimension values, within a date window derived from the price type's previous-period
			// count.
			QFilter srcFilter = getQuerySrcCostRecordFilter(costPriceNum, destDynamicObject, dimensionList, priceObject);
			if (costSubElementIdSet != null && costSubElementIdSet.size() > 0) {
				srcFilter.and("entry.subentrycostelement.costsubelement", "in", costSubElementIdSet);
			}
			DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
			// 获取上N期关系
			int beforePeriod = costPriceType.getInt("entry.beforeperiod");
			// 获取价格类型
			String priceType = costPriceType.getString("entry.type");

			Long costAccountId = destDynamicObject.getLong("costaccount");
			Date bookdate = destDynamicObject.getDate("bookdate");// 出库核算单据上的记账日期
			// The business bill id lets price type A exclude rows from the same business bill as
			// the entry being priced.
			Long bizbillid = destDynamicObject.getLong("bizbillid");
			// 根据本期，上一期等时间范围，构建获取数据的单据id查询条件
			List<QFilter> filters = getCostRecordBeforePeriodFilters(beforePeriod, priceType, costAccountId, srcFilter,
					bookdate, bizbillid);
			List<OrmInput> ormInputs = new ArrayList<OrmInput>(16);
			String selectFields = "entry.id as entryid,billno,bookdate,auditdate,bizbillid,entry.subentrycostelement.costsubelement as costsubelement,"
					+ "entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,"
					+ "entry.subentrycostelement.sub_unitactualcost as unitactualcost";
			RowMeta rowMeta = ORM.create().createRowMeta(entityType, selectFields);
			// 按日期切分后的每个过滤条件分别查询
			for (QFilter filter : filters) {
				// One ORM input per date slice; all slices are read into a single data set with
				// the shared row meta.
				OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", entityType, selectFields,
						filter.toArray(), rowMeta);
				ormInputs.add(input);
			}
			if (!ormInputs.isEmpty()) {
				DataSet srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
				if ("A".equals(priceType)) {
					// Rows with a null or zero actual cost are discarded. Type A additionally
					// drops rows from the entry's own business bill, so the newest price cannot be
					// the entry itself.
					srcDataSet = srcDataSet.where("actualcost <> null and actualcost <> 0 and bizbillid <> " + bizbillid);
				} else {
					srcDataSet = srcDataSet.where("actualcost <> null and actualcost <> 0");
				}
				// copy() tests emptiness without consuming the set that is returned. An empty set
				// is still returned after logging; evaluation then gives null and the next row is
				// tried. The message uses the date-range text set by
				// getCostRecordBeforePeriodFilters.
				if (srcDataSet.copy().isEmpty()) {
					CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(
							String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4CalxHelper_3",
									"fi-calx-algox"), errorMsgInfo));
					reslutInfo.setPriceschemeId(schemeId);
					reslutInfo.setPricedimension(priceDimension);
					reslutInfo.setPriceobject(priceObject);
					calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
							entryId_calCostLogvalueMap, schemeEntry.getString("pricedisplay")));
				}
				return srcDataSet;
			}
		} else if ("cal_balance".equals(entityType) || "cal_bal".equals(entityType)) {
			// New balance table: two service queries, one for rows from earlier periods still open
			// at the current period (opening values) and one for current-period rows (inflow
			// values). Both are projected to the same columns with zero placeholders so they can
			// be unioned.
			if (isNewBalance) { // 使用新的存货明细表（cal_bal）
				Long costAccountId = destDynamicObject.getLong("costaccount");
				// 获取当前的会计期间
				DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);
				int period = -1;
				if (currentPeriod != null) {
					// The period code is periodyear times 100 plus periodnumber, so period 3 of
					// year Y becomes Y03. It is -1 when the account has no current period.
					period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
				}
				DataSet srcDataSet;
				String selectFileds;
				// 首先获取期初的数据
				QFilter srcBeginFilter = getQuerySrcBalanceFilter(costPriceNum, destDynamicObject, dimensionList, period,
						isNewBalance, true);
				String srcBeginDataSetCacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CalBalUncompressService", "getBalancDataSetDetail",
						new Object[] {false, false, null, Collections.singletonList(srcBeginFilter)});
				// 期初取actualcost_bal、baseqty_bal
				selectFileds = "id as entryid,'' as billno,0 as bookdate, 0 as auditdate, costsubelement, actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinactualcost,0 as periodinqty";
				srcDataSet = Algo.getCacheDataSet(srcBeginDataSetCacheId).toDataSet(Algo.create(this.getClass().getName()), true);

				srcDataSet = srcDataSet.select(selectFileds);
				if (costSubElementIdSet != null && costSubElementIdSet.size() > 0) {
					srcDataSet = srcDataSet.where(new QFilter("costsubelement", "in", costSubElementIdSet).toString());
				}
				// 获取本期的数据
				QFilter srcPeriodFilter = getQuerySrcBalanceFilter(costPriceNum, destDynamicObject, dimensionList,
						period, isNewBalance, false);
				selectFileds = "id as entryid,'' as billno,0 as bookdate, 0 as auditdate, costsubelement, 0 as periodbeginactualcost,0 as periodbeginqty,actualcost_in as periodinactualcost,baseqty_in as periodinqty";
				String srcPeriodDataSetCacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CalBalUncompressService", "getBalancDataSetDetail",
						new Object[] {false, false, null, Collections.singletonList(srcPeriodFilter)});
				DataSet srcPeriodDataSet = Algo.getCacheDataSet(srcPeriodDataSetCacheId).toDataSet(Algo.create(this.getClass().getName()), true);
				srcPeriodDataSet = srcPeriodDataSet.select(selectFileds);
				if (costSubElementIdSet != null && costSubElementIdSet.size() > 0) {
					srcPeriodDataSet = srcPeriodDataSet
							.where(new QFilter("costsubelement", "in", costSubElementIdSet).toString());
				}
				// 联合两个数据，进行处理
				srcDataSet = srcDataSet.union(srcPeriodDataSet);
				if (srcDataSet.copy().isEmpty()) {
					errorMsgInfo = ResManager.loadKDString(
							"在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
							"CostPrice4CalxHelper_6", "fi-calx-algox");
					CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(String.format(
							ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4CalxHelper_3",
									"fi-calx-algox"),
							errorMsgInfo));
					reslutInfo.setPriceschemeId(schemeId);
					reslutInfo.setPricedimension(priceDimension);
					reslutInfo.setPriceobject(priceObject);
					calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
							entryId_calCostLogvalueMap, schemeEntry.getString("pricedisplay")));
				}
				// 参数启用且取价变量包含本期入库数量时，合并当期出库核算队列中的数据
				if (inqueueWeighCostPrice&&srcVars.contains("periodinqty")) {
					DataSet outCalInqueueDataSet = getOutCalInqueueDataSet(destDynamicObject, costSubElementIdSet,
							dimensionList, entryId, schemeEntry.getString("pricedisplay"), priceObject);
					srcDataSet = srcDataSet.union(outCalInqueueDataSet);
				}
				return srcDataSet;
			} else {// 未使用新的存货明细表（cal_bal）
				// Old balance table: balance headers are read first, then their detail rows. A
				// current-period row contributes its opening and inflow values; a row from an
				// earlier period contributes its closing values as opening and zero inflow.
				Long costAccountId = destDynamicObject.getLong("costaccount");
				// 获取当前的会计期间
				DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);
				int period = -1;
				if (currentPeriod != null) {
					period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
				}
				QFilter srcFilter = getQuerySrcBalanceFilter(costPriceNum, destDynamicObject, dimensionList, period,
						isNewBalance, false);

				DataSet srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balance", entityType,
						"id as  entryid,period", srcFilter.toArray(), null);

				// Ids are collected from a copy so srcDataSet stays unread for the join below.
				DataSet tempDataSet = srcDataSet.copy();
				Set<Long> balidSet = new HashSet<>(16);
				for (Row row : tempDataSet) {
					balidSet.add(row.getLong("entryid"));
				}
				// 没有余额数据时记录取价失败日志
				if (balidSet.isEmpty()) {
					errorMsgInfo = ResManager.loadKDString(
							"在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
							"CostPrice4CalxHelper_6", "fi-calx-algox");
					CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(String.format(
							ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4CalxHelper_3",
									"fi-calx-algox"),
							errorMsgInfo));
					reslutInfo.setPriceschemeId(schemeId);
					reslutInfo.setPricedimension(priceDimension);
					reslutInfo.setPriceobject(priceObject);
					calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
							entryId_calCostLogvalueMap, schemeEntry.getString("pricedisplay")));
					// Without any balance header this row gives no data; null makes the caller
					// move on to the next configuration row.
					return null;
				} else { // 查询余额明细数据
					QFilter detailFilter = new QFilter("balid", "in", balidSet);
					if (costSubElementIdSet != null && costSubElementIdSet.size() > 0) {
						detailFilter.and("costsubelement", "in", costSubElementIdSet);
					}
					DataSet detailDataSet = QueryServiceHelper.queryDataSet(
							this.getClass().getName() + "-balancebegindetail", "cal_balance_detail",
							"balid,costsubelement,periodbeginactualcost,periodbeginqty,periodinactualcost,"
									+ "periodinqty,periodendactualcost,periodendqty",
							detailFilter.toArray(), null);
					// 当前期间取期初和本期入库数据，以前期间取期末数据作为期初
					srcDataSet = srcDataSet
							.join(detailDataSet, JoinType.LEFT).on("entryid", "balid").select(
									new String[] {"entryid", "period"},
									new String[] {"costsubelement", "periodbeginactualcost", "periodbeginqty",
											"periodinactualcost", "periodinqty", "periodendactualcost", "periodendqty"})
							.finish().select(
									"entryid,'' as billno,0 as bookdate, 0 as auditdate, costsubelement,case when period =="
											+ period + " then periodbeginactualcost else periodendactualcost end as periodbeginactualcost, "
											+ "case when period ==" + period
											+ " then periodbeginqty else periodendqty end as periodbeginqty, case when period ==" + period
											+ " then periodinactualcost else 0 end as periodinactualcost, case when period ==" + period
											+ " then periodinqty else 0 end as periodinqty")
							.where(
									"periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
					if (srcDataSet.copy().isEmpty()) {
						errorMsgInfo = ResManager.loadKDString(
								"在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
								"CostPrice4CalxHelper_6", "fi-calx-algox");
						CostPriceResultInfo reslutInfo = getErrorCostPriceResultInfo(String.format(
								ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4CalxHelper_3",
										"fi-calx-algox"),
								errorMsgInfo));
						reslutInfo.setPriceschemeId(schemeId);
						reslutInfo.setPricedimension(priceDimension);
						reslutInfo.setPriceobject(priceObject);
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
								entryId_calCostLogvalueMap, schemeEntry.getString("pricedisplay")));
					}
					// 参数启用且取价变量包含本期入库数量时，合并当期出库核算队列中的数据
					if (inqueueWeighCostPrice&&srcVars.contains("periodinqty")) {
						DataSet outCalInqueueDataSet = getOutCalInqueueDataSet(destDynamicObject, costSubElementIdSet,
								dimensionList, entryId, schemeEntry.getString("pricedisplay"), priceObject);
						srcDataSet = srcDataSet.union(outCalInqueueDataSet);
					}
					return srcDataSet;
				}
			}
		}
		// Source entity types other than cost records and balance tables give no data.
		return null;
	}

	/**
	 * 查询当期出库核算队列中的数据，成本和数量取负数后用于合并到取价来源数据
	 * 
	 * @return
	 */
	private DataSet getOutCalInqueueDataSet(DynamicObject destDynamicObject, Set<Long> currentSubElements,
			List<String> dimensionList, Long entryId, String pricedisplay, String priceobject) {
		// Reads outbound cost records queued in the current period for the same account, material,
		// sub-elements and dimension values, excluding split-created bills. Cost and quantity are
		// negated into the inflow columns so a union with balance rows subtracts them. Example:
		// under type B, balance inflow 100 plus queued outbound 30 sums to periodinqty 70.
		Long costAccountId = destDynamicObject.getLong("costaccount");
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		DynamicObject curperiod = PeriodHelper.getCurrentPeriod(costAccountId);
		filter.and("bookdate", ">=", curperiod.getDate("begindate"));
		filter.and("bookdate", "<=", curperiod.getDate("enddate"));
		// 成本计算单据类别为出库
		filter.and("calbilltype", "=", "OUT");
		// 队列类型为0
		filter.and("entry.queuetype", "=", "0");
		Long materialid = destDynamicObject.getLong("material");
		// 处理相同的物料
		filter.and("entry.material", "=", materialid);
		// 处理相同的成本要素
		if (currentSubElements != null && !currentSubElements.isEmpty()) {
			filter.and("entry.subentrycostelement.costsubelement", "in", currentSubElements);
		}
		// 不是拆解生成的
		filter.and("issplitcreate", "=", false);
		// 相同的核算维度
		for (String dim : dimensionList) {
			Object value = destDynamicObject.get(dim);
			if (value != null && (value instanceof Long && ((Long)value).longValue() != 0l)
					|| (value instanceof String && StringUtils.isNotEmpty((String)value))) {
				// Dimension names are translated through costRecordFieldMap because entry-level
				// fields on cost records need their entry path.
				filter.and(costRecordFieldMap.get(dim), "=", value);
			}
		}
		// 满足条件的，定位单据为出库核算的单据，然后进行取数
		String outCalInqueueSelects = "entry.id as entryid,'' as billno,0 as bookdate, 0 as auditdate, "
				+ "entry.subentrycostelement.costsubelement as costsubelement,"
				+ "0.0 as periodbeginactualcost, 0.0 as periodbeginqty, "
				+ "(0-entry.subentrycostelement.sub_actualcost) as periodinactualcost,"
				+ "(0-entry.subentrycostelement.sub_baseqty) as periodinqty";
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord_subentity", outCalInqueueSelects, filter.toArray(), null);
		// An empty result is logged with the filter text, but the data set is still returned for
		// the union.
		if (null == dataSet || dataSet.copy().isEmpty()) {
			CostPriceResultInfo reslutInfo =
					getErrorCostPriceResultInfo(String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格",
							"CostPrice4CalxHelper_3", "fi-calx-algox"), filter.toString()));
			reslutInfo.setPriceschemeId(schemeId);
			reslutInfo.setPricedimension(priceDimension);
			reslutInfo.setPriceobject(priceobject);
			calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(reslutInfo, entryId,
					entryId_calCostLogvalueMap, pricedisplay));
		}
		return dataSet;
	}

	/**
	 * 根据上N期的limit，获取查询数据源单据id的查询条件
	 * 
	 * @param beforePeriod
	 * @param priceType
	 * @param costAccountId
	 * @param srcFilter
	 * @param bookdate
	 * @param bizbillid
	 * @return
	 */
	private List<QFilter> getCostRecordBeforePeriodFilters(int beforePeriod, String priceType, Long costAccountId,
			QFilter srcFilter, Date bookdate, Long bizbillid) {
		// Builds the bookdate window and splits it into per-slice filters. With zero previous
		// periods, type B uses the current period and other types use the year up to the entry's
		// bookdate. With N previous periods, the window runs from the N-th earlier period, or the
		// oldest one if fewer exist, to the end of the nearest earlier period.
		DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);
		QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
		Date startDate = null;
		Date endDate = null;
		if (beforePeriod == 0) {// 本期
			if ("B".equals(priceType)) {// 当前会计期间
				startDate = currentPeriod.getDate("begindate");
				endDate = currentPeriod.getDate("enddate");
			} else {// 记账日期往前一年
				endDate = bookdate;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(endDate);
				calendar.add(Calendar.YEAR, -1);
				startDate = calendar.getTime();
			}
		} else if (beforePeriod > 0) {// 上N期
			DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(currentPeriod);
			// 存在上n期
			if (beforePeriods.size() > 0) {
				// Earlier periods are sorted newest first, so index 0 is the period just before
				// the current one and gives the window's end date.
				endDate = beforePeriods.get(0).getDate("enddate");
				int size = beforePeriods.size();
				// 1.有n个会计期间，2.有 size个会计期间，size<beforePeriod
				if (size >= beforePeriod) {
					// 减1因为index从0开始
					startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
				} else {
					startDate = beforePeriods.get(size - 1).getDate("begindate");
				}
			} else {
				// No earlier period exists, so no filters and therefore no source rows are
				// produced.
				return new ArrayList<>();
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		// Stored for the empty-source failure message in getSrcDataSet, which quotes this date
		// range.
		errorMsgInfo = String.format(
				ResManager.loadKDString(
						"在当前对应的成本账簿，物料，核算范围场景下记账日期必须大于等于“%1$s”且小于等于“%2$s”且单据状态必须为已审核。",
						"CostPrice4CalxHelper_5", "fi-calx-algox"),
				sdf.format(startDate), sdf.format(endDate));
		// 按日期范围切分过滤条件，并拼接成本账簿和来源过滤条件
		List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
		for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
			costAccountBookdatefilter.and(qFilter);
			costAccountBookdatefilter.and(srcFilter);
		}
		return costAccountBookdatefilters;
	}

	/**
	 * 获取取价来源数据过滤条件
	 * 
	 * @param costPriceNum 取价类型
	 * @param destDynamicObject 出库数据
	 * @param dimensionList 核算维度
	 * @param period 会计期间
	 * @param isNewBalance 是否使用新的存货明细表
	 * @param isBeginPeriod 期初 true 期初；false 本期；仅当isNewBalance=true时有效
	 * @return
	 */
	private QFilter getQuerySrcBalanceFilter(String costPriceNum, DynamicObject destDynamicObject,
			List<String> dimensionList, int period, boolean isNewBalance, boolean isBeginPeriod) {
		// New table, opening query: rows that start before the current period and end at or after
		// it. New table, current query: rows of exactly that period. Old table: rows whose range
		// covers the current period. Dimension values are matched by their raw names, and only
		// non-zero longs and non-empty strings add a condition.
		DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
		String srcBillType = costPriceType.getString("entry.entityobject.number");
		Long costAccountId = destDynamicObject.getLong("costaccount");
		QFilter baseFilter = new QFilter("costaccount", "=", costAccountId);
		// 使用新的存货明细表
		if (isNewBalance) {// 期初取期初，本期取本期的
			if (isBeginPeriod) {
				baseFilter.and("period", "<", period);
				baseFilter.and("endperiod", ">=", period);
			} else {
				baseFilter.and("period", "=", period);
			}
		} else {// 旧的余额表
			baseFilter.and("period", "<=", period);
			baseFilter.and("endperiod", ">", period);
		}

		String billfilter = costPriceType.getString("entry.billfilter_tag");
		baseFilter.and(getBillFilter(srcBillType, billfilter, costPriceNum));
		for (String dim : dimensionList) {
			Object value = destDynamicObject.get(dim);
			if (value != null && (value instanceof Long && ((Long)value).longValue() != 0l)
					|| (value instanceof String && StringUtils.isNotEmpty((String)value))) {
				baseFilter.and(dim, "=", value);
			}
		}
		return baseFilter;
	}

	/**
	 * 获取取价来源数据过滤条件
	 * 
	 * @param costPriceNum
	 * @param destDynamicObject
	 * @param dimensionList
	 * @param priceObject
	 * @return
	 */
	private QFilter getQuerySrcCostRecordFilter(String costPriceNum, DynamicObject destDynamicObject,
			List<String> dimensionList, String priceObject) {

		// Type C reads the entry being priced itself, provided its unit cost is non-zero. Other
		// types build a filter from the bill filter, the entry's dimension values through
		// costRecordFieldMap, non-zero unit cost, the same account and status C. Price object D
		// also excludes the entry's own bill.
		DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
		// 取价来源单据类型
		String srcBillType = costPriceType.getString("entry.entityobject.number");
		// 成本账簿id
		Long costAccountId = destDynamicObject.getLong("costaccount");
		// 出库核算分录id
		Long entryId = destDynamicObject.getLong("entryid");
		// 出库核算单据id
		Long id = destDynamicObject.getLong("id");
		// 取价方式
		String priceType = costPriceType.getString("entry.type");
		// 取价方式为C时，直接取当前单据分录
		if ("C".equals(priceType)) {
			return new QFilter("entry.id", "=", entryId).and("id", "=", id).and("entry.unitactualcost", "!=", 0);
		}
		String billfilter = costPriceType.getString("entry.billfilter_tag");
		QFilter baseFilter = getBillFilter(srcBillType, billfilter, costPriceNum);
		for (String dim : dimensionList) {
			Object value = destDynamicObject.get(dim);
			if (value != null && (value instanceof Long && ((Long)value).longValue() != 0l)
					|| (value instanceof String && StringUtils.isNotEmpty((String)value))) {
				baseFilter.and(costRecordFieldMap.get(dim), "=", value);
			}
		}
		// 取价对象为D时，需要排除本次出库核算数据
		if ("D".equals(priceObject)) {
			baseFilter.and("id", "!=", destDynamicObject.getLong("id"));
		}
		// 过滤单价有值的数据，单价为0的不处理
		baseFilter.and("entry.unitactualcost", "!=", 0);
		baseFilter.and("costaccount", "=", costAccountId);
		baseFilter.and("billstatus", "=", "C");

		return baseFilter;
	}

	/**
	 * 获取取价配置行对应取价类别的计算表达式，并缓存到内存中
	 * 
	 * @param schemeEntry
	 * @return
	 */
	private String getSrcExp(DynamicObject schemeEntry) {
		// Only the first price number in srcprice is used, for example P1 from "P1,P2". The
		// expression is cached per scheme row id only when srcprice is set; otherwise an empty
		// string is returned and looked up again next time.
		long schemeEntryId = schemeEntry.getLong("id");
		String srcExp = srcExpMap.get(schemeEntryId);
		if (srcExp != null) {
			return srcExp;
		}
		DynamicObject price;
		String srcPrices = schemeEntry.getString("srcprice");
		if (StringUtils.isNotEmpty(srcPrices)) {
			String[] srcNumbers = srcPrices.split(",");
			price = getPriceLibMap().get(srcNumbers[0]);
			srcExp = price.getString("entry.priceexp_tag");
			srcExpMap.put(schemeEntryId, srcExp);
		}
		srcExp = srcExp == null ? "" : srcExp;
		return srcExp;
	}

	/**
	 * 获取计算表达式中的取价变量，结果按逗号分隔，并缓存到内存中
	 * 
	 * @param schemeEntry
	 * @param srcExp
	 * @return
	 */
	private String getSrcVars(DynamicObject schemeEntry, String srcExp) {
		// Splits on + - * / ( ) and keeps trimmed non-empty tokens, so "(actualcost + x)/baseqty"
		// gives actualcost, x and baseqty. The tokens are joined by commas in HashSet order and
		// cached per scheme row id.
		long schemeEntryId = schemeEntry.getLong("id");
		String srcVars = srcVarsMap.get(schemeEntryId);
		if (srcVars != null) {
			return srcVars;
		}
		// 按运算符拆分表达式
		String[] vars = srcExp.split("[\\+\\-\\*\\/\\(\\)]");
		Set<String> varSet = new HashSet<>(16);
		for (String var : vars) {
			if (StringUtils.isNotEmpty(var)) {
				varSet.add(var.trim());
			}
		}
		srcVars = String.join(",", varSet);
		srcVarsMap.put(schemeEntryId, srcVars);
		return srcVars;
	}

	/**
	 * 获取取价类别
	 * 
	 * @return
	 */
	private Map<String, DynamicObject> getPriceLibMap() {
		// Loaded once per instance, limited to detail entries of the price library record, and
		// keyed by price number so getSrcExp can find a formula.
		if (priceLibMap == null) {
			priceLibMap = new HashMap<>(32);
			QFilter priceLibFilter = new QFilter("id", "=", priceLibPageId);
			priceLibFilter.and("entry.isdetail", "=", Boolean.TRUE);
			DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib",
					"entry.id,entry.pricenum,entry.pricename,entry.costsubelement,entry.priceexp_tag", priceLibFilter.toArray());
			for (DynamicObject dynamicObject : priceLibs) {
				priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
			}
		}
		return priceLibMap;
	}

	/**
	 * 获取取价来源单据类型
	 * 
	 * @param schemeEntry
	 * @return
	 */
	private String getEntityTypeNum(DynamicObject schemeEntry) {
		String costPriceNum = schemeEntry.getString("costprice");
		DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
		String entityTypeNum = costPriceType.getString("entry.entityobject.number");
		if ("cal_costrecord".equals(entityTypeNum)) {
			entityTypeNum = "cal_costrecord_subentity";
		}
		return entityTypeNum;
	}

	/**
	 * @return the costPriceTypeMap
	 */
	private Map<String, DynamicObject> getCostPriceTypeMap() {
		return costPriceTypeMap;
	}

	/**
	 * 获取取价维度key，由取价方案id和各取价维度的值拼接而成，用于缓存取价结果
	 * 
	 * @param matchSchemeInfo
	 * @param dimensionList
	 * @param destDynamicObject
	 * @return
	 */
	private String getCostPriceDimKey(DynamicObject matchSchemeInfo, List<String> dimensionList,
			DynamicObject destDynamicObject) {
		// Example: scheme id 100 with costaccount 1 and material 2 gives "100_1_2_". A null value
		// leaves an empty slot, as in "100__2_", so positions stay aligned.
		StringBuilder dimKey = new StringBuilder();
		dimKey.append(matchSchemeInfo.getPkValue()).append("_");
		// 获取成本账簿，物料等核算主体，核算维度信息
		for (String string : dimensionList) {
			Object value = destDynamicObject.get(string);
			if (value != null) {
				dimKey.append(value);
			}
			dimKey.append("_");
		}
		return dimKey.toString();
	}

	/**
	 * 获取分摊基础字段值以及核算维度字段值
	 * 
	 * @param matchSchemeInfo
	 * @param destDynamicObject
	 * @return
	 */
	private List<String> getPriceDimensionList(DynamicObject matchSchemeInfo, DynamicObject destDynamicObject) {
		// Always starts with costaccount and material. Dimension B or C adds calrange when the
		// entry's range has entries, otherwise the divide-basis fields, and only when divide basis
		// is set. C also adds the entry's calculation dimensions. Example: C, basis "warehouse",
		// dimension "lot", range with no entries gives costaccount, material, warehouse, lot.
		String pricedimension = matchSchemeInfo.getString("pricedimension");
		String dividebasis = destDynamicObject.getString("dividebasis");
		String caldimension = destDynamicObject.getString("caldimension");
		Long calRangeid = destDynamicObject.getLong("calrange");
		List<String> dimensionList = new ArrayList<>(16);
		dimensionList.add("costaccount");// 成本账簿
		dimensionList.add("material");// 物料

		if ("B".equals(pricedimension) || "C".equals(pricedimension)) {
			if (StringUtils.isNotEmpty(dividebasis)) {
				if (notEmptyCalRangeIds.contains(calRangeid)) {
					// 如果计算范围包含分录,按计算范围取
					dimensionList.add("calrange");
				} else {
					// 否则按成本计算方案的分摊基础取
					for (String div : dividebasis.split(",")) {
						dimensionList.add(div);
					}
				}
			}
		}
		if ("C".equals(pricedimension)) {
			// 核算维度
			if (StringUtils.isNotEmpty(caldimension)) {
				for (String cal : caldimension.split(",")) {
					dimensionList.add(cal);
				}
			}
		}
		return dimensionList;
	}

	/**
	 * 获取出库单过滤条件
	 * 
	 * @param calEntity
	 * @param id
	 * @param entryId
	 * @return
	 */
	private QFilter getDestFilter(String calEntity, Long id, Long entryId) {
		// Cost record sub-entities keep entries under entry; any other entity is addressed through
		// entryentity.
		if ("cal_costrecord_subentity".equals(calEntity)) {
			return new QFilter("entry.id", "=", entryId).and("id", "=", id);
		} else {
			return new QFilter("entryentity.id", "=", entryId).and("id", "=", id);
		}

	}

	/**
	 * 取到匹配的取价方案
	 * 
	 * @param priceObject
	 * @return
	 */
	private DynamicObject[] getMatchPriceScheme(String priceObject) {
		// Loads all enabled schemes for cal_out_calculate once per instance and groups them by
		// price object. Sets give no fixed order, which is why the caller re-ranks them. An
		// unknown or empty price object throws.
		if (priceSchemeMap == null) {
			priceSchemeMap = new HashMap<>(16);
			// 获取取价方案信息
			QFilter q = new QFilter("entityobject", "=", "cal_out_calculate");
			q.and("enable", "=", "1");
			DynamicObject[] matchSchemeInfos = BusinessDataServiceHelper.load("cal_pricescheme",
					"id,number,priceobject,entityobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org",
					q.toArray());
			for (DynamicObject dynamicObject : matchSchemeInfos) {
				if (!priceSchemeMap.containsKey(dynamicObject.getString("priceobject"))) {
					priceSchemeMap.put(dynamicObject.getString("priceobject"), new HashSet<>());
				}
				Set<DynamicObject> priceobject = priceSchemeMap.get(dynamicObject.getString("priceobject"));
				priceobject.add(dynamicObject);
			}
		}
		Set<DynamicObject> matchSchemeInfo = priceSchemeMap.get(priceObject);
		if (matchSchemeInfo == null || matchSchemeInfo.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未找到匹配的成本取价配置。", "CostPriceHelper_2", "fi-calx-algox"));
		}
		return new ArrayList<DynamicObject>(matchSchemeInfo).toArray(new DynamicObject[0]);
	}

	/**
	 * 根据取价来源过滤条件构建单据过滤条件
	 * 
	 * @param billType
	 * @param billfilter
	 * @param costPriceNum
	 * @return
	 */
	private QFilter getBillFilter(String billType, String billfilter, String costPriceNum) {

		// Starts from "1=1" and ANDs the conditions built from the price type's serialized filter
		// against the source bill metadata; an empty filter leaves only "1=1".
		QFilter baseFilter = costPriceTypeBaseFilterMap.get(costPriceNum);
		if (baseFilter != null) {
			return baseFilter;
		}
		baseFilter = QFilter.of("1=1");
		if (StringUtils.isNotEmpty(billfilter)) {
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billfilter,
					FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			List<QFilter> qFilters = filterBuilder.getQFilters();
			for (QFilter qFilter : qFilters) {
				baseFilter.and(qFilter);
			}
		}
		return baseFilter;
	}

	/**
	 * 获取当前期间之前的会计期间（按期间倒序）
	 * 
	 * @param currentPeriod
	 * @return
	 */
	private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod) {
		// Earlier periods of the same period type, excluding adjustment periods: smaller number in
		// the same year or any earlier year, newest first, cached per current period id.
		Long currentPeriodId = currentPeriod.getLong("id");
		DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
		if (cols != null) {
			return cols;
		}
		QFilter filterType = new QFilter("periodtype", "=", getPeriodType(currentPeriodId));
		QFilter filterYear = new QFilter("periodyear", "=", currentPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<", currentPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", "<", currentPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter q = new QFilter("isadjustperiod", "=", false);

		cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[] {filterType, pfilter, q},
				"periodyear desc, periodnumber desc");
		beforePeriodCols.put(currentPeriodId, cols);
		return cols;
	}

	private Object getPeriodType(Long currentPeriodId) {
		Long periodType = periodTypeMap.get(currentPeriodId);
		// Returns null when the period row is not found; that null then becomes the periodtype
		// filter value.
		if (periodType == null) {
			DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype",
					new QFilter("id", "=", currentPeriodId).toArray());
			if (period != null) {
				periodType = period.getLong("periodtype");
				periodTypeMap.put(currentPeriodId, periodType);
			}
		}
		return periodType;
	}

	// Falls back to PeriodHelper when the map has no entry; may return null, which the balance
	// branches turn into period code -1.
	private DynamicObject getCostAccountCurrentPeriod(long costAccountId) {
		DynamicObject currentPeriod = costAccountCurrentPeriodMap.get(costAccountId);
		if (currentPeriod == null) {
			currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		}
		return currentPeriod;
	}

	/**
	 * 根据不同的单据类别获取对应需要查询的字段
	 * 
	 * @param selectKey
	 * @return
	 */
	private String selectFields(String selectKey) {
		// Both destination field lists use the same aliases, such as entryid, material and
		// calrange, so the rest of the class reads one set of keys. Adjustment sub-entities have
		// no business bill, hence the constant 0, and the extra dimension fragment from the
		// constructor is appended.
		String resultStr = "";
		switch (selectKey) {
			case "cal_costrecord_subentity_dest":
				resultStr =
						"id,bookdate,bizbillid,entry.id as entryid,calorg,costaccount,entry.material as material,entry.calrange as calrange,"
								+ "entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, "
								+ "entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,"
								+ "entry.caldimension.caldimension as caldimension" + cal_costrecord_ex.toString();
				break;
			case "cal_costadjust_subentity_dest":
				resultStr =
						"id,bookdate,0 as bizbillid,entryentity.id as entryid,calorg,costaccount,entryentity.material as material,"
								+ "entryentity.calrange as calrange,entryentity.owner as owner, entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, "
								+ "entryentity.location as location, entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,"
								+ "costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension"
								+ cal_costadjustbill_ex.toString();
				break;
			default:
				break;
		}
		return resultStr;
	}

	/**
	 * 返回错误的取价结果
	 * 
	 * @param errmsg
	 * @return CostPriceResultInfo
	 */
	private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg) {
		// Builds a failed result used only as input to the failure log builders; its message wraps
		// the given reason.
		CostPriceResultInfo info = new CostPriceResultInfo();
		info.setSuccess(false);
		String errorMsg =
				String.format(ResManager.loadKDString("未取到价格。原因为：%1$s。", "CostPriceHelper_1", "fi-cal-business"), errmsg);
		info.setErrMsg(errorMsg);
		return info;
	}
}
