-- Stand-in for the host API: demo data (host database) for J9, the task progress view.
-- Task 7001 (calculation 20250131) has progress 6001 at 60 % with steps in every state; the
-- finished task 7002 has progress 6002 at 100 %. Report rows 8001/8002 belong to the run.
INSERT INTO t_cal_step (fid, fnumber, fname) VALUES (1229515981550833664, 'S1', 'check before');
INSERT INTO t_cal_step (fid, fnumber, fname) VALUES (1229515981550833665, 'S2', 'load data');
INSERT INTO t_cal_step (fid, fnumber, fname) VALUES (1229515981550833666, 'S3', 'calculate');
INSERT INTO t_cal_step (fid, fnumber, fname) VALUES (1229515981550833667, 'S4', 'write back');
INSERT INTO t_cal_step (fid, fnumber, fname) VALUES (1234070852702711808, 'S5', 'check after');
INSERT INTO t_cal_task (fid, fcalnumber, fismaintask, fstarttime, fendtime, fprogressid) VALUES (7001, '20250131', '1', TIMESTAMP '2025-01-31 08:00:00', TIMESTAMP '2025-01-31 09:00:00', 6001);
INSERT INTO t_cal_task (fid, fcalnumber, fismaintask, fstarttime, fendtime, fprogressid) VALUES (7002, '20250131', '0', TIMESTAMP '2025-01-31 08:10:00', TIMESTAMP '2025-01-31 08:20:00', 6002);
INSERT INTO t_cal_progress (fid, ftaskid, fprogress) VALUES (6001, 7001, 60);
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6001, 6101, 1, 1229515981550833664, 'A');
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6001, 6102, 2, 1229515981550833665, 'B');
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6001, 6103, 3, 1229515981550833666, 'C');
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6001, 6104, 4, 1229515981550833667, 'E');
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6001, 6105, 5, 1234070852702711808, 'D');
INSERT INTO t_cal_progress (fid, ftaskid, fprogress) VALUES (6002, 7002, 100);
INSERT INTO t_cal_progressentry (fid, fentryid, fseq, fstepid, fstatus) VALUES (6002, 6201, 1, 1229515981550833666, 'A');
INSERT INTO t_cal_caloutrpt (fid, fcalnumber, fcaltime) VALUES (8001, '20250131', TIMESTAMP '2025-01-31 08:30:00');
INSERT INTO t_cal_caloutrpt (fid, fcalnumber, fcaltime) VALUES (8002, '20250131', TIMESTAMP '2025-01-31 08:45:00');
INSERT INTO t_cal_caloutrpt (fid, fcalnumber, fcaltime) VALUES (8003, '20250130', TIMESTAMP '2025-01-30 08:45:00');
INSERT INTO t_cal_datacheck_result (fid, fcheckplan, fchecktask, fstatus) VALUES (8101, 7001, 1228995490352290816, 'B');
