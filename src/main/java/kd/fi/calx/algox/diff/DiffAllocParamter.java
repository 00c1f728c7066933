/*
 * Holds the settings for one difference-allocation run: scalar options, flags, sets of bill and
 * record ids, and an insertion-ordered map of per-entry parameters, each entry describing one cost
 * account and calculation range. addEntry parses the key, fills an entry from the cost account
 * record and that account's current period, and stores it under the key. copy clones the settings
 * and every entry so a run can be split, optionally leaving out each entry's material set and
 * dimension values so the caller can set them per batch. Getters and setters expose each field
 * directly, so collections handed out are the live ones.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 差异分摊参数。
 * The parameter is stored as JSON in cal_taskparam and read back by the tasks, so it keeps a
 * public no-arg constructor and getter/setter pairs for every field. Entries are keyed by
 * "costAccountId@calRangeId".
 */
public class DiffAllocParamter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分录，key为"成本账簿id@核算范围id"
     */
    private Map<String, DiffAllocParamterEntry> entityEntry = new LinkedHashMap<>(16);

    /**
     * 分摊维度，逗号分隔
     */
    private String allocDims = "costaccount,material";

    /**
     * 方程组维度，逗号分隔
     */
    private String equationSetDims;

    /**
     * 批次信息，如"1/3"
     */
    private String batchInfo;

    /**
     * 差异分摊记录id
     */
    private Long reportId;

    /**
     * 任务参数id（cal_taskparam），写入生成单据的taskid
     */
    private Long taskId = 0L;

    /**
     * 分摊开始时间
     */
    private Date startTime = new Date();

    /**
     * 金额精度
     */
    private int precision = 2;

    /**
     * 物料条件类型："B"表示排除所选物料，其余表示仅包含所选物料
     */
    private String matConditionType;

    /**
     * These primitive flags default to false, are not read anywhere in this class, and copy
     * carries each one over unchanged.
     */
    private boolean newBalance;

    private boolean parallel;

    private boolean allocByCostSys;

    private boolean retry;

    private boolean circle;

    private boolean rework;

    private boolean writerpt;

    private boolean exeOutNegative;

    private boolean lastLayer;

    private boolean manualAdjustment;

    /**
     * 是否为负单价重算
     */
    private Boolean negativeCalc = Boolean.FALSE;

    /**
     * 是否仅执行调差
     */
    private Boolean onlyAdjustDiff = Boolean.FALSE;

    /**
     * 跨期单据对应的成本记录分录id
     */
    private Set<Long> crossRecordEntryIds = new HashSet<>(16);

    /**
     * 本次生成的差异单id
     */
    private Set<Long> stdBillIds = new HashSet<>(16);

    /**
     * 本次生成的成本调整单id
     */
    private Set<Long> adjBillIds = new HashSet<>(16);

    /**
     * Leaves every field at its initializer: an empty entry map, allocDims of
     * "costaccount,material", taskId 0, precision 2, a startTime of construction time, and empty
     * id sets.
     */
    public DiffAllocParamter() {
        super();
    }

    /**
     * 按"成本账簿id@核算范围id"添加分录。核算组织、账簿名称取自成本账簿，期间及起止日期取自账簿的当前期间。
     *
     * @param key              成本账簿id@核算范围id
     * @param matIdSet         物料，null表示不限物料
     * @param allocDimKeyCols  分摊维度值key
     * @param allocDimValsList 分摊维度值
     */
    public void addEntry(String key, Set<Object> matIdSet, Set<String> allocDimKeyCols, List<Map<String, Object>> allocDimValsList) {
        // A key of "1001@2002" gives cost account 1001 and range 2002, while "1001" gives range 0.
        // A non-numeric part makes Long.valueOf throw, and in that case no entry is stored.
        String[] keys = key.split("@");
        Long costAccountId = Long.valueOf(keys[0]);
        // The material set, key columns and value list are stored as the caller's own references,
        // not copies, so later changes by the caller show up in the entry.
        DiffAllocParamterEntry entry = new DiffAllocParamterEntry();
        entry.setCostAccountId(costAccountId);
        entry.setCalRangeId(keys.length > 1 ? Long.valueOf(keys[1]) : 0L);
        entry.setMatIdSet(matIdSet);
        entry.setAllocDimKeyCols(allocDimKeyCols);
        entry.setAllocDimValsList(allocDimValsList);

        // If no cost account matches, the name and calculation organisation stay unset, but the
        // entry is still added.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg",
                new QFilter("id", "=", costAccountId).toArray());
        if (costAccount != null) {
            entry.setCostAccountName(costAccount.getString("name"));
            entry.setCalOrgId(costAccount.getLong("calorg"));
        }
        // If the account has no current period, the period id, period number and date range stay
        // unset.
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod != null) {
            entry.setPeriodId(currentPeriod.getLong("id"));
            // Encodes year and period number as a single int, so period 7 of year Y becomes
            // Y*100+7. This keeps periods ordered numerically as long as period numbers stay below
            // 100.
            entry.setPeriod(currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber"));
            entry.setStartDate(currentPeriod.getDate("begindate"));
            entry.setEndDate(currentPeriod.getDate("enddate"));
        }
        // A repeated key replaces the earlier entry, and the LinkedHashMap keeps the key in its
        // original position.
        entityEntry.put(key, entry);
    }

    /**
     * 复制参数。分录逐个复制；withDimVals为false时，分录不带分摊维度值、维度值key和物料，由调用方按批次重新设置。
     *
     * @param withDimVals 是否复制分录的分摊维度值
     * @return 新参数
     */
    public DiffAllocParamter copy(Boolean withDimVals) {
        // The new object starts from the constructor defaults, and every field is then overwritten
        // below.
        DiffAllocParamter newParam = new DiffAllocParamter();
        newParam.setAllocDims(allocDims);
        newParam.setEquationSetDims(equationSetDims);
        newParam.setBatchInfo(batchInfo);
        newParam.setReportId(reportId);
        newParam.setTaskId(taskId);
        // The same Date object is assigned to both parameters, so changing it in place affects the
        // original as well.
        newParam.setStartTime(startTime);
        newParam.setPrecision(precision);
        newParam.setMatConditionType(matConditionType);
        newParam.setNewBalance(newBalance);
        newParam.setParallel(parallel);
        newParam.setAllocByCostSys(allocByCostSys);
        newParam.setRetry(retry);
        newParam.setCircle(circle);
        newParam.setRework(rework);
        newParam.setWriterpt(writerpt);
        newParam.setExeOutNegative(exeOutNegative);
        newParam.setLastLayer(lastLayer);
        newParam.setManualAdjustment(manualAdjustment);
        // The Boolean wrappers are shared, which is harmless because Boolean values cannot change.
        newParam.setNegativeCalc(negativeCalc);
        newParam.setOnlyAdjustDiff(onlyAdjustDiff);
        // The id sets are copied into new HashSets so that ids collected by the copy do not leak
        // into the source. A null source set becomes an empty set.
        newParam.setCrossRecordEntryIds(crossRecordEntryIds == null ? new HashSet<>(16) : new HashSet<>(crossRecordEntryIds));
        newParam.setStdBillIds(stdBillIds == null ? new HashSet<>(16) : new HashSet<>(stdBillIds));
        newParam.setAdjBillIds(adjBillIds == null ? new HashSet<>(16) : new HashSet<>(adjBillIds));
        // The map is sized to the source and filled in the same iteration order, so entries keep
        // their order and keys.
        Map<String, DiffAllocParamterEntry> newEntrys = new LinkedHashMap<>(entityEntry.size());
        for (Map.Entry<String, DiffAllocParamterEntry> entry : entityEntry.entrySet()) {
            // Boolean.TRUE.equals treats a null withDimVals as false, so a null argument drops the
            // dimension values instead of throwing.
            newEntrys.put(entry.getKey(), copyEntry(entry.getValue(), Boolean.TRUE.equals(withDimVals)));
        }
        newParam.setEntityEntry(newEntrys);
        return newParam;
    }

    /**
     * A null entry maps to null, so null values in the source map stay null in the copy.
     */
    private DiffAllocParamterEntry copyEntry(DiffAllocParamterEntry entry, boolean withDimVals) {
        if (entry == null) {
            return null;
        }
        DiffAllocParamterEntry newEntry = new DiffAllocParamterEntry();
        // Ids, name, period and dates are copied by value or by reference. The start and end Date
        // objects are shared with the source entry.
        newEntry.setCalOrgId(entry.getCalOrgId());
        newEntry.setCostAccountId(entry.getCostAccountId());
        newEntry.setCostAccountName(entry.getCostAccountName());
        newEntry.setCalRangeId(entry.getCalRangeId());
        newEntry.setPeriodId(entry.getPeriodId());
        newEntry.setPeriod(entry.getPeriod());
        newEntry.setStartDate(entry.getStartDate());
        newEntry.setEndDate(entry.getEndDate());
        // The initial material set and the negative key columns are copied whether or not
        // withDimVals is set; a null set stays null.
        if (entry.getInitMatIdSet() != null) {
            newEntry.setInitMatIdSet(new HashSet<>(entry.getInitMatIdSet()));
        }
        if (entry.getNegativeAllocDimKeyCols() != null) {
            newEntry.setNegativeAllocDimKeyCols(new HashSet<>(entry.getNegativeAllocDimKeyCols()));
        }
        // Without withDimVals the material set, key columns and value list are never set on the
        // new entry, leaving it to the caller to supply them for each batch.
        if (withDimVals) {
            if (entry.getMatIdSet() != null) {
                newEntry.setMatIdSet(new HashSet<>(entry.getMatIdSet()));
            }
            if (entry.getAllocDimKeyCols() != null) {
                newEntry.setAllocDimKeyCols(new HashSet<>(entry.getAllocDimKeyCols()));
            }
            if (entry.getAllocDimValsList() != null) {
                // Each row map is copied shallowly: adding or removing keys in the copy leaves the
                // source row alone, but the value objects themselves are shared.
                List<Map<String, Object>> dimValsList = new ArrayList<>(entry.getAllocDimValsList().size());
                for (Map<String, Object> dimVals : entry.getAllocDimValsList()) {
                    dimValsList.add(new HashMap<>(dimVals));
                }
                newEntry.setAllocDimValsList(dimValsList);
            }
        }
        return newEntry;
    }

    /**
     * Returns the live map, so entries added or removed through it change this parameter, and copy
     * will see those changes.
     */
    public Map<String, DiffAllocParamterEntry> getEntityEntry() {
        return entityEntry;
    }

    /**
     * Stores the given map as is, without copying it; copy relies on this to install its freshly
     * built map.
     */
    public void setEntityEntry(Map<String, DiffAllocParamterEntry> entityEntry) {
        this.entityEntry = entityEntry;
    }

    public String getAllocDims() {
        return allocDims;
    }

    public void setAllocDims(String allocDims) {
        this.allocDims = allocDims;
    }

    public String getEquationSetDims() {
        return equationSetDims;
    }

    public void setEquationSetDims(String equationSetDims) {
        this.equationSetDims = equationSetDims;
    }

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getMatConditionType() {
        return matConditionType;
    }

    public void setMatConditionType(String matConditionType) {
        this.matConditionType = matConditionType;
    }

    public boolean isNewBalance() {
        return newBalance;
    }

    public void setNewBalance(boolean newBalance) {
        this.newBalance = newBalance;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public boolean isAllocByCostSys() {
        return allocByCostSys;
    }

    public void setAllocByCostSys(boolean allocByCostSys) {
        this.allocByCostSys = allocByCostSys;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isCircle() {
        return circle;
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
    }

    public boolean isRework() {
        return rework;
    }

    public void setRework(boolean rework) {
        this.rework = rework;
    }

    public boolean isWriterpt() {
        return writerpt;
    }

    public void setWriterpt(boolean writerpt) {
        this.writerpt = writerpt;
    }

    public boolean isExeOutNegative() {
        return exeOutNegative;
    }

    public void setExeOutNegative(boolean exeOutNegative) {
        this.exeOutNegative = exeOutNegative;
    }

    public boolean isLastLayer() {
        return lastLayer;
    }

    public void setLastLayer(boolean lastLayer) {
        this.lastLayer = lastLayer;
    }

    public boolean isManualAdjustment() {
        return manualAdjustment;
    }

    public void setManualAdjustment(boolean manualAdjustment) {
        this.manualAdjustment = manualAdjustment;
    }

    public Boolean getNegativeCalc() {
        return negativeCalc;
    }

    public void setNegativeCalc(Boolean negativeCalc) {
        this.negativeCalc = negativeCalc;
    }

    public Boolean getOnlyAdjustDiff() {
        return onlyAdjustDiff;
    }

    public void setOnlyAdjustDiff(Boolean onlyAdjustDiff) {
        this.onlyAdjustDiff = onlyAdjustDiff;
    }

    /**
     * Returns the live set, so ids added by the caller are recorded here and will be carried over
     * by copy.
     */
    public Set<Long> getCrossRecordEntryIds() {
        return crossRecordEntryIds;
    }

    public void setCrossRecordEntryIds(Set<Long> crossRecordEntryIds) {
        this.crossRecordEntryIds = crossRecordEntryIds;
    }

    /**
     * The same live set is returned on every call, so generated difference bill ids can be added
     * straight to it.
     */
    public Set<Long> getStdBillIds() {
        return stdBillIds;
    }

    public void setStdBillIds(Set<Long> stdBillIds) {
        this.stdBillIds = stdBillIds;
    }

    /**
     * Also the live set, so adjustment bill ids added by callers become part of this parameter.
     */
    public Set<Long> getAdjBillIds() {
        return adjBillIds;
    }

    public void setAdjBillIds(Set<Long> adjBillIds) {
        this.adjBillIds = adjBillIds;
    }
}
