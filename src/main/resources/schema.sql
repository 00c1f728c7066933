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
