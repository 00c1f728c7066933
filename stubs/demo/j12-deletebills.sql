-- Stand-in for the host API: demo data (host database) for J12, deleting allocation bills.
-- Task parameter 9001 lists the standard cost difference bills 2001 (audited) and 2002 (saved);
-- 9002 lists the cost adjustment bills 3001 (audited) and 3002 (submitted, retried run).
-- Bills 2003 and 3003 are listed nowhere and stay.
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (2001, 'SCD-101', 'C');
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (2002, 'SCD-102', 'A');
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (2003, 'SCD-103', 'C');
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fadjustamt) VALUES (2001, 2101, 1, 10);
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fadjustamt) VALUES (2003, 2301, 1, 30);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus) VALUES (3001, 'CAJ-201', 'C');
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus) VALUES (3002, 'CAJ-202', 'B');
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus) VALUES (3003, 'CAJ-203', 'C');
INSERT INTO t_cal_costadjustbillentry (fid, fentryid, fseq, fadjustamt) VALUES (3001, 3101, 1, 5);
INSERT INTO t_cal_costadjust_detail (fentryid, fdetailid, fseq, fadjustamt) VALUES (3101, 3111, 1, 5);
INSERT INTO t_cal_costadjustbillentry (fid, fentryid, fseq, fadjustamt) VALUES (3003, 3301, 1, 7);
INSERT INTO t_cal_taskparam (fid, fparam_tag, fretrycount, fstatus) VALUES (9001, '[2001,2002]', 0, 'A');
INSERT INTO t_cal_taskparam (fid, fparam_tag, fretrycount, fstatus) VALUES (9002, '[3001,3002]', 1, 'A');
