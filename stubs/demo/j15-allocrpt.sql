-- Stand-in for the host API: demo data (host database) for J15, the allocation report list opened from the allocation wizard.
-- Two accounting orgs, each with one audited, enabled cost account; user 1 (the launcher's user) has permission in both.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'ORG01', 'Org one');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (102, 'ORG02', 'Org two');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fismainaccount) VALUES (1001, 'CA01', 'Account one', 'C', '1', 101, '1');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fismainaccount) VALUES (1002, 'CA02', 'Account two', 'C', '1', 102, '1');
INSERT INTO t_perm_userorg (fid, fuser, forg) VALUES (1, 1, 101);
INSERT INTO t_perm_userorg (fid, fuser, forg) VALUES (2, 1, 102);
