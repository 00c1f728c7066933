/*
 * The constructor does all of its loading in a fixed order: the cost book row, the current period,
 * the calculation ranges, then the special valuation methods and the special dimensions, each
 * through a separate query. Each kind of special setting is kept in two maps: one keyed by range
 * and material, and one keyed by range and then category long number. Both kinds are looked up
 * through getSpSetting, which prefers the material key and otherwise picks the longest category
 * that covers the material. Nothing changes the object after construction.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 出库核算使用的成本账簿信息：当前期间、分摊因素、已审核可用的核算范围，以及物料的特殊计价方法
 * （cal_bd_accounttype）和特殊核算维度（cal_bd_materialdimension）。
 * <p>
 * 特殊设置按核算范围配置，分录上指定物料或物料分类：指定物料的设置优先；否则取物料所属分类
 * 或其上级分类的设置，分类越具体越优先（分类长编码以 "." 分级）。
 * 账簿信息在构建时一次读出，随计算函数传递，所以可序列化。
 */
public class CostAccount implements Serializable {

    private static final long serialVersionUID = -7375006184517640832L;

    private static final String KEY_CONNECTOR = "_";
    private static final String GROUP_SEPARATOR = ".";

    /** 成本账簿ID */
    private Long id;
    /** 成本账簿名称 */
    private String costAccountName;
    /** 当前期间ID，账簿未结束初始化时为 null */
    private Long currentPeriod;
    /** 分摊因素ID */
    private Long divideBasisID;
    /** 分摊因素字段 */
    private String[] divideBasis;
    /** 有匹配条件的核算范围 */
    private List<CalRange> notEmptyCalRange = new ArrayList<>(8);
    /** 空范围 */
    private CalRange emptyCalRange;
    /** 核算范围ID_物料ID -> 特殊计价方法 */
    private Map<String, String> materialAccountTypeMap = new HashMap<>(16);
    /** 核算范围ID -> 物料分类长编码 -> 特殊计价方法 */
    private Map<String, Map<String, String>> groupAccountTypeMap = new HashMap<>(16);
    /** 核算范围ID_物料ID -> 特殊核算维度（核算维度ID@维度字段） */
    private Map<String, String> materialCaldimensionMap = new HashMap<>(16);
    /** 核算范围ID -> 物料分类长编码 -> 特殊核算维度（核算维度ID@维度字段） */
    private Map<String, Map<String, String>> groupCaldimensionMap = new HashMap<>(16);

