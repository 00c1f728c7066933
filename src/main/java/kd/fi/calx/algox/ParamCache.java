/*
 * Caches the parameters of one out-bound costing run at three levels. Run-wide values are read
 * once by the constructor. Application parameters per calculation organisation are read through
 * ParamsHelper, either in batches by loadOrgParams or one at a time on first request. Per-account
 * and per-organisation flags are set whole by callers. The methods on the two parameter maps are
 * synchronized, so batch loading and lookups on one instance do not interleave. Flag lookups
 * answer false, or null for periods, for IDs that were never set.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.helper.ParamsHelper;

/**
 * 一次出库核算用到的参数缓存，随 CommonInfo 传入各计算函数。
 * <p>
 * 构建时读取与组织无关的参数：
 * <ul>
 * <li>zeroInOutBizTypeIds：零值出入库业务类型ID（Set&lt;Long&gt;），取核算参数 zeroinout_biztypeid（逗号分隔的ID）；</li>
 * <li>purBizEntityObjectSet / ominBizEntityObjectSet：采购入库类、委外入库类单据实体（Set&lt;Object&gt;），
 * 发票核销时这两类单据的材料/加工费不按成组成本改写；</li>
 * <li>costAdjustOutBillType：出库成本调整单的单据类型（通用设置）；</li>
 * <li>big_group_batchsize：大成组记录的分批数量。</li>
 * </ul>
 * 按组织的应用参数由 loadOrgParams 成批读取；读取未加载过的组织参数时按需从应用参数读出并缓存。
 * 账簿是否按要素核算、账簿当前期间、组织是否启用利润中心由调用方设置。
 */
public class ParamCache implements Serializable {

    private static final long serialVersionUID = -3402857186153049173L;

    private static final String ZERO_INOUT_BIZTYPE_PARAM = "zeroinout_biztypeid";

    /** 与组织无关的参数 */
    private final Map<String, Object> paramMap = new HashMap<>(32);
    /** 组织ID -> 参数键 -> 参数值 */
    private final Map<Long, Map<String, Object>> orgParamMap = new HashMap<>(16);
    /** 成本账簿ID -> 是否按成本要素核算 */
    private Map<Long, Boolean> costAccountCalbyElement = new HashMap<>(16);
    /** 核算组织ID -> 是否启用利润中心 */
    private Map<Long, Boolean> calOrgEnableProfitMap = new HashMap<>(16);
    /** 成本账簿ID -> 当前期间ID */
    private Map<Long, Long> costAccountPeriods = new HashMap<>(16);

    public ParamCache() {
        // Run-wide values are read only here, when the cache is built; putParamValue can add more
        // later.
        paramMap.put("zeroInOutBizTypeIds", loadZeroInOutBizTypeIds());

        Set<Object> purBizEntityObjectSet = new HashSet<>(4);
        purBizEntityObjectSet.add("im_purinbill");
        paramMap.put("purBizEntityObjectSet", purBizEntityObjectSet);

        Set<Object> ominBizEntityObjectSet = new HashSet<>(4);
        ominBizEntityObjectSet.add("im_mdc_ominbill");
        ominBizEntityObjectSet.add("im_ospurinbill");
        paramMap.put("ominBizEntityObjectSet", ominBizEntityObjectSet);

        paramMap.put("costAdjustOutBillType", CommonSettingHelper.getCostAdjustOutBillType());
        paramMap.put(CalDbParamConstant.BIG_GROUP_BATCHSIZE,
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIG_GROUP_BATCHSIZE));
    }

    /**
     * 解析零值出入库业务类型参数，忽略空项。
     */
    private static Set<Long> loadZeroInOutBizTypeIds() {
        Set<Long> ids = new HashSet<>(16);
        String value = CalDbParamServiceHelper.getString(ZERO_INOUT_BIZTYPE_PARAM, null);
        if (StringUtils.isEmpty(value)) {
            return ids;
        }
        // Example: the parameter text " 12, ,34" gives {12, 34}. An empty or missing value gives
        // an empty set. An item that is not a number throws NumberFormatException, so the cache is
        // not built.
        for (String id : value.split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                ids.add(Long.valueOf(trimmed));
            }
        }
        return ids;
    }

    /**
     * 批量读取组织的应用参数，已读过的同名参数被覆盖。参数未设置时缓存 null。
     */
    public synchronized void loadOrgParams(Set<Long> calOrgIds, String... keys) {
        // Null sets or key arrays load nothing, and null organisation IDs are skipped; every key
        // is read again for each organisation, even when it is already cached.
        if (calOrgIds == null || keys == null) {
            return;
        }
        for (Long calOrgId : calOrgIds) {
            if (calOrgId == null) {
                continue;
            }
            Map<String, Object> values = orgParamMap.computeIfAbsent(calOrgId, k -> new HashMap<>(16));
            for (String key : keys) {
                // Null results are stored as well, so getParamValue will not read them again.
                values.put(key, ParamsHelper.getAppParam(calOrgId, key));
            }
        }
    }

    /**
     * 取组织的应用参数；该组织的该参数未加载过时读出并缓存。
     */
    public synchronized Object getParamValue(Long calOrgId, String key) {
        if (calOrgId == null) {
            return null;
        }
        Map<String, Object> values = orgParamMap.computeIfAbsent(calOrgId, k -> new HashMap<>(16));
        // The check uses containsKey rather than a null test, so a parameter cached as null is not
        // read a second time; a null organisation ID gives null without reading anything.
        if (!values.containsKey(key)) {
            values.put(key, ParamsHelper.getAppParam(calOrgId, key));
        }
        return values.get(key);
    }

    /**
     * 取与组织无关的参数，未设置时为 null。
     */
    public synchronized Object getParamValue(String key) {
        return paramMap.get(key);
    }

    public synchronized void putParamValue(String key, Object value) {
        paramMap.put(key, value);
    }

    /**
     * Returns the live map, so callers may fill it in place instead of calling the setter.
     */
    public Map<Long, Boolean> getCostAccountCalbyElement() {
        return costAccountCalbyElement;
    }

    public void setCostAccountCalbyElement(Map<Long, Boolean> costAccountCalbyElement) {
        this.costAccountCalbyElement = costAccountCalbyElement;
    }

    /**
     * 成本账簿是否按成本要素核算，未知账簿为否。
     */
    public boolean isCalByElement(Long costAccountId) {
        // A missing or null entry counts as false.
        return Boolean.TRUE.equals(costAccountCalbyElement.get(costAccountId));
    }

    /**
     * 设置组织是否启用利润中心；利润中心服务未返回结果（null）时视为都未启用。
     */
    public void setCalOrgEnableProfitMap(Map<Long, Boolean> calOrgEnableProfitMap) {
        // Storing an empty map in place of null keeps isEnableProfit from dereferencing null.
        this.calOrgEnableProfitMap = calOrgEnableProfitMap == null ? Collections.emptyMap()
                : calOrgEnableProfitMap;
    }

    /**
     * 核算组织是否启用利润中心，未知组织为否。
     */
    public boolean isEnableProfit(Long calOrgId) {
        return Boolean.TRUE.equals(calOrgEnableProfitMap.get(calOrgId));
    }

    public void setCostAccountPeriods(Map<Long, Long> costAccountPeriods) {
        this.costAccountPeriods = costAccountPeriods;
    }

    /**
     * 成本账簿的当前期间ID，未知账簿为 null。
     */
    public Long getCurrentPeriod(Long costAccountId) {
        return costAccountPeriods.get(costAccountId);
    }
}
