/*
 * Looks up cost sub-element and element ids through QueryServiceHelper data-set queries on
 * cad_subelement and cad_elementdetail, plus one remote call through DispatchServiceHelper. The
 * two default-id getters query enabled, synced sub-elements of a given type, take the first
 * non-null id in sort order, use a fixed id when none is found, and store the result in
 * ThreadCache so later calls with that key skip the query. Every data set opened here is closed
 * before the method returns, including when iteration throws.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class CostElementHelper {
    private static final String DEFAULT_MATSUBELEMENT_MATWF = "default_matsubelement_matwf";
    private static final String DEFAULT_PROCESS_SUB_ELE_CACHE_KEY = "default_process_sub_ele_cache_key";
    /**
     * Process sub-element id returned by getDefProcessEleId4MatWf when its query yields no
     * non-null id.
     */
    private static final Long DEFAULT_PROCESS_SUB_ELEMENT = 773176488857077760L;

    public CostElementHelper() {
    }

    /**
     * Takes element 0 of the fresh array from getDefaultMaterialElements, so the value is
     * 773175233367685120L.
     */
    public static Long getDefalutMaterialId() {
        return getDefaultMaterialElements()[0];
    }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect later callers.
     */
    public static Long[] getDefaultMaterialElements() {
        return new Long[]{773175233367685120L, 773126985240072192L};
    }

    /**
     * Reads ThreadCache first and queries only on a miss; the value put back is never null because
     * of the fallback below.
     */
    public static Long getDefMatEleId4MatWf() {
        Long matSubElementid = (Long)ThreadCache.get("default_matsubelement_matwf");
        if (matSubElementid == null) {
            QFilter filter = new QFilter("type", "=", "001");
            filter.and("enable", "=", Boolean.TRUE);
            filter.and("syncflag", "=", Boolean.TRUE);

            // Sorting by defaultvalue descending and then by number puts rows with a higher
            // defaultvalue first, so the loop below keeps the first non-null id in that order.
            DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id", filter.toArray(), "defaultvalue desc,number");
            Throwable error = null;

            try {
                Iterator iterator = subEleDs.iterator();

                while(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    matSubElementid = row.getLong("id");
                    if (matSubElementid != null) {
                        break;
                    }
                }
            } catch (Throwable throwable) {
                // Rethrows the original error after recording it, so the finally block can attach
                // any close failure to it as a suppressed exception instead of replacing it.
                error = throwable;
                throw throwable;
            } finally {
                if (subEleDs != null) {
                    if (error != null) {
                        try {
                            subEleDs.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        subEleDs.close();
                    }
                }

            }

            // If no row had an id, the first built-in material element is used, and that is what
            // gets cached.
            matSubElementid = matSubElementid == null ? getDefalutMaterialId() : matSubElementid;
            ThreadCache.put("default_matsubelement_matwf", matSubElementid);
        }

        return matSubElementid;
    }

    /**
     * Same lookup as getDefProcessEleId4MatWf's material counterpart, but for type "005" and with
     * its own cache key and its own fallback constant.
     */
    public static Long getDefProcessEleId4MatWf() {
        Long processSubElementid = (Long)ThreadCache.get("default_process_sub_ele_cache_key");
        if (processSubElementid == null) {
            QFilter filter = new QFilter("type", "=", "005");
            filter.and("enable", "=", Boolean.TRUE);
            filter.and("syncflag", "=", Boolean.TRUE);
            DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id", filter.toArray(), "defaultvalue desc,number");
            Throwable error = null;

            try {
                Iterator iterator = subEleDs.iterator();

                while(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    processSubElementid = row.getLong("id");
                    if (processSubElementid != null) {
                        break;
                    }
                }
            } catch (Throwable throwable) {
                error = throwable;
                throw throwable;
            } finally {
                if (subEleDs != null) {
                    if (error != null) {
                        try {
                            subEleDs.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        subEleDs.close();
                    }
                }

            }

            // The fallback is DEFAULT_PROCESS_SUB_ELEMENT, so the cached value is never null.
            processSubElementid = processSubElementid == null ? DEFAULT_PROCESS_SUB_ELEMENT : processSubElementid;
            ThreadCache.put("default_process_sub_ele_cache_key", processSubElementid);
        }

        return processSubElementid;
    }

    /**
     * Returns a map from sub-element id to element id built from cad_elementdetail rows; when two
     * rows share a sub-element, the later row's element overwrites the earlier one.
     */
    public static Map<Long, Long> getCostElementBySub(Set<Long> costSubElementIds) {
        Map<Long, Long> subEleEleMap = new HashMap<>(16);
        QFilter subEleIdsF = new QFilter("subelement", "in", costSubElementIds);
        subEleIdsF.and("syncflag", "=", Boolean.TRUE);
        // without sub-element ids the query runs unfiltered
        subEleIdsF = costSubElementIds != null && !costSubElementIds.isEmpty() ? subEleIdsF : null;
        DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "element,subelement", new QFilter[]{subEleIdsF}, (String)null);
        try {
            Iterator iterator = subEleDs.iterator();

            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                // Keys and values may be null if the row holds nulls, since HashMap accepts them.
                subEleEleMap.put(row.getLong("subelement"), row.getLong("element"));
            }
        } finally {
            // Closed in finally so the data set is released even when reading a row throws.
            subEleDs.close();
        }

        return subEleEleMap;
    }
    /**
     * 获取默认物料成本子要素
     */
    public static Long getImospDefMatEleId4MatWf(Long calOrgId, Set<Long> materialIds) {
        // 0L marks "nothing found yet" and triggers the fallback further down.
        Long subelementId = 0L;
        // Passes the costing organization, the material ids, the current server time and true to
        // the remote getSubElementByOrg service, and expects a map whose values are Long arrays.
        Map<Long, Long[]> matEleMap = (Map)DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getSubElementByOrg", new Object[]{calOrgId, materialIds, TimeServiceHelper.now(), true});
        if (matEleMap != null && !matEleMap.isEmpty()) {
            Iterator iterator = matEleMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Long, Long[]> entry = (Map.Entry)iterator.next();
                Long[] elements = (Long[])entry.getValue();
                // Index 1 of each array is taken as the sub-element; every entry overwrites the
                // previous one, so the id kept is the one from the last entry the iterator visits.
                subelementId = elements[1];
            }
        }

        // When the service returns null, an empty map or 0 at index 1, the result comes from
        // getDefMatEleId4MatWf, which may itself come from ThreadCache.
        if (subelementId == 0L) {
            subelementId = getDefMatEleId4MatWf();
        }

        return subelementId;
    }

    /**
     * Collects ids of synced sub-elements that also appear in cad_elementdetail, using an inner
     * join; the Set removes ids that match several detail rows.
     */
    public static Set<Long> getAllSubelements() {
        Set<Long> subElementIds = new HashSet<>(16);
        // Here the sync flag is compared with the string "1", unlike the Boolean.TRUE used by the
        // other queries in this class.
        QFilter q = new QFilter("syncflag", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id", q.toArray(), null);
        Throwable dataSetError = null;

        try {
            // All detail rows are read with no filter; the join below keeps only those whose
            // subelement matches a synced id.
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "element,subelement", null, null);
            Throwable detailError = null;

            try {
                // Joins sub-element id to detail subelement, renames the left id to subelement and
                // carries element from the right side, although only subelement is read.
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[]{"id as subelement"}, new String[]{"element"}).finish();
                Throwable joinError = null;

                try {
                    Iterator iterator = joinDataSet.iterator();

                    while(iterator.hasNext()) {
                        Row row = (Row)iterator.next();
                        // Skips null and zero ids, so for example a joined row with subelement 0
                        // adds nothing to the result.
                        if (row.getLong("subelement") != null && row.getLong("subelement").compareTo(0L) != 0) {
                            subElementIds.add(row.getLong("subelement"));
                        }
                    }
                } catch (Throwable throwable) {
                    joinError = throwable;
                    throw throwable;
                } finally {
                    // Data sets are closed in reverse order of opening (join, detail, then the
                    // base set), each with the same suppressed-exception handling as above.
                    if (joinDataSet != null) {
                        if (joinError != null) {
                            try {
                                joinDataSet.close();
                            } catch (Throwable closeError) {
                                joinError.addSuppressed(closeError);
                            }
                        } else {
                            joinDataSet.close();
                        }
                    }

                }
            } catch (Throwable throwable) {
                detailError = throwable;
                throw throwable;
            } finally {
                if (detailDataSet != null) {
                    if (detailError != null) {
                        try {
                            detailDataSet.close();
                        } catch (Throwable closeError) {
                            detailError.addSuppressed(closeError);
                        }
                    } else {
                        detailDataSet.close();
                    }
                }

            }
        } catch (Throwable throwable) {
            dataSetError = throwable;
            throw throwable;
        } finally {
            if (dataSet != null) {
                if (dataSetError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        dataSetError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return subElementIds;
    }
}
