-- placeholder: to be replaced by the model's sample data
-- The catalogue (project data) database served by updateInfoData / downloadData.
-- The server reads settings.timestamp as the data version (checkServerData versionData)
-- and settings.compatible (default 1) as compatibleData.
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES ('timestamp', '1');
CREATE TABLE info(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO info VALUES ('timestamp', '1');
CREATE TABLE paquetes(paqueteId TEXT PRIMARY KEY);
INSERT INTO paquetes VALUES ('premium');
CREATE TABLE Program_Area(id_program INTEGER, id_area INTEGER);
CREATE TABLE Area_Senda(id_senda INTEGER, id_area INTEGER);
INSERT INTO Program_Area VALUES (1, 1);
INSERT INTO Area_Senda VALUES (1, 1);
