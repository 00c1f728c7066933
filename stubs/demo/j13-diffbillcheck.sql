-- Stand-in for the host API: demo data (host database) for J13, the diff bill consistency check.
-- Bill SCD-001: entry 1101 adjusts 100 = 60 + 40 over its sub-entries, entry 1102 adjusts 30 = 30.
-- Bill SCD-002: entry 1201 adjusts 80, but its sub-entries sum to 75.
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (1001, 'SCD-001', 'C');
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (1002, 'SCD-002', 'C');
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fadjustamt, finvbillnum, fsubentryentity) VALUES (1001, 1101, 1, 100, 'IN-001',
  '{"data":[[5001,1,301,401,501,1,60],[5002,2,301,401,502,1,40]],"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt"]}');
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fadjustamt, finvbillnum, fsubentryentity) VALUES (1001, 1102, 2, 30, 'IN-002',
  '{"data":[[5003,1,302,401,501,1,30]],"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt"]}');
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fadjustamt, finvbillnum, fsubentryentity) VALUES (1002, 1201, 1, 80, 'OUT-007',
  '{"data":[[5004,1,303,401,501,1,50],[5005,2,303,401,502,1,25]],"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt"]}');
