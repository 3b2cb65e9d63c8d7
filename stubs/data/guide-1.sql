-- Sample guide database (guide id 1, "Ruta del Agua"), served by getDownloadInfoGuide / downloadGuide
-- and installed by ProjectManager.installGuide, which copies the settings into the guias row of the app
-- database that GuideMap reads. Coordinates are Web-Mercator metres. Texts come in es and en.
-- Images are png(w, h, 'rrggbb') blobs in resources_ext; XML resources are UTF-8 blobs.
-- tipo 1: a map guide whose tile database (map 0) GuideMap holds open.
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES
  ('idGuia', '1'),
  ('map', '0'),
  ('area', '<areas><area xmin="-542125.92" ymin="5192789.11" xmax="-539342.93" ymax="5195194.16" zmin="12" zmax="16" radio="0" clip="true"/></areas>'),
  ('zMin', '12'),
  ('zMax', '16'),
  ('zOrig', '14'),
  ('xOrig', '-540790.09'),
  ('yOrig', '5193991.56'),
  ('tipo', '1'),
  ('perfil', '0'),
  ('showPerfil', '1'),
  ('defaultCard', ''),
  ('cardType', '-1');

CREATE TABLE languages(code TEXT, id_lang INTEGER);
INSERT INTO languages VALUES ('es', 1), ('en', 2);
-- services 139264: follow the position with real (8192) and simulated (131072) GPS
CREATE TABLE modes(id INTEGER PRIMARY KEY, services INTEGER);
INSERT INTO modes VALUES (1, 139264);
-- LanguageFilter: the card f3 has no English text
CREATE TABLE languages_filter(kind INTEGER, id TEXT, code TEXT);
INSERT INTO languages_filter VALUES (3, 'f3', 'en');

CREATE TABLE resources_ext(id_resource INTEGER PRIMARY KEY, external INTEGER, downloadable INTEGER, type INTEGER, scale REAL, data BLOB);
-- icons (type 0): map icons, panorama sprites (gl = 1) and a cartography icon
INSERT INTO resources_ext VALUES
  (101, 0, 0, 0, 1, png(24, 24, 'c62828')),
  (102, 0, 0, 0, 1, png(24, 24, '1565c0')),
  (111, 0, 0, 0, 1, png(16, 16, 'e57373')),
  (112, 0, 0, 0, 1, png(16, 16, 'b71c1c')),
  (113, 0, 0, 0, 1, png(16, 16, '64b5f6')),
  (114, 0, 0, 0, 1, png(16, 16, '0d47a1')),
  (115, 0, 0, 0, 1, png(16, 16, 'ffffff')),
  (116, 0, 0, 0, 1, png(16, 16, 'ffeb3b')),
  (117, 0, 0, 0, 1, png(16, 16, '424242')),
  (118, 0, 0, 0, 1, png(16, 16, 'f57f17')),
  (119, 0, 0, 0, 1, png(16, 16, '9e9e9e')),
  (120, 0, 0, 0, 1, png(16, 16, '616161')),
  (121, 0, 0, 0, 1, png(20, 20, '6a1b9a'));
-- images: p1's minicard image, the card images i1 and i2 and the map reference
INSERT INTO resources_ext VALUES
  (201, 0, 0, 0, 1, png(64, 48, '8d6e63')),
  (202, 0, 0, 0, 1, png(120, 80, '4e342e')),
  (203, 0, 0, 0, 1, png(120, 80, '0277bd')),
  (501, 0, 0, 0, 1, png(64, 56, 'a5d6a7'));
-- the card text of p1 (type 5, HTML)
INSERT INTO resources_ext VALUES
  (301, 0, 0, 5, 1, CAST('<html><head><!--template--></head><body><h1>Museo del Agua</h1><p>Antiguo molino harinero junto al canal.</p></body></html>' AS BLOB));
