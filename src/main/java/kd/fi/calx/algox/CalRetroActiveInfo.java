/*
 * Mutable, serializable bean with one field for each dimension of an outbound cost record, plus
 * the bill number, business entity, inventory bill ID and share ratio; it holds no logic. All
 * fields are object types, so any of them can be null, and an unset field stays null. Callers
 * filling the adjustment bill must tell an unset field apart from a value that was set. Most
 * dimensions hold base data IDs as Long, while lot, owner type, bill number and business entity
 * are text.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 追溯（减销重）调整时一条待调整出库成本记录的维度信息。
 * <p>
 * 由 CalRetroActiveHelper 按事后维度值分组生成，生成前期调整单时据此填写单据头和分录；
 * ratio 为该出库记录分摊调整金额的比例。
 */
public class CalRetroActiveInfo implements Serializable {

    private static final long serialVersionUID = -5120361947727352786L;
    /** 单据类型ID */
    private Long billtype;
    /** 客户 */
    private Long customer;
    /** 部门 */
    private Long adminorg;
    /** 库存组织 */
    private Long storageorgunit;
    /** 辅助属性 */
    private Long assist;
    /** 批号 */
    private String lot;
    /** 仓库 */
    private Long warehouse;
    /** 仓位 */
    private Long location;
    /** 库存类型 */
    private Long invtype;
    /** 库存状态 */
    private Long invstatus;
    /** 货主类型 */
    private String ownertype;
    /** 货主 */
    private Long owner;
    /** 项目 */
    private Long project;
    /** 跟踪号 */
    private Long tracknumber;
    /** 配置号 */
    private Long configuredcode;
    /** 产品线 */
    private Long productline;
    /** WBS */
    private Long wbs;
    /** 需求类型 */
    private Long requiretype;
    /** 成本中心 */
    private Long ecostcenter;
    /** 单据编号 */
    private String billno;
    /** 利润中心 */
    private Long profitcenter;
    /** 对方利润中心 */
    private Long cprofitcenter;
    /** 业务单据实体 */
    private String bizentityobject;
    /** 分配比例 */
    private BigDecimal ratio;
    /** 库存单据ID */
    private Long invbillid;

    /**
     * Creates an empty record in which every field, ratio included, is null until its setter is
     * called.
     */
    public CalRetroActiveInfo() {
    }

    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public Long getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(Long adminorg) {
        this.adminorg = adminorg;
    }

    public Long getStorageorgunit() {
        return storageorgunit;
    }

    public void setStorageorgunit(Long storageorgunit) {
        this.storageorgunit = storageorgunit;
    }

    public Long getAssist() {
        return assist;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }

    public String getLot() {
        return lot;
    }

    /**
     * The lot is kept as free text, unlike the ID-valued dimensions around it, so lots are matched
     * by exact string.
     */
    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Long warehouse) {
        this.warehouse = warehouse;
    }

    public Long getLocation() {
        return location;
    }

    public void setLocation(Long location) {
        this.location = location;
    }

    public Long getInvtype() {
        return invtype;
    }

    public void setInvtype(Long invtype) {
        this.invtype = invtype;
    }

    public Long getInvstatus() {
        return invstatus;
    }

    public void setInvstatus(Long invstatus) {
        this.invstatus = invstatus;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        // The owner type is text while the owner itself is an ID, so the two must be set together
        // to describe one owner.
        this.ownertype = ownertype;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getProductline() {
        return productline;
    }

    public void setProductline(Long productline) {
        this.productline = productline;
    }

    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }

    public Long getRequiretype() {
        return requiretype;
    }

    public void setRequiretype(Long requiretype) {
        this.requiretype = requiretype;
    }

    public Long getEcostcenter() {
        return ecostcenter;
    }

    public void setEcostcenter(Long ecostcenter) {
        this.ecostcenter = ecostcenter;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getProfitcenter() {
        return profitcenter;
    }

    public void setProfitcenter(Long profitcenter) {
        this.profitcenter = profitcenter;
    }

    public Long getCprofitcenter() {
        return cprofitcenter;
    }

    public void setCprofitcenter(Long cprofitcenter) {
        this.cprofitcenter = cprofitcenter;
    }

    public String getBizentityobject() {
        return bizentityobject;
    }

    public void setBizentityobject(String bizentityobject) {
        this.bizentityobject = bizentityobject;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        // The ratio is stored exactly as given, with no scaling, rounding or range check.
        this.ratio = ratio;
    }

    public Long getInvbillid() {
        return invbillid;
    }

    public void setInvbillid(Long invbillid) {
        this.invbillid = invbillid;
    }
}
