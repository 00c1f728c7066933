/*
 * Acquires distributed locks for outbound cost calculation, one lock per cost account or one
 * shared lock per group of accounts, and reports which accounts are already busy. acquireWccLocks
 * collects the account ids from the parameter entries and asks computeWccGroups which accounts
 * share an in-group book type. It tries the shared lock for each group, then per-account locks for
 * the remaining ids. Every created lock goes into the caller's lockList, successful keys go into
 * lockKeys, and the caller's name is written to the cache under each won key so the next contender
 * can read it back. The returned conflict map feeds buildConflictMessage, which draws its display
 * text from acctInfoCache, filled by loadAccountDisplayInfo.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;

/**
 * 出库核算分布式锁管理器。
 *
 * <p><b>锁 key 约定：</b>
 * <ul>
 *   <li>账簿类型在组内（booktype.isingroup）的账簿：同类型下全部启用账簿共用一把锁
 *       {@code calx_calculateout_wcc#<组内最小账簿id>}；</li>
 *   <li>其余账簿：per-account 锁 {@code calx_calculateout#<acctId>}。</li>
 * </ul>
 */
public final class CalOutLockHelper {

    private static final Log logger = LogFactory.getLog(CalOutLockHelper.class);

    /**
     * Per-account key prefix; the account id is appended, so account 101 locks
     * "calx_calculateout#101".
     */
    public static final String DLOCK_KEY = "calx_calculateout#";
    /**
     * Group key prefix; buildWccLockKey appends the smallest account id in the group.
     */
    public static final String DLOCK_WCC_KEY = "calx_calculateout_wcc#";
    /**
     * Entity read by all three queries in this class: book type lookup, group membership and
     * display name/number.
     */
    private static final String COST_ACCOUNT_ENTITY = "cal_bd_costaccount";

    private CalOutLockHelper() {
    }

    // ==================== 锁集合计算 ====================

    /**
     * 对核算入参涉及的成本账簿取锁：组内账簿类型的账簿按组取 WCC 锁，其余账簿按单账簿取锁。
     *
     * @param param          核算入参
     * @param runningTaskMap 已运行任务占用 Map（accountId -> 占用者）
     * @param lockList       收集本次创建的 DLock
     * @param lockKeys       收集成功取得锁的 key
     * @param calCache       锁占用缓存
     * @param userName       新占用者（写入 calCache 的值）
     * @return 冲突映射（accountId -> 占用者），空 Map 表示全部取锁成功
     */
    public static Map<Long, String> acquireWccLocks(CalCulateOutParams param,
                                                    Map<Long, String> runningTaskMap,
                                                    List<DLock> lockList,
                                                    List<String> lockKeys,
                                                    IAppCache calCache,
                                                    String userName) {
        return acquireWccLocks(param, runningTaskMap, lockList, lockKeys, calCache, userName, null);
    }

