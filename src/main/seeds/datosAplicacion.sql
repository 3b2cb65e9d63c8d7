-- Seed of the app database (asset datosAplicacion.db, DatabaseManager database 0), built by tools/resources.sh.
-- Schema version 7 (plist dataVersion), so ProjectManager runs no upgrade. The guest user row is the one
-- the first login starts from (login = plist invitadoLogin; an empty pass logs in by login and password).
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES ('version', '7');
CREATE TABLE users(idUser INTEGER PRIMARY KEY, login TEXT, pass TEXT, lastLogin REAL, suscription TEXT, purchases TEXT DEFAULT '');
INSERT INTO users(idUser, login, pass) VALUES (0, 'invitado', '');
CREATE TABLE favorites(id_guia INTEGER, id_user INTEGER);
CREATE TABLE download(id INTEGER PRIMARY KEY AUTOINCREMENT, idUser INTEGER, idItem INTEGER, type INTEGER,
  priority INTEGER, created REAL, fromVersion INTEGER, toVersion INTEGER, codDownload TEXT, size INTEGER,
  downloadedData BOOL, downloadedExtra BOOL, retainedExtra BOOL, canceled BOOL,
  programId TEXT, areaId TEXT, routeData INTEGER DEFAULT 0, connection INTEGER DEFAULT 0, extraSize INTEGER DEFAULT 0,
  purchasesSize INTEGER DEFAULT 0, purchases TEXT DEFAULT '', pendingPurchases TEXT DEFAULT '',
  downloadedPurchases BOOL DEFAULT 1, action TEXT DEFAULT '');
CREATE TABLE guias(id_guia INTEGER PRIMARY KEY, zMin INTEGER, zMax INTEGER, zOrig INTEGER, xOrig REAL, yOrig REAL,
  tipo INTEGER, area TEXT, map INTEGER, timeStamp REAL, dataVersion INTEGER, defaultPerfil BOOL, showPerfil BOOL,
  added BOOL, removable BOOL, retainedTiles BOOL, base TEXT, lastAccess REAL, removed BOOL DEFAULT 0,
  card TEXT DEFAULT '', openType INTEGER DEFAULT 0, cardType INTEGER DEFAULT 0, deferred BOOL DEFAULT 0);
CREATE TABLE packages(id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL,
  downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package));
