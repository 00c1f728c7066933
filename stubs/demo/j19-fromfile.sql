-- Stand-in for the host API: demo data (host database) for J19, out-cost calculation through data
-- files. Loaded after J1's data (stubs/demo/j1-weightedavg.sql), it adds only the calculation
-- parameters: cost-record data come from data files (data_from_file), which a calculation
-- downloads from the file service (isdo_download_serverfile); a waiting calculation goes on
-- (is_continue).
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (851, 'data_from_file', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (852, 'isdo_download_serverfile', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (853, 'is_continue', 'true');