    /**
     * Full overload; when acctInfoCache is non-null and there are conflicts, it is filled with
     * display text for exactly the conflicting ids, ready for buildConflictMessage.
     */
    public static Map<Long, String> acquireWccLocks(CalCulateOutParams param,
                                                    Map<Long, String> runningTaskMap,
                                                    List<DLock> lockList,
                                                    List<String> lockKeys,
                                                    IAppCache calCache,
                                                    String userName,
                                                    Map<Long, String> acctInfoCache) {
        // Sub-tasks take no locks and get an empty map, which callers read as "no conflict".
        if (param == null || param.isSubTask()) {
            return Collections.emptyMap();
        }

        // Only positive ids from non-null entries are kept, in entry order.
        Set<Long> costAccountIds = collectAccountIds(param);
        if (costAccountIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // A null map is read as no running tasks, so only the locks and the cache decide
        // conflicts.
        if (runningTaskMap == null) {
            runningTaskMap = Collections.emptyMap();
        }

        // wcc 组：按账簿类型分组的账簿集合。
        List<Set<Long>> wccGroups = computeWccGroups(costAccountIds);

        // Insertion order is kept so the conflict message lists accounts in the order they were
        // processed.
        Map<Long, String> conflicts = new java.util.LinkedHashMap<>();
        Set<Long> handled = new HashSet<>();
        // 同一把 WCC 锁只取一次。
        Set<String> wccLockKeys = new HashSet<>(32);

        for (Set<Long> wccAccounts : wccGroups) {
            if (wccAccounts == null || wccAccounts.isEmpty()) {
                continue;
            }
            // Example: a group {101, 105, 230} yields "calx_calculateout_wcc#101", so every caller
            // touching any account of that book type contends on the same key.
            String lockKey = buildWccLockKey(wccAccounts);
            // A key already seen is not locked again, but its accounts are still marked handled so
            // they skip the per-account loop.
            if (!wccLockKeys.add(lockKey)) {
                // 该锁已处理过，跳过重复取锁。
                handled.addAll(wccAccounts);
                continue;
            }

            // The lock is added to lockList before tryLock, so lockList also holds locks that were
            // not obtained.
            DLock lock = DLock.create(lockKey);
            lockList.add(lock);
            String useName = null;
            boolean locked = lock.tryLock();
            if (!locked) {
                // A failed tryLock means another holder; the cache holds the name that holder
                // stored on success at the put below.
                useName = calCache.get(lockKey, String.class);
            }
            // Running tasks are consulted only when the cache gave no owner, so a cached owner
            // takes precedence for groups.
            if (useName == null) {
                for (Long acctId : wccAccounts) {
                    if (runningTaskMap.get(acctId) != null) {
                        // 任一账簿已被运行中任务占用时整组视为冲突。
                        useName = runningTaskMap.get(acctId);
                        break;
                    }
                }
            }
            // Lock held elsewhere but no owner name known: the empty string still marks the group
            // as a conflict.
            if (useName == null && !locked) {
                useName = "";
            }
            // The group comes from every enabled account of the book type, so conflicts can
            // include accounts absent from the input.
            if (useName != null) {
                // 冲突时组内所有账簿都记为同一占用者。
                for (Long acctId : wccAccounts) {
                    conflicts.put(acctId, useName);
                }
            } else {
                // Success: the key is recorded for the caller and the caller's name published for
                // later contenders.
                lockKeys.add(lockKey);
                calCache.put(lockKey, userName);
            }
            // Group members are marked handled whether or not the lock was won, so they never fall
            // through to per-account locking.
            handled.addAll(wccAccounts);
        }

        // 其余账簿按单账簿加锁。
        for (Long acctId : costAccountIds) {
            if (handled.contains(acctId)) {
                continue;
            }
            String lockKey = DLOCK_KEY + acctId;
            DLock lock = DLock.create(lockKey);
            lockList.add(lock);
            String useName = null;
            // Same decision as the group path, except a running-task owner overrides the cached
            // name and turns even a won lock into a conflict; that lock stays in lockList but not
            // in lockKeys.
            boolean locked = lock.tryLock();
            if (!locked) {
                useName = calCache.get(lockKey, String.class);
            }
            if (runningTaskMap.get(acctId) != null) {
                useName = runningTaskMap.get(acctId);
            }
            if (useName == null && !locked) {
                useName = "";
            }
            if (useName != null) {
                conflicts.put(acctId, useName);
            } else {
                lockKeys.add(lockKey);
                calCache.put(lockKey, userName);
            }
        }

        // Display text is loaded only when the caller wants it and there is something to show.
        if (acctInfoCache != null && !conflicts.isEmpty()) {
            loadAccountDisplayInfo(conflicts.keySet(), acctInfoCache);
        }
        return conflicts;
    }

    /**
     * 根据账簿冲突 Map 构造用户友好文案（展示账簿 "名称(编码)"，查不到回退账簿 id）。
     */
    public static String buildConflictMessage(Map<Long, String> conflicts, Map<Long, String> acctInfoCache) {
        // No conflicts gives an empty string, not a message.
        if (conflicts == null || conflicts.isEmpty()) {
            return "";
        }
        StringBuilder acctNames = new StringBuilder();
        // Accounts are joined with "、" in the map's iteration order, each shown as text from the
        // cache or its bare id.
        for (Long acctId : conflicts.keySet()) {
            if (acctNames.length() > 0) {
                acctNames.append("、");
            }
            acctNames.append(resolveAcctDisplay(acctId, acctInfoCache));
        }
        return String.format(
                ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的出库核算任务，请稍后再试。",
                        "CalculateOutService_5", "fi-calx-algox"),
                acctNames.toString());
    }

