-- The catalogue (project data, the app's datosProyectos.db) served by updateInfoData / downloadData and read by
-- manager/project/ProjectStore, level/model (Navigator, Area, GuideItem, GuidePackage) and map/guide/RouteCache.
-- The server reads settings.timestamp as the data version and settings.compatible (default 1) as compatibleData.
-- One program (3) with a subprogram (4); areas 1 (free), 2 (premium) and 3 (the user's favourites, codArea AD-FAV);
-- guides 1 (the sample guide of guide-1.sql), 2 and 12; packages Premium (area 2, redeemed by the codes in
-- codes.txt) and Trial (guide 12). Texts come in es and en (Languages_v2).
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES ('timestamp', '1');

CREATE TABLE Languages_v2(code TEXT PRIMARY KEY, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES ('es', 0), ('en', 0);

CREATE TABLE resources_ext(id_resource INTEGER PRIMARY KEY, external INTEGER, downloadable INTEGER, type INTEGER,
  scale REAL, data BLOB);
INSERT INTO resources_ext VALUES
  (101, 0, 0, 0, 1, png(96, 64, '2e7d32')),
  (102, 0, 0, 0, 1, png(96, 64, 'c62828')),
  (103, 0, 0, 0, 1, png(96, 64, '1565c0')),
  (110, 0, 0, 0, 1, png(320, 160, 'ef6c00')),
  (111, 0, 0, 0, 1, png(320, 160, '6a1b9a'));

-- Top-level programs have id_parent 0; with no SubProgram table the children come from id_parent.
CREATE TABLE Program(id_program INTEGER PRIMARY KEY, id_parent INTEGER, orden INTEGER, text_es TEXT, text_en TEXT,
  textShort_es TEXT, textShort_en TEXT, class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks INTEGER,
  icon_res INTEGER, back_res INTEGER, backOn_res INTEGER, backOnAlt_res INTEGER);
INSERT INTO Program VALUES
  (3, 0, 1, 'Rutas de la comarca', 'Routes of the region', 'Rutas de la comarca|Rutas', 'Routes of the region|Routes',
   'prg_main', 'head_main', 3368601, 16777215, 1, 0, 0, 0, 0),
  (4, 3, 1, 'Rutas a pie', 'Walking routes', 'Rutas a pie|A pie', 'Walking routes|Walking',
   'prg_turistico', 'head_turistico', 3381555, 16777215, 1, 0, 0, 0, 0);

CREATE TABLE Area(id_area INTEGER PRIMARY KEY, codArea TEXT, text_es TEXT, text_en TEXT, title_es TEXT, title_en TEXT,
  inLinks INTEGER);
INSERT INTO Area VALUES
  (1, 'AD-LIBRE', 'Rutas libres', 'Free routes', 'Libres', 'Free', 1),
  (2, 'AD-PREMIUM', 'Rutas premium', 'Premium routes', 'Premium', 'Premium', 1),
  (3, 'AD-FAV', 'Mis rutas favoritas', 'My favourite routes', 'Favoritas', 'Favourites', 1);

CREATE TABLE Program_Area(id_program INTEGER, id_area INTEGER, orden INTEGER);
INSERT INTO Program_Area VALUES (3, 1, 1), (3, 2, 2), (3, 3, 3), (4, 1, 1);

CREATE TABLE HeaderSenda(id_header INTEGER PRIMARY KEY, orden INTEGER);
INSERT INTO HeaderSenda VALUES (1, 1);

-- status is recomputed on every load (ProjectStore.updateRouteStatus) from datosAplicacion.db guias.
CREATE TABLE Senda(id_senda INTEGER PRIMARY KEY, id_header INTEGER, status INTEGER, hasPreview INTEGER,
  dataVersion INTEGER, compatibleVersion INTEGER, text_es TEXT, text_en TEXT, title_es TEXT, title_en TEXT,
  areaText_es TEXT, areaText_en TEXT, id_areaText INTEGER, defaultProgram INTEGER, flags INTEGER, valoracion REAL,
  dificultad INTEGER, recorridoKm REAL, recorridoMin INTEGER, pendiente REAL, cotaMinima REAL, cotaMaxima REAL,
  pois_count INTEGER, text_count INTEGER, audio_count INTEGER, image_count INTEGER, pano_count INTEGER,
  extraData INTEGER, extraDataType INTEGER, esconderSiCaduca INTEGER, preview TEXT, classThumb TEXT,
  imagen_res INTEGER, descrip_es TEXT, descrip_en TEXT);
INSERT INTO Senda VALUES
  (1, 1, 0, 0, 1, 1, 'Ruta del Agua', 'Water route', 'Agua', 'Water', '', '', 1, 3, 0, 4, 1, 3.5, 60, 2, 830, 870,
   4, 3, 0, 1, 1, 1, 0, 0, '', '', 101, '', ''),
  (2, 1, 0, 0, 1, 1, 'Ruta del Castillo', 'Castle route', 'Castillo', 'Castle', '', '', 2, 3, 0, 5, 2, 8.2, 150, 5,
   840, 960, 6, 6, 2, 4, 0, 1, 0, 0, '', '', 102, '', ''),
  (12, 1, 0, 0, 1, 1, 'Ruta de los Molinos', 'Mills route', 'Molinos', 'Mills', '', '', 1, 3, 0, 3, 1, 5.0, 90, 1,
   820, 850, 5, 5, 0, 2, 0, 1, 0, 0, '', '', 103, '', '');

CREATE TABLE Area_Senda(id_area INTEGER, id_senda INTEGER, orden INTEGER);
INSERT INTO Area_Senda VALUES (1, 1, 1), (1, 12, 2), (2, 2, 1);

-- The menu gallery shows group "main"; a text holds "title\nsubtitle", id_area the area a tap opens.
CREATE TABLE links(id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, text_es TEXT, text_en TEXT,
  image_res INTEGER, id_area INTEGER);
INSERT INTO links VALUES
  (1, 'main', 1, 'Rutas libres' || char(10) || 'Descárgalas y recorre la comarca',
   'Free routes' || char(10) || 'Download them and walk the region', 110, 1),
  (2, 'main', 2, 'Rutas premium' || char(10) || 'Con el paquete Premium',
   'Premium routes' || char(10) || 'With the Premium package', 111, 2);

-- suscripciones: the guides of the package, in the subscription XML (SubscriptionList, read without dates).
CREATE TABLE paquetes(paqueteId TEXT PRIMARY KEY, suscripciones TEXT);
INSERT INTO paquetes VALUES
  ('Premium', '<s><x area="2"/></s>'),
  ('Trial', '<s><x guia="12"/></s>');
