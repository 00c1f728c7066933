/*
 * Records one collection group of source and target bill entries, with its cost element ids, cost
 * column names, completion flag and collection setting id. addSrcEntryId and addDestEntryId each
 * add an entry id to the source or target set. They also file a ChildGroupInfo under its group
 * number in childGroupMap, so one child group can hold both source and target entries that share a
 * group number. The getters return the live sets and map rather than copies, so callers read the
 * same state the add methods fill.
 */
package kd.fi.calx.algox.groupbill;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillGroupRecord {
    private String id;
    /**
     * Stays null until setCostFields is called; no default set is created here, unlike the entry
     * id sets.
     */
    private Set<Long> costFields;
    private boolean isCompleted;
    private Set<String> costColumn;
    // 保持源单id
    private Set<Long> srcEntryIds = new HashSet<>();
    // 保持目标单id
    private Set<Long> destEntryIds = new HashSet<>();
    // 归集设置id
    private Long groupSettingId;

    /**
     * The outer key is the group number and the inner key is the entry id; both are HashMaps, so
     * iteration order of groups and entries is not insertion order.
     */
    private Map<Long, Map<Long, ChildGroupInfo>> childGroupMap = new HashMap<>();

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<Long> getCostFields() {
        return this.costFields;
    }

    public void setCostFields(Set<Long> costFields) {
        this.costFields = costFields;
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public Long getGroupSettingId() {
        return this.groupSettingId;
    }

    public void setGroupSettingId(Long groupSettingId) {
        this.groupSettingId = groupSettingId;
    }

    /**
     * 登记源单分录，并按组号归入子分组
     */
    public void addSrcEntryId(Long entryId, BigDecimal weight, BigDecimal occupiedqty, Long groupno,
                              Boolean ischargeoffed, String bizentityobject) {
        this.srcEntryIds.add(entryId);
        // The inner map is created the first time a group number is seen. A null group number is a
        // valid HashMap key, so all entries registered with null share one child group.
        Map<Long, ChildGroupInfo> childGroupInfo = this.childGroupMap.computeIfAbsent(groupno, k -> new HashMap<>());
        // computeIfAbsent keeps the first ChildGroupInfo for an entry id: registering the same id
        // again under the same group leaves the original weight, quantity and flags, though the id
        // is still added to the set.
        childGroupInfo.computeIfAbsent(entryId, k ->
                new ChildGroupInfo(k, occupiedqty, weight, ischargeoffed, bizentityobject)
        );
    }

    /**
     * 登记目标单分录，并按组号归入子分组
     */
    public void addDestEntryId(Long entryId, BigDecimal weight, BigDecimal occupiedqty, Long groupno,
                               Boolean ischargeoffed, String bizentityobject) {
        this.destEntryIds.add(entryId);

        // Shares childGroupMap with the source side, so if an id was already filed under this
        // group number as a source entry, no new info is stored for it here.
        Map<Long, ChildGroupInfo> childGroupInfo = this.childGroupMap.computeIfAbsent(groupno, k -> new HashMap<>());
        childGroupInfo.computeIfAbsent(entryId, k ->
                new ChildGroupInfo(k, occupiedqty, weight, ischargeoffed, bizentityobject)
        );

    }

    public Set<Long> getSrcEntryIds() {
        return this.srcEntryIds;
    }

    public Set<Long> getDestEntryIds() {
        return this.destEntryIds;
    }

    /**
     * True once addSrcEntryId has been called at least once, since the set starts empty and is
     * only added to.
     */
    public boolean hasSrcBills() {
        return srcEntryIds != null && !srcEntryIds.isEmpty();
    }

    public Set<String> getCostColumn() {
        return this.costColumn;
    }

    public void setCostColumn(Set<String> costColumn) {
        this.costColumn = costColumn;
    }

    /**
     * A live view of the map's values: later calls to the add methods show up in it without
     * calling this again.
     */
    public Collection<Map<Long, ChildGroupInfo>> getChildGroupInfo() {
        return childGroupMap.values();
    }

    public Map<Long, Map<Long, ChildGroupInfo>> getChildGroupMap() {
        return childGroupMap;
    }

    /**
     * Its only constructor is private, so only the enclosing class's add methods create instances,
     * and there are no setters, so values stay as registered.
     */
    public static class ChildGroupInfo {
        private Long entryId;
        private BigDecimal occupiedqty;
        private BigDecimal weight;
        // 组内单据是否冲销
        private Boolean ischargeoffed = false;
        private String bizentityobject;

        private ChildGroupInfo(Long entryId, BigDecimal occupiedqty, BigDecimal weight, Boolean ischargeoffed, String bizentityObject) {
            this.entryId = entryId;
            this.occupiedqty = occupiedqty;
            this.weight = weight;
            this.ischargeoffed = ischargeoffed;
            this.bizentityobject = bizentityObject;
        }

        public Long getEntryId() {
            return entryId;
        }

        public BigDecimal getOccupiedqty() {
            return occupiedqty;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public Boolean ischargeoffed() {
            return ischargeoffed;
        }

        public String getBizentityobject() {
            return bizentityobject;
        }
    }
}