    /**
     * 从缓存中取账簿展示文案（"名称(编码)"），缺失项回退账簿 id。
     */
    private static String resolveAcctDisplay(Long acctId, Map<Long, String> acctInfoCache) {
        String display = acctInfoCache == null ? null : acctInfoCache.get(acctId);
        // A missing or empty entry falls back to the id, e.g. 101 becomes "101".
        return (display == null || display.isEmpty()) ? String.valueOf(acctId) : display;
    }

    /**
     * 按成本账簿所属账簿类型分组。
     * 取输入账簿中组内账簿类型（booktype.isingroup=true），再按类型收集其下全部启用账簿作为一个 wcc 组。
     *
     * @param inputAccounts 本次出库输入涉及的成本账簿
     * @return 账簿类型分组集合（每组为一个 booktype 对应的账簿集合）
     */
    private static List<Set<Long>> computeWccGroups(Set<Long> inputAccounts) {
        List<Set<Long>> groups = new ArrayList<>();
        if (inputAccounts == null || inputAccounts.isEmpty()) {
            return groups;
        }
        // Two queries: the first finds which input accounts have an in-group book type, the second
        // lists every enabled account of those types.
        try {
            // 入参账簿若是 booktype.isingroup=0（非组内），按单账簿锁处理。
            QFilter idFilter = new QFilter("id", QCP.in, inputAccounts);
            DataSet accountRows = QueryServiceHelper.queryDataSet(
                    CalOutLockHelper.class.getName() + ".booktype",
                    COST_ACCOUNT_ENTITY,
                    "id,booktype,booktype.isingroup as isingroup",
                    idFilter.toArray(), null);
            Set<Long> groupBookTypeIds = new HashSet<>();
            try {
                for (Row row : accountRows) {
                    Boolean isInGroup = row.getBoolean("isingroup");
                    Long bookTypeId = row.getLong("booktype");
                    // Only rows flagged in-group with a non-zero book type start a group; the
                    // other input accounts are left to per-account locks.
                    if (Boolean.TRUE.equals(isInGroup) && bookTypeId != null && bookTypeId != 0L) {
                        groupBookTypeIds.add(bookTypeId);
                    }
                }
            } finally {
                accountRows.close();
            }
            if (groupBookTypeIds.isEmpty()) {
                return groups; // 无组内账簿类型 → 全部走单账簿锁（无 wcc 组）
            }

            // 查出这些类型下全部启用账簿（即同 wcc 组账簿集）
            QFilter relFilter = new QFilter("booktype", QCP.in, groupBookTypeIds);
            // Disabled accounts are excluded, so a disabled input account of an in-group type
            // falls outside its group and gets a per-account lock.
            relFilter.and("enable", QCP.equals, Boolean.TRUE);
            DataSet relatedRows = QueryServiceHelper.queryDataSet(
                    CalOutLockHelper.class.getName() + ".booktypeAccounts",
                    COST_ACCOUNT_ENTITY,
                    "id,booktype",
                    relFilter.toArray(), null);
            Map<Long, Set<Long>> bookType2Accounts = new java.util.LinkedHashMap<>();
            try {
                for (Row row : relatedRows) {
                    Long acctId = row.getLong("id");
                    Long bookTypeId = row.getLong("booktype");
                    if (acctId == null || acctId == 0L || bookTypeId == null || bookTypeId == 0L) {
                        continue;
                    }
                    // TreeSet keeps each group's ids sorted, so the group's iteration order is
                    // deterministic.
                    bookType2Accounts.computeIfAbsent(bookTypeId, k -> new java.util.TreeSet<>()).add(acctId);
                }
            } finally {
                relatedRows.close();
            }
            for (Set<Long> accounts : bookType2Accounts.values()) {
                if (accounts.size() >= 1) {
                    groups.add(accounts);
                }
            }
        } catch (Exception e) {
            // 查询失败时降级：返回空 groups，调用方会回退到 per-account 锁
            logger.warn("computeWccGroups: query booktype/isingroup failed, fallback to per-account lock", e);
            return new ArrayList<>();
        }
        return groups;
    }

