-- News ("Fondo" banners) database of the local content server, served by updateInfoNews / downloadNews.
-- Read by news/cache/NewsCache.java and background/BackgroundNews.java.
--
-- Language columns. BackgroundNews builds text%@, cat%@, url%@, info%@, btn%@, bannerType%@ with
-- JGTextManager.getLanguageSuffix(); NewsCache builds the button image columns imageBtn%@ / imageBtnOn%@
-- with the language codes of the info key 'languages' (and getLanguage()). This file assumes
-- getLanguage() = 'es' and getLanguageSuffix() = '_es', so: text_es ... bannerType_es, but imageBtnes.
-- If JGTextManager ends up with other values, rename these columns to match.
--
-- info: struct must equal the plist newsVersion (1), else the app takes the timestamp as 0;
-- version 2 is the load level (bannerType columns present), so NewsCache skips detectStyle;
-- timestamp (seconds) is what checkServerData sends as timestampNews.
-- Dates (inicio, fin) are seconds; isGMT 1 = UTC. style 4096 = a positioned button ("x,y,w,h" in btn).
-- png(w, h, 'rrggbb') is a function of the content server: a solid-colour PNG blob.

CREATE TABLE info(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO info VALUES
  ('struct', '1'),
  ('version', '2'),
  ('timestamp', '1735689600'),
  ('languages', 'es;en');

CREATE TABLE Fondo(
  id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT BOOL,
  text_es TEXT, text_en TEXT, cat_es TEXT, cat_en TEXT, prioridad INTEGER,
  url_es TEXT, url_en TEXT, info_es TEXT, info_en TEXT, btn_es TEXT, btn_en TEXT, style INTEGER,
  bannerType_es TEXT, bannerType_en TEXT,
  image BLOB, imageBtnes BLOB, imageBtnen BLOB, imageBtnOnes BLOB, imageBtnOnen BLOB);

INSERT INTO Fondo VALUES
  (1, 0, 4102444800, 1,
   'Bienvenido a la comarca', 'Welcome to the region', 'Novedades', 'News', 1,
   NULL, NULL, NULL, NULL, NULL, NULL, 0,
   '', '',
   png(480, 270, '3b7dd8'), NULL, NULL, NULL, NULL),
  (2, 0, 4102444800, 1,
   'Descubre la ruta del Mudéjar', 'Discover the Mudejar route', 'Rutas', 'Routes', 2,
   'showguide://1', 'showguide://1', 'Ver guía', 'See guide', '-10,-10,120,40', '-10,-10,120,40', 4096,
   '', '',
   png(480, 270, '2e9e5b'), png(120, 40, 'f2b233'), png(120, 40, 'f2b233'), png(120, 40, 'd9901a'), png(120, 40, 'd9901a')),
  (3, 0, 4102444800, 1,
   'Contenido Premium activado', 'Premium content unlocked', 'Premium', 'Premium', 3,
   NULL, NULL, NULL, NULL, NULL, NULL, 0,
   '', '',
   png(480, 270, '8e44ad'), NULL, NULL, NULL, NULL),
  (4, 0, 1262304000, 1,
   'Noticia caducada', 'Expired news', 'Novedades', 'News', 0,
   NULL, NULL, NULL, NULL, NULL, NULL, 0,
   '', '',
   png(480, 270, '999999'), NULL, NULL, NULL, NULL);

-- News package groups: banner 3 belongs to package 'premium' (activo = 1), so it shows only
-- when the user's purchases hold 'premium' (a redeem code from codes.txt).
CREATE TABLE paquetes_idx(id_paquete INTEGER PRIMARY KEY, cod_paquete TEXT, prioridad INTEGER);
INSERT INTO paquetes_idx VALUES (1, 'premium', 0);

CREATE TABLE paquetes(type INTEGER, id_paquete INTEGER, id_item INTEGER, activo INTEGER);
INSERT INTO paquetes VALUES (0, 1, 3, 1);
