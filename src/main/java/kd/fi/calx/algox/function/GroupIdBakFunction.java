/*
 * Appends a groupidbak column to every row of a group. Rows with an empty or "0" groupid are
 * emitted at once with that value copied. The other rows are buffered until the whole group has
 * been read. Then the first row with each groupid keeps it, and later duplicates get "0". When the
 * buffered rows span more than one cost domain and sortlistid is absent or varies, every row keeps
 * its own groupid instead.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 追加groupidbak列，重复的groupid置为0
 */
public class GroupIdBakFunction extends GroupReduceFunction {

    private final RowMeta srcMeta;

    public GroupIdBakFunction(RowMeta rowMeta) {
        this.srcMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        Set<String> groupIds = new HashSet<>(16);
        List<RowX> rowXs = new ArrayList<>(16);
        Set<String> domainIds = new HashSet<>(16);
        Set<Object> sortListIds = new HashSet<>(16);
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String groupId = row.getString(srcMeta.getFieldIndex("groupid"));
            if (StringUtils.isEmpty(groupId) || groupId.equals("0")) {
                // These rows are emitted before any buffered row, and they count toward neither
                // the domain set nor the sort list set.
                collector.collect(new RowX(ArrayUtils.concatAll(row.values(), new Object[][] {
                    {groupId}})));
                continue;
            }
            String domainId = row.getString(srcMeta.getFieldIndex("costdomainid"));
            domainIds.add(domainId);
            int sortListIdIndex =
                srcMeta.getFieldIndex("sortlistid", false);
            // Without a sortlistid column, null is added, which makes notSortResult true below.
            Object curSortListId =
                sortListIdIndex < 0 ? null : row.getLong(sortListIdIndex);
            sortListIds.add(curSortListId);
            rowXs
                .add(new RowX(ArrayUtils.concatAll(row.values(), new Object[][] {
                    {groupId}})));
        }
        // 跨域且不在同一排序表时，保留原groupid
        boolean notSortResult = (sortListIds.size() == 1 && sortListIds.iterator().next() == null);
        boolean notInOneSortList = sortListIds.size() > 1 || notSortResult;

        for (RowX curRow : rowXs) {
            String groupId =
                curRow.getString(srcMeta.getFieldIndex("groupid"));
            if (groupId != null && !groupId.equals("0")) {
                // The id is recorded even when the cross-domain case below restores it, so a later
                // duplicate still sees it as taken.
                if (!groupIds.add(groupId)) {
                    groupId = "0";
                }
            }
            boolean diffDomain = domainIds.size() > 1;
            boolean notSortResultAndDiffDomain = diffDomain && notInOneSortList;
            if (notSortResultAndDiffDomain) {
                // Since groupidbak is appended last, the groupid index in the result meta equals
                // its index in srcMeta, so this restores the row's original value over any "0" set
                // above.
                groupId = curRow.getString(
                    getResultRowMeta().getFieldIndex("groupid"));
            }
            curRow.set(
                getResultRowMeta().getFieldIndex("groupidbak"),
                groupId);
            collector.collect(curRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(ArrayUtils.concatAll(srcMeta.getFields(), new Field[][] {
            {new Field("groupidbak",
                DataType.StringType)}}));
    }
}