    private static String buildWccLockKey(Set<Long> wccAccounts) {
        Long minAccountId = null;
        for (Long acctId : wccAccounts) {
            if (acctId == null) {
                continue;
            }
            if (minAccountId == null || acctId < minAccountId) {
                minAccountId = acctId;
            }
        }
        return DLOCK_WCC_KEY + minAccountId;
    }

    /**
     * Entry map keys are ignored; only each entry's cost account id matters.
     */
    private static Set<Long> collectAccountIds(CalCulateOutParams param) {
        // 有序 Set，保持入参分录中的账簿顺序。
        Set<Long> result = new LinkedHashSet<>(32);
        Map<String, CalCulateOutParamEntry> entries = param.getEntrys();
        if (entries == null || entries.isEmpty()) {
            return result;
        }
        for (CalCulateOutParamEntry e : entries.values()) {
            if (e == null) {
                continue;
            }
            Long costAccountId = e.getCostAccountId();
            if (costAccountId != null && costAccountId > 0) {
                result.add(costAccountId);
            }
        }
        return result;
    }

    /**
     * 从 {@code cal_bd_costaccount} 拉取指定账簿的 name/number，写入
     * {@code acctInfoCache}（key=acctId, value="名称(编码)"）。查询异常或未命中的项回退为
     * 仅账簿 id 文本。
     */
    private static void loadAccountDisplayInfo(Set<Long> acctIds, Map<Long, String> acctInfoCache) {
        if (acctIds == null || acctIds.isEmpty()) {
            return;
        }
        try {
            QFilter idFilter = new QFilter("id", QCP.in, acctIds);
            DataSet rows = QueryServiceHelper.queryDataSet(
                    CalOutLockHelper.class.getName() + ".acctInfo",
                    COST_ACCOUNT_ENTITY,
                    "id,name,number",
                    idFilter.toArray(), null);
            try {
                for (Row row : rows) {
                    Long id = row.getLong("id");
                    if (id == null) {
                        continue;
                    }
                    String name = row.getString("name");
                    String number = row.getString("number");
                    acctInfoCache.put(id, buildAcctDisplay(name, number, id));
                }
            } finally {
                rows.close();
            }
        } catch (Exception e) {
            logger.warn("loadAccountDisplayInfo: query cost account name/number failed", e);
        }
        // 兜底：未命中或异常时为每个账簿写入默认展示文本
        for (Long id : acctIds) {
            acctInfoCache.putIfAbsent(id, String.valueOf(id));
        }
    }

    /**
     * {@link #loadAccountDisplayInfo} 使用的账簿展示格式："名称(编码)"，缺项时回退名称、编码或账簿 id。
     */
    private static String buildAcctDisplay(String name, String number, Long fallbackId) {
        boolean hasName = name != null && !name.isEmpty();
        boolean hasNumber = number != null && !number.isEmpty();
        if (hasName && hasNumber) {
            return name + "(" + number + ")";
        }
        if (hasName) {
            return name;
        }
        if (hasNumber) {
            return number;
        }
        return String.valueOf(fallbackId);
    }
}
