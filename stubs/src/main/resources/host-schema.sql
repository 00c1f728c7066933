-- Stand-in for the host API: host tables that are read by plain SQL only.
CREATE TABLE IF NOT EXISTS t_bd_exrate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fexratetableid BIGINT,
    forgcurid BIGINT,
    fcurid BIGINT,
    fexcval DECIMAL(38,10),
    feffectdate TIMESTAMP
);
