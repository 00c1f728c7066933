/*
 * Calls an external sorting service for the cost accounts of a calculation request when a database
 * parameter selects the new sort algorithm. invokeSmartSortBeforeLock gathers the accounts and the
 * earliest start date from the parameter entries. It then adds every enabled account that shares
 * an in-group book type and sends both values to CalSortService.sort through
 * DispatchServiceHelper. A failed sort always reaches the caller as a KDBizException, while a
 * failed account expansion only limits the sort to the input accounts. The class holds no state
 * and cannot be instantiated.
 */
package kd.fi.calx.algox.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;

public final class SmartSortInvokeHelper {

    private static final Log logger = LogFactory.getLog(SmartSortInvokeHelper.class);

    private static final String COST_ACCOUNT_ENTITY = "cal_bd_costaccount";

    private SmartSortInvokeHelper() {
    }

    /**
     * Any value other than NEW (case ignored), including a null result, selects the old algorithm.
     */
    public static boolean isNewSortAlgorithm() {
        String algorithmMode = CalDbParamServiceHelper.getString("cal_sort_algorithm", null);
        return "NEW".equalsIgnoreCase(algorithmMode);
    }

    public static void invokeSmartSortBeforeLock(CalCulateOutParams param) {
        // Sub-tasks, and requests with no valid account, return without sorting.
        if (param == null || param.isSubTask()) {
            return;
        }
        if (!isNewSortAlgorithm()) {
            return;
        }

        // LinkedHashSet keeps first-seen order and drops account ids repeated across entries.
        Set<Long> inputAccounts = new LinkedHashSet<>();
        Date minBeginDate = collectAccountsAndMinBeginDate(param, inputAccounts);
        if (inputAccounts.isEmpty()) {
            return;
        }

        Set<Long> allAccounts = expandCrossGroupAccounts(inputAccounts);
        try {
            Map<String, Object> sortParams = new HashMap<>(4);
            sortParams.put("costAccountIds", allAccounts);
            // minBeginDate stays null when no entry with a valid account has a start date, and it
            // is passed on as null.
            sortParams.put("minBeginDate", minBeginDate);

            DispatchServiceHelper.invokeBizService("fi",
                    "cal",
                    "CalSortService",
                    "sort",
                    new Object[]{sortParams});
            logger.info("invokeSmartSortBeforeLock: CalSortService.sort done, minBeginDate=" + minBeginDate
                    + ", inputAccounts=" + inputAccounts + ", expandedAccounts=" + allAccounts);
        } catch (KDBizException ex) {
            logger.error("invokeSmartSortBeforeLock: CalSortService.sort failed, accounts=" + allAccounts, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("invokeSmartSortBeforeLock: CalSortService.sort failed, accounts=" + allAccounts, ex);
            String msg = ResManager.loadKDString("智能排序执行失败，已终止出库核算，请联系管理员处理。失败原因：%1$s",
                    "SmartSortInvokeHelper_0", "fi-calx-algox");
            // A null exception message is replaced by the class name, so the placeholder is always
            // filled.
            String format = String.format(msg, ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            throw new KDBizException(format);
        }
    }

    private static Set<Long> expandCrossGroupAccounts(Set<Long> inputAccounts) {
        // The input accounts are copied first so they stay in front in their order; expanded ids
        // are appended after them, and duplicates are ignored.
        Set<Long> result = new LinkedHashSet<>(inputAccounts);
        if (inputAccounts == null || inputAccounts.isEmpty()) {
            return result;
        }
        try {
            QFilter idFilter = new QFilter("id", "in", inputAccounts);
            DynamicObjectCollection accountRows = QueryServiceHelper.query(
                    COST_ACCOUNT_ENTITY,
                    "id,booktype,booktype.isingroup as isingroup",
                    idFilter.toArray());

            Set<Long> groupBookTypeIds = new HashSet<>();
            for (DynamicObject row : accountRows) {
                boolean isInGroup = row.getBoolean("isingroup");
                long bookTypeId = row.getLong("booktype");
                // Only accounts whose book type is flagged in-group contribute, and a zero book
                // type id is skipped. Example: accounts 1 and 2 with in-group type T and account 3
                // with a non-group type give {T}.
                if (isInGroup && bookTypeId != 0L) {
                    groupBookTypeIds.add(bookTypeId);
                }
            }

            // 集团账簿类型下所有启用的核算账簿一并参与排序
            if (!groupBookTypeIds.isEmpty()) {
                QFilter relFilter = new QFilter("booktype", "in", groupBookTypeIds);
                relFilter.and("enable", "=", Boolean.TRUE);

                DynamicObjectCollection relatedRows = QueryServiceHelper.query(
                        COST_ACCOUNT_ENTITY,
                        "id",
                        relFilter.toArray());
                for (DynamicObject row : relatedRows) {
                    long id = row.getLong("id");
                    if (id != 0L) {
                        result.add(id);
                    }
                }
            }
        } catch (Exception ex) {
            // Query failures are logged and swallowed, so the sort still runs on the input
            // accounts plus any ids added before the error.
            logger.error("expandCrossGroupAccounts: failed to expand cross-group accounts, fallback to input accounts only, inputAccounts="
                    + inputAccounts, ex);
        }
        return result;
    }

    private static Date collectAccountsAndMinBeginDate(CalCulateOutParams param, Set<Long> outAccountIds) {
        Date minBeginDate = null;
        Map<String, CalCulateOutParamEntry> entries = param.getEntrys();
        // With no entries the caller's set stays empty, which makes invokeSmartSortBeforeLock
        // return early.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (CalCulateOutParamEntry e : entries.values()) {
            if (e == null) {
                continue;
            }
            Long costAccountId = e.getCostAccountId();
            // Entries with a null or non-positive account id are skipped entirely, so their start
            // dates do not count toward the minimum. Example: day 5 and day 2 on valid accounts
            // and day 1 on an invalid one give day 2.
            if (costAccountId != null && costAccountId > 0) {
                outAccountIds.add(costAccountId);
            } else {
                continue;
            }
            Date startDate = e.getStartDate();
            if (startDate != null && (minBeginDate == null || startDate.before(minBeginDate))) {
                minBeginDate = startDate;
            }
        }
        return minBeginDate;
    }
}
