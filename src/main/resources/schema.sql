CREATE TABLE t_bd_customergroupdetail (fid BIGINT PRIMARY KEY, fcustomerid BIGINT, fstandardid BIGINT, fgroupid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bd_suppliergroupdetail (fid BIGINT PRIMARY KEY, fsupplierid BIGINT, fstandardid BIGINT, fgroupid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bd_materialgroupdetail (fid BIGINT PRIMARY KEY, fmaterialid BIGINT, fstandardid BIGINT, fgroupid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bd_customergroup (fid BIGINT PRIMARY KEY, fparentid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bd_suppliergroup (fid BIGINT PRIMARY KEY, fparentid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bd_materialgroup (fid BIGINT PRIMARY KEY, fparentid BIGINT, fcreateorgid BIGINT);