    public CostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "id,name,dividebasis,dividebasis.dividebasis", new QFilter("id", "=", costAccountId).toArray());
        // A missing book fails construction outright instead of producing an account with null
        // fields.
        if (account == null) {
            String msg = String.format(ResManager.loadKDString("成本账簿%1$s不存在。", "CostAccount_0",
                    "fi-calx-algox", new Object[0]), costAccountId);
            throw new KDBizException(msg);
        }
        this.id = costAccountId;
        this.costAccountName = account.getString("name");
        // This reads the ID of the referenced allocation basis; its field list is read separately
        // from dividebasis.dividebasis.
        this.divideBasisID = account.getLong("dividebasis");
        this.divideBasis = CalRange.splitFields(account.getString("dividebasis.dividebasis"));

        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // If the helper finds no current period, the field stays null.
        this.currentPeriod = period == null ? null : period.getLong("id");

        // The three loads below rely on id having been set above.
        loadCalRanges();
        loadSpAccountTypes();
        loadSpCaldimensions();
    }

    /**
     * 已审核、可用的核算范围；没有明细分录的是空范围。
     */
    private void loadCalRanges() {
        QFilter filter = new QFilter("costaccount", "=", id);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObject[] ranges = BusinessDataServiceHelper.load("cal_bd_calrange",
                "id,accounttype,caldimension,caldimension.caldimension,dividebasis,dividebasis.dividebasis,entry",
                filter.toArray());
        // If several enabled ranges have no entries, each one overwrites emptyCalRange, so the
        // last one loaded is kept.
        for (DynamicObject range : ranges) {
            CalRange calRange = new CalRange(range);
            if (calRange.isEmpty()) {
                this.emptyCalRange = calRange;
            } else {
                this.notEmptyCalRange.add(calRange);
            }
        }
    }

    private static QFilter getSpSettingFilter(Long costAccountId) {
        QFilter filter = new QFilter("calrange.costaccount", "=", costAccountId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        return filter;
    }

    private void loadSpAccountTypes() {
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_accounttype",
                "calrange,entry.material,entry.materialgroup.longnumber,entry.accounttype",
                getSpSettingFilter(id).toArray());
        for (DynamicObject row : rows) {
            String accountType = row.getString("entry.accounttype");
            // Rows whose entry has no valuation method are skipped, so they never hide a category
            // setting.
            if (StringUtils.isEmpty(accountType)) {
                continue;
            }
            putSpSetting(row, accountType, materialAccountTypeMap, groupAccountTypeMap);
        }
    }

    private void loadSpCaldimensions() {
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_materialdimension",
                "calrange,entry.material,entry.materialgroup.longnumber,entry.caldimension,"
                        + "entry.caldimension.caldimension",
                getSpSettingFilter(id).toArray());
        for (DynamicObject row : rows) {
            long calDimensionId = row.getLong("entry.caldimension");
            // Entries without a dimension are skipped; the stored value joins the ID and the
            // trimmed fields with @, e.g. 123@warehouse,lot.
            if (calDimensionId == 0L) {
                continue;
            }
            String dims = CalRange.trimFields(row.getString("entry.caldimension.caldimension"));
            putSpSetting(row, calDimensionId + "@" + dims, materialCaldimensionMap, groupCaldimensionMap);
        }
    }

    private static void putSpSetting(DynamicObject row, String value, Map<String, String> materialMap,
            Map<String, Map<String, String>> groupMap) {
        // The range ID as decimal text is part of every key, so lookups must pass the range ID in
        // the same form.
        String rangeId = String.valueOf(row.getLong("calrange"));
        long materialId = row.getLong("entry.material");
        // A material on the entry makes it a material-level setting and its category is ignored; a
        // later row for the same range and material replaces the earlier one.
        if (materialId != 0L) {
            materialMap.put(rangeId + KEY_CONNECTOR + materialId, value);
            return;
        }
        String groupNo = row.getString("entry.materialgroup.longnumber");
        if (StringUtils.isNotEmpty(groupNo)) {
            // Entries with neither a material nor a category are dropped.
            groupMap.computeIfAbsent(rangeId, k -> new HashMap<>(16)).put(groupNo.trim(), value);
        }
    }

    /**
     * 按物料、再按物料分类（由近及远）取特殊设置。
     */
    private static String getSpSetting(String rangeId, String materialId, String materialGroupNo,
            Map<String, String> materialMap, Map<String, Map<String, String>> groupMap) {
        String value = materialMap.get(rangeId + KEY_CONNECTOR + materialId);
        // A material-level setting wins over any category; without a category number, only
        // material settings are looked up.
        if (value != null || StringUtils.isEmpty(materialGroupNo)) {
            return value;
        }
        Map<String, String> groups = groupMap.get(rangeId);
        if (groups == null) {
            return null;
        }
        String bestGroup = null;
        for (Map.Entry<String, String> entry : groups.entrySet()) {
            String groupNo = entry.getKey();
            // Requiring the separator after the prefix stops 01.1 from covering 01.10; for
            // material category 01.02.03 with settings on 01 and 01.02, the longer 01.02 wins.
            boolean covers = materialGroupNo.equals(groupNo)
                    || materialGroupNo.startsWith(groupNo + GROUP_SEPARATOR);
            if (covers && (bestGroup == null || groupNo.length() > bestGroup.length())) {
                bestGroup = groupNo;
                value = entry.getValue();
            }
        }
        // The result is null when no category covers the material.
        return value;
    }

    public Long getId() {
        return id;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public Long getCurrentPeriod() {
        return currentPeriod;
    }

    public Long getDivideBasisID() {
        return divideBasisID;
    }

    public String[] getDivideBasis() {
        return divideBasis;
    }

    public List<CalRange> getNotEmptyCalRange() {
        // Returns a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(notEmptyCalRange);
    }

    /**
     * @return 空范围；账簿没有空范围时为 null
     */
    public CalRange getEmptyCalRange() {
        return emptyCalRange;
    }

    /**
     * 物料在核算范围内的特殊核算维度。
     *
     * @param rangeId         核算范围ID
     * @param materialId      物料ID
     * @param materialGroupNo 物料分类长编码，可为空
     * @return "核算维度ID@维度字段"，如 "123@warehouse,lot"；没有特殊设置时为 null
     */
    public String getSpCaldimension(String rangeId, String materialId, String materialGroupNo) {
        return getSpSetting(rangeId, materialId, materialGroupNo, materialCaldimensionMap, groupCaldimensionMap);
    }

    /**
     * 物料在核算范围内的特殊计价方法。
     *
     * @param rangeId         核算范围ID
     * @param materialId      物料ID
     * @param materialGroupNo 物料分类长编码，可为空
     * @return 计价方法；没有特殊设置时为 null
     */
    public String getSpAccountType(String rangeId, String materialId, String materialGroupNo) {
        return getSpSetting(rangeId, materialId, materialGroupNo, materialAccountTypeMap, groupAccountTypeMap);
    }
}
