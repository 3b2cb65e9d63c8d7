-- placeholder: to be replaced by the model's sample data
-- One guide database (guide id 1), served by getDownloadInfoGuide / downloadGuide.
-- The download chain reads these settings (ProjectManager.installGuide/loadSettings, GuideMapDownloader):
-- idGuia, map (>= 0: map guide with tiles, < 0: no map), area (XML, Web-Mercator metres, zmin..zmax
-- give the tiles to fetch), zMin, zMax, zOrig, xOrig, yOrig, tipo, perfil, showPerfil, defaultCard, cardType.
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES
  ('idGuia', '1'),
  ('map', '0'),
  ('area', '<xml><area xmin="-542125.92" ymin="5192789.11" xmax="-539342.93" ymax="5195194.16" zmin="12" zmax="16" radio="0" clip="1"><rect xtl="-542125.92" ytl="5195194.16" xtr="-539342.93" ytr="5195194.16" xbr="-539342.93" ybr="5192789.11" xbl="-542125.92" ybl="5192789.11"/></area></xml>'),
  ('zMin', '12'),
  ('zMax', '16'),
  ('zOrig', '14'),
  ('xOrig', '-540790.09'),
  ('yOrig', '5193991.56'),
  ('tipo', '0'),
  ('perfil', '0'),
  ('showPerfil', '1'),
  ('defaultCard', ''),
  ('cardType', '-1');
CREATE TABLE iconos(id TEXT PRIMARY KEY, image BLOB);
INSERT INTO iconos VALUES ('poi', png(32, 32, 'cc3333'));
CREATE TABLE pois_fichas(id TEXT PRIMARY KEY, ficha TEXT);
INSERT INTO pois_fichas VALUES ('p1', 'vistaFicha');