-- the route: its points (type 10), their zoom levels (type 8) and the POIs along it (type 9)
INSERT INTO resources_ext VALUES
  (401, 0, 0, 10, 1, CAST('<root nver="4" v="1" minV="0.5" maxV="5"><pt x="-541500" y="5194800" z="900" dh="0" d="0"/><pt x="-540700" y="5194100" z="880" dh="1063" d="-2"/><pt x="-540200" y="5193700" z="860" dh="1703" d="-3"/><pt x="-539800" y="5193200" z="850" dh="2343" d="-2"/></root>' AS BLOB)),
  (402, 0, 0, 8, 1, CAST('<root><niv zoom="12" nver="2"><pt i="0"/><pt i="3"/></niv><niv zoom="14" nver="4"><pt i="0"/><pt i="1"/><pt i="2"/><pt i="3"/></niv></root>' AS BLOB)),
  (403, 0, 0, 9, 1, CAST('<root><pt poi="p2"/><pt poi="p1"/><pt poi="p3"/></root>' AS BLOB));
-- the audio of p1 and its card f1 (type 1), sent as a blob: the app exports it to its file beside the guide when read
INSERT INTO resources_ext VALUES (701, 0, 0, 1, 1, X'00');
-- the six faces of p2's panoramas (type 11, exported to files beside the database when read)
INSERT INTO resources_ext VALUES
  (601, 0, 0, 11, 1, png(64, 64, '81d4fa')),
  (602, 0, 0, 11, 1, png(64, 64, 'a5d6a7')),
  (603, 0, 0, 11, 1, png(64, 64, 'ffe082')),
  (604, 0, 0, 11, 1, png(64, 64, 'ef9a9a')),
  (605, 0, 0, 11, 1, png(64, 64, 'e3f2fd')),
  (606, 0, 0, 11, 1, png(64, 64, '795548'));

CREATE TABLE iconos(id TEXT PRIMARY KEY, image_res INTEGER, gl INTEGER, height INTEGER, offsetX REAL, offsetY REAL, rotate INTEGER);
INSERT INTO iconos VALUES
  ('museo', 101, 0, 24, 0, 0, 0),
  ('mirador', 102, 0, 24, 0, 0, 0),
  ('museo_ra', 111, 1, 16, 0, 0, 0),
  ('museo_ra_selec', 112, 1, 16, 0, 0, 0),
  ('mirador_ra', 113, 1, 16, 0, 0, 0),
  ('mirador_ra_selec', 114, 1, 16, 0, 0, 0),
  ('ra_final', 115, 1, 16, 0, 0, 0),
  ('ra_final_selec', 116, 1, 16, 0, 0, 0),
  ('ra_base_textos', 117, 1, 16, 0, 0, 0),
  ('ra_base_textos_selec', 118, 1, 16, 0, 0, 0),
  ('ra_flecha_arr', 119, 1, 16, 0, 0, 0),
  ('ra_flecha_abj', 120, 1, 16, 0, 0, 0),
  ('aparcamiento', 121, 0, 20, 0, 0, 0);

-- p4 has no location, so it is not on the map
CREATE TABLE pois(id TEXT PRIMARY KEY, icono TEXT, ficha TEXT, tipo TEXT, orden INTEGER, titulo_es TEXT, titulo_en TEXT,
  info_es TEXT, info_en TEXT, x REAL, y REAL, zoom REAL, zoom_min REAL, zoom_max REAL, coordenadas INTEGER, oculto INTEGER,
  imagen_res INTEGER, audio_es INTEGER, audio_en INTEGER);
INSERT INTO pois VALUES
  ('p1', 'museo', 'f1', 'museo', 2, 'Museo del Agua', 'Water Museum', 'Molino del siglo XVIII', 'An 18th-century mill',
   -540700, 5194100, 16, 12, -1, 1, 0, 201, 701, 701),
  ('p2', 'mirador', 'f2', 'mirador', 1, 'Mirador de la Peña', 'Peña lookout', 'Vista del valle', 'View over the valley',
   -541500, 5194800, 15, 12, -1, 0, 0, 0, 0, 0),
  ('p3', 'museo', 'f3', 'patrimonio', 3, 'Ermita de San Pedro', 'San Pedro chapel', 'Románico', 'Romanesque',
   -539800, 5193200, 16, 13, -1, 0, 0, 0, 0, 0),
  ('p4', 'mirador', '', 'agua', 4, 'Fuente Vieja', 'Old fountain', '', '',
   NULL, NULL, NULL, -1, -1, 0, 0, 0, 0, 0);

