// Stand-in for the host API: the cal app's sort service, which orders the cost domains of cost accounts for the
// out-bound cost calculation (cal_sortresult).
package kd.bos.standin.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

/**
 * Sorts the cost records of the cost accounts (those booked from minBeginDate on; all without it)
 * into sort results, one per material, cost account and calculation range, whose entries are the
 * cost domains of that material: the divide basis and calculation dimension fields with their
 * values, as the calculation builds them ("f,g" with values "10_#_"; the divide basis values only
 * for the account's calculation range without conditions). The calculation range and dimension
 * come from the cost record entry (the dimension of the range when the entry has none).
 * <p>
 * A group (see {@link CalGroupRecordService}; kept group records, or the business groups when the
 * cal app parameter accountgroup_bizmodel is on) makes its targets' materials depend on its
 * sources'. Materials linked that way are sorted together: they share a group number (1, 2, ...)
 * and sort list (the group number), and their sequence in the group (groupseq) follows the
 * dependencies, materials on a cycle next to each other. A material linked to none is sorted on its
 * own: group number -1, sequence 1, sort list 0. The entries of a result are in the order of their
 * values. The sort replaces the earlier results of the accounts; each result carries the account's
 * current period.
 */
public class CalSortService {
    private static final String RESULT = "cal_sortresult";
    private static final String COST_RECORD = "cal_costrecord_subentity";
    private static final char CONNECTOR = '_';

    /** A material of a cost account and calculation range. */
    private static final class Node {
        final Long costAccount;
        final Long calRange;
        final Long material;
        final Set<List<String>> domains = new LinkedHashSet<>();
        long groupNo = -1L;
        int groupSeq = 1;

        Node(Long costAccount, Long calRange, Long material) {
            this.costAccount = costAccount;
            this.calRange = calRange;
            this.material = material;
        }
    }

