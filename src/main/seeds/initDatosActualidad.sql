-- Seed of the bundled news (asset initDatosActualidad.db, DatabaseManager database 4): the news store's
-- fallback until the first news download. The Fondo table of stubs/data/news.sql, with no rows.
CREATE TABLE Fondo(
  id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT BOOL,
  text_es TEXT, text_en TEXT, cat_es TEXT, cat_en TEXT, prioridad INTEGER,
  url_es TEXT, url_en TEXT, info_es TEXT, info_en TEXT, btn_es TEXT, btn_en TEXT, style INTEGER,
  bannerType_es TEXT, bannerType_en TEXT,
  image BLOB, imageBtnes BLOB, imageBtnen BLOB, imageBtnOnes BLOB, imageBtnOnen BLOB);
