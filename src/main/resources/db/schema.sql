-- Raw-SQL tables read and written through DB.query/DB.update (run once when the database is first used)

-- 档号整理方式：fk_eafc_combofield = 1 为当前方式，2 为另一方式（SelectManagerConfigFormPlugin）
CREATE TABLE IF NOT EXISTS tk_eafc_manager_type (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50) NOT NULL,
    fk_eafc_combofield VARCHAR(10)
);
INSERT INTO tk_eafc_manager_type (fid, fnumber, fk_eafc_combofield)
    SELECT 1, '按卷整理', '1' WHERE NOT EXISTS (SELECT 1 FROM tk_eafc_manager_type WHERE fid = 1);
INSERT INTO tk_eafc_manager_type (fid, fnumber, fk_eafc_combofield)
    SELECT 2, '按件整理', '2' WHERE NOT EXISTS (SELECT 1 FROM tk_eafc_manager_type WHERE fid = 2);
