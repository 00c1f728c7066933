-- Tables of the plug-in that are written by plain SQL rather than through entity metadata.
CREATE TABLE IF NOT EXISTS t_file_info (
    id BIGINT NOT NULL PRIMARY KEY,
    bizkey VARCHAR,
    filepath VARCHAR,
    filename VARCHAR,
    filetype VARCHAR(10),
    storagetype VARCHAR(10),
    isdelete VARCHAR(1) DEFAULT '0',
    taskkey VARCHAR,
    descr VARCHAR,
    bizmonth INT,
    filemeta VARCHAR,
    createtime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_file_async_status (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    bizid VARCHAR,
    bizentity VARCHAR,
    fields VARCHAR,
    optype VARCHAR(10),
    status VARCHAR(1),
    retrytimes INT DEFAULT 0,
    errmsg VARCHAR,
    createtime TIMESTAMP,
    updatetime TIMESTAMP
);
-- Remarks of the bills in the user's language, written by DealGenDiffBillFunction / DealUnDiffBillReduceFunction.
CREATE TABLE IF NOT EXISTS t_cal_stdcostdiff_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fremark VARCHAR
);
CREATE TABLE IF NOT EXISTS t_cal_costadjustbill_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fremark VARCHAR
);
-- Matrix report details, written by CalOutRptHolder.
CREATE TABLE IF NOT EXISTS t_cal_caloutrpt_dtl (
    fid BIGINT NOT NULL PRIMARY KEY,
    frptid BIGINT,
    fmatrixtype VARCHAR,
    fbillno VARCHAR,
    fbookdate TIMESTAMP,
    fauditdate TIMESTAMP,
    fcostsubelementid BIGINT,
    fbaseunitid BIGINT,
    fcurrencyid BIGINT,
    finqty DECIMAL(38,10),
    finunitcost DECIMAL(38,10),
    fincost DECIMAL(38,10),
    foutqty DECIMAL(38,10),
    foutunitcost DECIMAL(38,10),
    foutcost DECIMAL(38,10),
    fcostdomainkey VARCHAR,
    fperiodid BIGINT,
    fcostaccountid BIGINT,
    fcaltime TIMESTAMP,
    fentryid BIGINT,
    fsortlistid BIGINT,
    fentity VARCHAR,
    fremark VARCHAR,
    fcostpricesource VARCHAR,
    fmaterialid BIGINT,
    fbilltypename VARCHAR
);