    public void sort(Map<String, Object> params) {
        Set<Long> accounts = new LinkedHashSet<>();
        Object ids = params == null ? null : params.get("costAccountIds");
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                accounts.add(Long.valueOf(id.toString()));
            }
        }
        if (accounts.isEmpty()) {
            return;
        }
        Date minBeginDate = params.get("minBeginDate") instanceof Date ? (Date) params.get("minBeginDate") : null;

        Map<Long, Object[]> accountInfo = new HashMap<>();
        for (Object[] r : Orm.query("cal_bd_costaccount", "id,calorg,dividebasis.dividebasis as dividebasis",
                new QFilter("id", "in", accounts).toArray(), null, -1).rows) {
            accountInfo.put((Long) r[0], r);
        }
        // ranges without conditions, and the calculation dimension of each range
        Set<Long> emptyRanges = new HashSet<>();
        Map<Long, String> rangeDimensions = new HashMap<>();
        Set<Long> rangesWithEntries = new HashSet<>();
        for (Object[] r : Orm.query("cal_bd_calrange", "id,caldimension.caldimension as caldimension,entry.id as entryid",
                new QFilter("costaccount", "in", accounts).toArray(), null, -1).rows) {
            rangeDimensions.put((Long) r[0], fields(r[1]));
            emptyRanges.add((Long) r[0]);
            if (r[2] != null && ((Long) r[2]) != 0L) {
                rangesWithEntries.add((Long) r[0]);
            }
        }
        emptyRanges.removeAll(rangesWithEntries);
        Map<Long, String> dimensions = new HashMap<>();
        for (Object[] r : Orm.query("cal_bd_caldimension", "id,caldimension", null, null, -1).rows) {
            dimensions.put((Long) r[0], fields(r[1]));
        }

        // the fields whose values make the domains
        Set<String> valueFields = new LinkedHashSet<>();
        for (Object[] info : accountInfo.values()) {
            valueFields.addAll(split(fields(info[2])));
        }
        rangeDimensions.values().forEach(d -> valueFields.addAll(split(d)));
        dimensions.values().forEach(d -> valueFields.addAll(split(d)));
        MainEntityType recordType = Meta.type(COST_RECORD);
        List<String> readable = new ArrayList<>();
        StringBuilder select = new StringBuilder("costaccount,entry.calrange as calrange,entry.material as material,"
                + "entry.caldimension as caldimension,entry.id as entryid");
        for (String f : valueFields) {
            String path = path(recordType, f);
            if (path != null) {
                readable.add(f);
                select.append(',').append(path).append(" as v_").append(readable.size());
            }
        }
        QFilter filter = new QFilter("costaccount", "in", accounts);
        if (minBeginDate != null) {
            filter.and("bookdate", ">=", minBeginDate);
        }
        Map<List<Long>, Node> nodes = new LinkedHashMap<>();
        Map<Long, Node> nodeOfEntry = new HashMap<>();
        for (Object[] r : Orm.query(COST_RECORD, select.toString(), filter.toArray(), "id", -1).rows) {
            Long account = (Long) r[0];
            Long range = (Long) r[1];
            Node node = nodes.computeIfAbsent(java.util.Arrays.asList(account, range, (Long) r[2]), k -> new Node(account, range, (Long) r[2]));
            nodeOfEntry.put((Long) r[4], node);
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < readable.size(); i++) {
                values.put(readable.get(i), r[5 + i]);
            }
            String divideBasis = fields(accountInfo.get(account)[2]);
            Long dimensionId = (Long) r[3];
            String dimension = dimensionId != null && dimensions.containsKey(dimensionId) ? dimensions.get(dimensionId)
                    : rangeDimensions.getOrDefault(range, "");
            String divideValue = emptyRanges.contains(range) ? joined(divideBasis, values) : "";
            node.domains.add(java.util.Arrays.asList(divideBasis, divideValue, dimension, joined(dimension, values)));
        }

        // dependencies: the targets of a group depend on its sources
        List<CalGroupRecordService.Member> members = CalAppData.isOn("accountgroup_bizmodel")
                ? CalGroupRecordService.bizGroups(accounts) : CalGroupRecordService.keptGroups(accounts);
        Map<String, List<CalGroupRecordService.Member>> groups = new LinkedHashMap<>();
        members.forEach(m -> groups.computeIfAbsent(m.groupId, k -> new ArrayList<>()).add(m));
        Map<Node, Set<Node>> edges = new LinkedHashMap<>();
        for (List<CalGroupRecordService.Member> group : groups.values()) {
            for (CalGroupRecordService.Member source : group) {
                Node from = nodeOfEntry.get(source.entryId);
                if (from == null || !"0".equals(source.type)) {
                    continue;
                }
                for (CalGroupRecordService.Member target : group) {
                    Node to = nodeOfEntry.get(target.entryId);
                    if (to != null && to != from && "1".equals(target.type)) {
                        edges.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
                    }
                }
            }
        }
        number(new ArrayList<>(nodes.values()), edges);
        write(accounts, nodes.values(), accountInfo);
    }

    /** Gives the linked materials their group number and sequence. */
    private static void number(List<Node> nodes, Map<Node, Set<Node>> edges) {
        // materials linked either way
        Map<Node, Set<Node>> links = new HashMap<>();
        edges.forEach((from, tos) -> tos.forEach(to -> {
            links.computeIfAbsent(from, k -> new HashSet<>()).add(to);
            links.computeIfAbsent(to, k -> new HashSet<>()).add(from);
        }));
        // strongly connected parts in dependency order (Tarjan gives them in reverse)
        List<List<Node>> parts = new ArrayList<>();
        Map<Node, Integer> index = new HashMap<>();
        Map<Node, Integer> low = new HashMap<>();
        Deque<Node> stack = new ArrayDeque<>();
        Set<Node> onStack = new HashSet<>();
        for (Node n : nodes) {
            if (links.containsKey(n) && !index.containsKey(n)) {
                strongConnect(n, edges, index, low, stack, onStack, parts);
            }
        }
        java.util.Collections.reverse(parts);
        long groupNo = 0;
        Map<Node, Long> groupOf = new HashMap<>();
        for (Node n : nodes) {
            if (links.containsKey(n) && !groupOf.containsKey(n)) {
                groupNo++;
                Deque<Node> todo = new ArrayDeque<>();
                todo.add(n);
                groupOf.put(n, groupNo);
                while (!todo.isEmpty()) {
                    for (Node next : links.get(todo.poll())) {
                        if (!groupOf.containsKey(next)) {
                            groupOf.put(next, groupNo);
                            todo.add(next);
                        }
                    }
                }
            }
        }
        Map<Long, Integer> seqs = new HashMap<>();
        for (List<Node> part : parts) {
            for (Node n : part) {
                n.groupNo = groupOf.get(n);
                n.groupSeq = seqs.merge(n.groupNo, 1, Integer::sum);
            }
        }
    }

    private static void strongConnect(Node v, Map<Node, Set<Node>> edges, Map<Node, Integer> index, Map<Node, Integer> low,
                                      Deque<Node> stack, Set<Node> onStack, List<List<Node>> parts) {
        index.put(v, index.size());
        low.put(v, index.get(v));
        stack.push(v);
        onStack.add(v);
        for (Node w : edges.getOrDefault(v, new HashSet<>())) {
            if (!index.containsKey(w)) {
                strongConnect(w, edges, index, low, stack, onStack, parts);
                low.put(v, Math.min(low.get(v), low.get(w)));
            } else if (onStack.contains(w)) {
                low.put(v, Math.min(low.get(v), index.get(w)));
            }
        }
        if (low.get(v).equals(index.get(v))) {
            List<Node> part = new ArrayList<>();
            Node w;
            do {
                w = stack.pop();
                onStack.remove(w);
                part.add(w);
            } while (w != v);
            parts.add(part);
        }
    }

    private static void write(Set<Long> accounts, Collection<Node> nodes, Map<Long, Object[]> accountInfo) {
        Orm.delete(RESULT, new QFilter("costaccount", "in", accounts).toArray());
        Map<Long, Long> periods = new HashMap<>();
        List<DynamicObject> results = new ArrayList<>();
        for (Node n : nodes) {
            DynamicObject result = new DynamicObject(Meta.type(RESULT));
            result.set("sortlistid", n.groupNo > 0 ? n.groupNo : 0L);
            result.set("groupno", n.groupNo);
            result.set("groupseq", n.groupSeq);
            result.set("material", n.material);
            result.set("headcalorg", accountInfo.containsKey(n.costAccount) ? accountInfo.get(n.costAccount)[1] : 0L);
            result.set("costaccount", n.costAccount);
            result.set("calrange", n.calRange);
            Long period = periods.computeIfAbsent(n.costAccount, a -> {
                Long p = CalAppData.currentPeriod(a);
                return p == null ? 0L : p;
            });
            result.set("period", period);
            // domains in the order of their values
            TreeMap<String, List<String>> ordered = new TreeMap<>();
            for (List<String> d : n.domains) {
                ordered.put(String.join("\u0001", d), d);
            }
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            for (List<String> d : ordered.values()) {
                DynamicObject entry = entries.addNew();
                entry.set("dividebasis", d.get(0));
                entry.set("dividebasisvalue", d.get(1));
                entry.set("caldimension", d.get(2));
                entry.set("caldimensionvalue", d.get(3));
            }
            results.add(result);
        }
        if (!results.isEmpty()) {
            Orm.save(results.toArray(new DynamicObject[0]));
        }
    }

    /** The values of the fields, each followed by "_"; an empty value is "#". */
    private static String joined(String fields, Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (String f : split(fields)) {
            Object v = values.get(f);
            sb.append(v == null || "".equals(v) ? "#" : v).append(CONNECTOR);
        }
        return sb.toString();
    }

    /** A comma separated field list, trimmed and without empty names. */
    private static String fields(Object text) {
        return String.join(",", split(text == null ? "" : text.toString()));
    }

    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        for (String f : text.split(",")) {
            if (!f.trim().isEmpty()) {
                out.add(f.trim());
            }
        }
        return out;
    }

    /** The path of a field of the cost record: on its head or on its entry; null when it has none. */
    private static String path(MainEntityType type, String field) {
        IDataEntityProperty p = type.getProperties().get(field);
        if (p != null && !(p instanceof ICollectionProperty)) {
            return field;
        }
        IDataEntityProperty entry = type.getProperties().get("entry");
        if (entry instanceof ICollectionProperty) {
            IDataEntityProperty e = ((ICollectionProperty) entry).getItemType().getProperties().get(field);
            if (e != null && !(e instanceof ICollectionProperty)) {
                return "entry." + field;
            }
        }
        return null;
    }
}