CREATE TABLE pois_fichas(id TEXT PRIMARY KEY, ficha TEXT, imageCount INTEGER, panoCount INTEGER, audio_es INTEGER, audio_en INTEGER,
  altura REAL, useLocation INTEGER, longitud REAL, latitud REAL, icono TEXT, titulo_es TEXT, titulo_en TEXT, tipo_es TEXT, tipo_en TEXT,
  categoria_es TEXT, categoria_en TEXT, metadata_es TEXT, metadata_en TEXT, pano TEXT, imagenes TEXT, videos TEXT);
INSERT INTO pois_fichas VALUES
  ('f1', 'vistaFicha', 2, 0, 701, 701, 880, 1, -4.8572, 42.2090, 'museo', 'Museo del Agua', 'Water Museum', 'Museo', 'Museum',
   'Patrimonio', 'Heritage', 'm1', 'm1', '', '<imagenes><img id_imagen="i1"/><img id_imagen="i2"/></imagenes>', ''),
  ('f2', 'vistaFicha360', 0, 2, 0, 0, 900, 1, -4.8644, 42.2137, 'mirador', 'Mirador de la Peña', 'Peña lookout', 'Mirador', 'Lookout',
   'Naturaleza', 'Nature', '', '',
   '<panos><pano titulo_es="Vista desde el mirador" titulo_en="View from the lookout" caras="601,602,603,604,605,606" fov="60" rangoMin="30" rangoMax="90" x="-541500" y="5194800" vision="3000" items="1"><poi id="p1" offsetz="10"/><poi id="p4" excluir="1"/></pano>'
   || '<pano titulo_es="Vista hacia la ermita" titulo_en="View towards the chapel" caras="601,602,603,604,605,606" x="-541400" y="5194700" items="2"><poi id="p3"/></pano></panos>',
   '', ''),
  ('f3', 'vistaFicha', 0, 0, 0, 0, -9990, 0, 0, 0, 'museo', 'Ermita de San Pedro', '', 'Ermita', '',
   'Patrimonio', '', '', '', '', '', '');

CREATE TABLE pois_imagenes(id TEXT PRIMARY KEY, image_res INTEGER, masinfo_es TEXT, masinfo_en TEXT, metadata_es TEXT, metadata_en TEXT,
  descrip_es TEXT, descrip_en TEXT, titulo_es TEXT, titulo_en TEXT, autor_es TEXT, autor_en TEXT, gps TEXT);
INSERT INTO pois_imagenes VALUES
  ('i1', 202, '', '', 'm1', 'm1', 'La rueda del molino', 'The mill wheel', 'Sala del molino', 'Mill room',
   'Archivo municipal', 'Town archive', '-4.8572;42.2090'),
  ('i2', 203, '', '', 'm1', 'm1', 'El canal', 'The canal', 'Canal del molino', 'Mill canal', 'Archivo municipal', 'Town archive', '');

CREATE TABLE pois_metadata(id TEXT PRIMARY KEY, emptyHead INTEGER, head_res INTEGER, html_res INTEGER);
INSERT INTO pois_metadata VALUES ('m1', 1, 0, 301);

CREATE TABLE sendas(id INTEGER PRIMARY KEY, color INTEGER, estilo TEXT, puntos_res INTEGER, niveles_res INTEGER, camino_res INTEGER);
INSERT INTO sendas VALUES (1, 0x2E7D32, '4|12|0|0;8|16|0|0', 401, 402, 403);

CREATE TABLE accesos(id INTEGER PRIMARY KEY, nombre_es TEXT, nombre_en TEXT, poi TEXT);
INSERT INTO accesos VALUES (1, 'Acceso desde el aparcamiento', 'Access from the car park', 'p1');

CREATE TABLE obj_carto(icono TEXT, zoom_min REAL, zoom_max REAL, intervalos TEXT, tipo INTEGER, xp REAL, yp REAL, ag REAL);
INSERT INTO obj_carto VALUES ('aparcamiento', 13, -1, '', 0, -540600, 5194000, 0);

CREATE TABLE mapRef("default" INTEGER, xmin_ref REAL, ymin_ref REAL, xmax_ref REAL, ymax_ref REAL, routeId INTEGER, mapa_ref_res INTEGER);
INSERT INTO mapRef VALUES (1, -542125.92, 5192789.11, -539342.93, 5195194.16, 1, 501);
