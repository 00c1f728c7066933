/*
 * Rewrites group records so that each source row names the outermost bills behind it. replace
 * buffers every row and indexes source rows by group and target entries by the groups they belong
 * to. It then follows each source row's entry back through findUpstreamSrcRows and writes one copy
 * of the row per upstream source found. Group ids are compared as their text from String.valueOf.
 */
package kd.fi.calx.algox.groupbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 业务成组记录替换源单
 * <p>
 * A source entry of a group (type "0") that is itself the target entry of another group is an
 * intermediate bill: its cost only passes on what the other group's sources gave it. Such a
 * source row is replaced by the source rows of the group it is the target of, followed back until
 * a source that is no group's target, so every group names the bills its cost really comes from.
 * Sources on a cycle of groups are left as they are.
 * The replacing rows keep the group fields and the group number of the row they replace and take
 * the bill fields of the upstream source. Target rows and sources without upstream group stay as
 * they are.
 */
public class BizGroupReplaceSrcBillHelper {

    /**
     * 源单类型
     */
    private static final String SRC_TYPE = "0";

    /**
     * Bill fields a replacing row takes from the upstream source row.
     */
    private static final String[] SRC_BILL_FIELDS = {"costrecordentryid", "weight", "occupiedqty",
            "periodenddate", "costaccount", "bookdate", "period", "bizbillid", "isbeforeperiod"};

    /**
     * Reads the whole group record data set, which is closed afterwards, and returns a new data
     * set with the same fields.
     */
    public DataSet replace(DataSet groupBillRecordDS) {
        RowMeta rowMeta = groupBillRecordDS.getRowMeta();
        int groupIdIdx = rowMeta.getFieldIndex("groupid");
        int typeIdx = rowMeta.getFieldIndex("type");
        int entryIdIdx = rowMeta.getFieldIndex("costrecordentryid");
        int fieldCount = rowMeta.getFieldCount();

        List<Object[]> allRows = new ArrayList<>(1024);
        // 成组记录的源单行
        Map<String, List<Object[]>> groupSrcRows = new HashMap<>(64);
        // 分录作为目标单所在的成组记录
        Map<Object, Set<String>> entryDestGroups = new HashMap<>(64);
        // The input is closed when this block ends, so every later step works on the buffered
        // arrays.
        try (DataSet ds = groupBillRecordDS) {
            for (Row row : ds) {
                Object[] values = new Object[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    values[i] = row.get(i);
                }
                allRows.add(values);
                String groupId = String.valueOf(values[groupIdIdx]);
                // Any type other than "0" counts as target; a target row without entry id is kept
                // in the output but cannot lead to an upstream group.
                if (isSrcRow(values, typeIdx)) {
                    groupSrcRows.computeIfAbsent(groupId, k -> new ArrayList<>(8)).add(values);
                } else if (values[entryIdIdx] != null) {
                    // The linked set keeps groups in first-seen order and holds each entry–group
                    // pair once.
                    entryDestGroups.computeIfAbsent(values[entryIdIdx], k -> new LinkedHashSet<>(4)).add(groupId);
                }
            }
        }

        int[] srcBillFieldIdxs = new int[SRC_BILL_FIELDS.length];
        for (int i = 0; i < SRC_BILL_FIELDS.length; i++) {
            // Fields the layout lacks map to -1 and are not copied.
            srcBillFieldIdxs[i] = rowMeta.getFieldIndex(SRC_BILL_FIELDS[i], false);
        }

        List<Object[]> resultRows = new ArrayList<>(allRows.size());
        for (Object[] values : allRows) {
            if (!isSrcRow(values, typeIdx)) {
                resultRows.add(values);
                continue;
            }
            String groupId = String.valueOf(values[groupIdIdx]);
            Set<String> visitedGroups = new HashSet<>(8);
            // The row's own group starts the path, so a chain that leads back to it counts as a
            // cycle.
            visitedGroups.add(groupId);
            List<Object[]> upstreamRows = findUpstreamSrcRows(values[entryIdIdx], visitedGroups,
                    groupSrcRows, entryDestGroups, entryIdIdx);
            // Without an upstream group, or on a cycle of groups, the row stays as it is.
            if (upstreamRows == null || upstreamRows.isEmpty()) {
                resultRows.add(values);
                continue;
            }
            for (Object[] upstreamRow : upstreamRows) {
                // Example: source S of group G1 is the target of G2, whose sources are A and B; S
                // becomes two rows with G1's group fields and the bill fields of A and of B. The
                // copy is shallow, so field values are shared with the original row.
                Object[] newRow = values.clone();
                for (int idx : srcBillFieldIdxs) {
                    if (idx >= 0) {
                        newRow[idx] = upstreamRow[idx];
                    }
                }
                resultRows.add(newRow);
            }
        }
        // Row order follows the input, with replacing rows standing where their source row stood.
        return Algo.create(getClass().getName()).createDataSet(resultRows.iterator(), rowMeta);
    }

    /**
     * The outermost source rows behind an entry: the sources of every group the entry is the
     * target of, each followed back in turn. Returns an empty list when the entry is no group's
     * target, and null when the way back leads into a group already on the path: such a cycle has
     * no outermost source.
     */
    private List<Object[]> findUpstreamSrcRows(Object entryId, Set<String> visitedGroups,
            Map<String, List<Object[]>> groupSrcRows, Map<Object, Set<String>> entryDestGroups,
            int entryIdIdx) {
        if (entryId == null) {
            return Collections.emptyList();
        }
        Set<String> destGroups = entryDestGroups.get(entryId);
        if (destGroups == null) {
            return Collections.emptyList();
        }
        List<Object[]> result = new ArrayList<>(8);
        // One cycle on any branch makes the whole lookup null, dropping results already gathered
        // for other groups.
        for (String destGroupId : destGroups) {
            if (visitedGroups.contains(destGroupId)) {
                return null;
            }
            List<Object[]> srcRows = groupSrcRows.get(destGroupId);
            // A target group without source rows adds nothing.
            if (srcRows == null) {
                continue;
            }
            // Each branch gets its own copy of the path, so a group reached along two separate
            // branches is not taken for a cycle.
            Set<String> pathGroups = new HashSet<>(visitedGroups);
            pathGroups.add(destGroupId);
            for (Object[] srcRow : srcRows) {
                List<Object[]> deeper = findUpstreamSrcRows(srcRow[entryIdIdx], pathGroups, groupSrcRows,
                        entryDestGroups, entryIdIdx);
                if (deeper == null) {
                    return null;
                }
                // An empty result means this source has no upstream group and is itself outermost.
                if (deeper.isEmpty()) {
                    result.add(srcRow);
                } else {
                    result.addAll(deeper);
                }
            }
        }
        return result;
    }

    private boolean isSrcRow(Object[] values, int typeIdx) {
        // A null type reads as "null" and so is not a source.
        return SRC_TYPE.equals(String.valueOf(values[typeIdx]));
    }
}
