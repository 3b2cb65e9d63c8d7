-- Seed of the catalogue (asset datosProyectos.db, DatabaseManager database 1): the tables of the catalogue
-- (stubs/data/catalogue.sql) with no data and no timestamp setting, so the first sync downloads the catalogue.
-- Only the text languages are known before it.
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE Languages_v2(code TEXT PRIMARY KEY, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES ('es', 0), ('en', 0);
CREATE TABLE resources_ext(id_resource INTEGER PRIMARY KEY, external INTEGER, downloadable INTEGER, type INTEGER,
  scale REAL, data BLOB);
CREATE TABLE Program(id_program INTEGER PRIMARY KEY, id_parent INTEGER, orden INTEGER, text_es TEXT, text_en TEXT,
  textShort_es TEXT, textShort_en TEXT, class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks INTEGER,
  icon_res INTEGER, back_res INTEGER, backOn_res INTEGER, backOnAlt_res INTEGER);
CREATE TABLE Area(id_area INTEGER PRIMARY KEY, codArea TEXT, text_es TEXT, text_en TEXT, title_es TEXT, title_en TEXT,
  inLinks INTEGER);
CREATE TABLE Program_Area(id_program INTEGER, id_area INTEGER, orden INTEGER);
CREATE TABLE HeaderSenda(id_header INTEGER PRIMARY KEY, orden INTEGER);
CREATE TABLE Senda(id_senda INTEGER PRIMARY KEY, id_header INTEGER, status INTEGER, hasPreview INTEGER,
  dataVersion INTEGER, compatibleVersion INTEGER, text_es TEXT, text_en TEXT, title_es TEXT, title_en TEXT,
  areaText_es TEXT, areaText_en TEXT, id_areaText INTEGER, defaultProgram INTEGER, flags INTEGER, valoracion REAL,
  dificultad INTEGER, recorridoKm REAL, recorridoMin INTEGER, pendiente REAL, cotaMinima REAL, cotaMaxima REAL,
  pois_count INTEGER, text_count INTEGER, audio_count INTEGER, image_count INTEGER, pano_count INTEGER,
  extraData INTEGER, extraDataType INTEGER, esconderSiCaduca INTEGER, preview TEXT, classThumb TEXT,
  imagen_res INTEGER, descrip_es TEXT, descrip_en TEXT);
CREATE TABLE Area_Senda(id_area INTEGER, id_senda INTEGER, orden INTEGER);
CREATE TABLE links(id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, text_es TEXT, text_en TEXT,
  image_res INTEGER, id_area INTEGER);
CREATE TABLE paquetes(paqueteId TEXT PRIMARY KEY, suscripciones TEXT);
