package com.meldetec.rutando.rcisneros.guidemap.download;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.user.model.User;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Descarga. Clase que permite recoger el Descargas de base de datos
 */
public class GuideDownload {
    private boolean downloadedData, downloadedExtra, downloadedPurchases, retainedExtra, extraUnknown, hasExtra;
    private File file;
    private HttpRequest request;
    private Runnable callback;
    private int result, totalSize, size, extraSize, purchasesSize, priority, type, status, connection;
    private int fromVersion, itemId, toVersion;
    private String id, codDownload;
    private long userId;
    private float progress, extraProgress, purchasesProgress;
    private GuideDownloadListener listener;
    private GuideMapDownloader map;
    private Date created;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Recupera una descarga de la base de datos. Todos los campos por defecto debe encontrrse con los
     * valores por defecto
     *
     * @param cursor Cursor de lectura seleccionado
     */
    public GuideDownload(CursorReader cursor) {
        file = null;
        callback = null;
        listener = null;
        request = null;
        status = -1;

        codDownload = cursor.getStringByName("codDownload");
        // extraSize: -1 sin parte extra, -2 parte extra de tamaño desconocido
        extraSize = cursor.getInt("extraSize", 0);
        hasExtra = extraSize != -1;
        extraUnknown = extraSize == -2;
        extraSize = Math.max(extraSize, 0);
        size = cursor.getInt("size", 0);
        purchasesSize = cursor.getInt("purchasesSize", 0);
        totalSize = size + extraSize + purchasesSize;
        id = cursor.getStringByName("id");
        userId = cursor.getLongByName("idUser");
        itemId = cursor.getIntByName("idItem");
        type = cursor.getInt("type", 0);
        created = new Date((long) (cursor.getDoubleByName("created") * 1000));
        fromVersion = cursor.getInt("fromVersion", -1);
        toVersion = cursor.getIntByName("toVersion");
        downloadedData = cursor.getBooleanByName("downloadedData");
        downloadedExtra = cursor.getBooleanByName("downloadedExtra");
        downloadedPurchases = cursor.getBooleanByName("downloadedPurchases");
        retainedExtra = cursor.getBooleanByName("retainedExtra");
        connection = cursor.getIntByName("connection");
        map = null;
        if (cursor.getBooleanByName("canceled"))
            setResult(-1);
        else setResult(computeStatus()); // nueva descarga
    }

    /**
     * Crea una descarga a instalar o actualizar a partir de una descarga rcisneros
     * que puede ser modificado posteriormente con la respueta al comando de descarga
     *
     * @param cache Descarga
     * @param user  Usuario que recibe la descarva
     */
    private GuideDownload(RouteCache cache, User user) {
        file = null;
        callback = null;
        listener = null;
        request = null;
        result = 0;
        status = -1;
        type = 0;
        created = new Date();
        userId = user.getIdUser();
        itemId = cache.getResource();
        fromVersion = cache.getDbDataVersion();
        toVersion = cache.getDataVersion();
        codDownload = "";
        hasExtra = false;
        downloadedData = false;
        downloadedExtra = false;
        downloadedPurchases = false;
        retainedExtra = false;
        connection = 1;

        map = null;
    }

    private HttpRequest createRequest(String command, String host, User user) {
        HashMap<String, String> params = HttpRequest.createParams(new String[]{
                "tipo", command,
                "id", host,
                "idUser", String.valueOf(user.getIdUser()),
                "install_code", user.getInstallCode(),
                "codDescarga", codDownload
        });
        request = new HttpRequest(0, 1, params);
        request.setErrorCode(0);
        return request;
    }

    /**
     * Crea una descarga con valores por defecto a partir de la información de Resource.
     * Guarda el último id de fila en la base de datos en Downloads.id si ha
     * sido capaz de insertarla
     *
     * @param cache      Descarga
     * @param user       Usuario a insertar la descarga
     * @param connection Tipo de conexión a la que se quiere realizar la descarga
     * @return GuideDownload creada o null en caso de no ser así
     */
    public static GuideDownload create(RouteCache cache, User user, int connection) {
        GuideDownload download = null;
        JGDatabase database = DatabaseManager.getInstance().getDatabase(0);
        if (database != null && database.open()) {
            download = new GuideDownload(cache, user);

            CursorReader cursor = database.query("SELECT COALESCE(MAX(priority) + 1,0) from Download");
            download.priority = cursor.moveToNext() ? cursor.getInt(0) : 0;
            download.connection = connection;
            cursor.close();

            ContentValues values = new ContentValues(12);
            values.put("idUser", download.userId);
            values.put("idItem", download.itemId);
            values.put("type", download.type);
            values.put("priority", download.priority);
            values.put("created", download.created.getTime() * 0.001);
            values.put("fromVersion", download.fromVersion);
            values.put("toVersion", download.toVersion);
            values.put("downloadedData", download.downloadedData ? 1 : 0);
            values.put("downloadedExtra", download.downloadedExtra ? 1 : 0);
            values.put("downloadedPurchases", download.downloadedPurchases ? 1 : 0);
            values.put("retainedExtra", download.retainedExtra ? 1 : 0);
            values.put("canceled", download.result == -1 ? 1 : 0);
            values.put("connection", download.connection);

            long id = database.insert("download", values);
            if (id > -1) download.id = String.valueOf(id);
            database.close();

            cache.setMiniCard(download);
        }
        return download;
    }

    private void executeUpdate(String sql, Object[] parameters) {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(0);
        if (database != null && database.open()) {
            database.execSQL(sql, parameters);
            database.close();
        }
    }

    private int getConnectionType() {
        return connection == -1 ? 3 : connection;
    }

    /**
     * Comando de descarga del mapa. Los valores de la descarga deben estar calculados con los de la respuesta
     * al mapa. El GuideMapDownloader principal debe llamar a markDataDownloaded() al completarse correctamente.
     *
     * @param user Usuario que comienza la descarga
     * @return Petición o null si no tiene un grupo de descarga de mapa asociado
     */
    public HttpRequest mapRequest(String user) {
        HttpRequest download;
        if (map == null) download = null;
        else {
            HashMap<String, String> params = HttpRequest.createParams(new String[]{
                    "tipo", "urlMapDownload",
                    "id", user,
                    "idMap", String.valueOf(map.getMapId())
            });
            request = new HttpRequest(0, 1, params);
            request.setErrorCode(0);
            download = request;
        }

        return download;
    }

    /**
     * Comando de descarga de obtención de información de la guía
     *
     * @param user Usuario que comienza la descarga
     * @return Petición
     */
    public HttpRequest guideInfoRequest(String user, User userdata) {
        HashMap<String, String> params = HttpRequest.createParams(new String[]{
                "tipo", "getDownloadInfoGuide",
                "id", user,
                "idItem", String.valueOf(itemId),
                "idUser", String.valueOf(userdata.getIdUser()),
                "install_code", userdata.getInstallCode(),
                "fullVersion", "0",
                "fromDataVersion", String.valueOf(fromVersion),
                "toDataVersion", String.valueOf(toVersion),
        });
        request = new HttpRequest(0, 1, params);
        request.setErrorCode(0);
        return request;
    }

    /**
     * Comando de descarga de descarga de la guía
     *
     * @param user Nombre de la guía
     * @param userdata Usuario que comienza la descarga
     * @return Petición
     */
    public HttpRequest guideDownloadRequest(String user, User userdata, File file) {
        HashMap<String, String> params = HttpRequest.createParams(new String[]{
                "tipo", "downloadGuide",
                "id", user,
                "idUser", String.valueOf(userdata.getIdUser()),
                "install_code", userdata.getInstallCode(),
                "codDescarga", codDownload
        });

        request = new HttpRequest(1, getConnectionType(), params);
        request.setErrorCode(0);
        request.setOutputFile(file);
        request.setResume(true);
        return request;
    }

    /**
     * Actualiza el progreso de la descarga.
     *
     * @param part Progreso [0 - 1]
     */
    public void setProgress(float part) {
        progress = part;
        if (listener != null) listener.onProgress(this);
    }

    /**
     * Establece el resultado de la descarga y lo notifica al listener en el hilo principal
     *
     * @param newResult Resultado de la descarga
     */
    public void setResult(final int newResult) {
        result = newResult;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onResult(GuideDownload.this, newResult);
                }
            });
        } else {
            if (listener != null) listener.onResult(this, newResult);
        }
    }

    /**
     * Actualiza los datos de la descarga a partir de la respuesta del servidor y los guarda en base de datos
     */
    public void updateFromResponse(ServerResponse response) {
        String purchases = response.getString("compras", "");
        codDownload = response.getString("codDescarga", "");

        size = response.getInt("tamDescarga", 0);
        extraSize = response.getInt("tamDescargaExtra", 0);
        purchasesSize = response.getInt("tamDescargaCompras", 0);
        hasExtra = extraSize != -1;
        extraUnknown = extraSize == -2;
        if (extraSize > 0) extraSize = Math.round(1.5f * extraSize);
        else if (extraSize == 0) extraSize = size;
        totalSize = size + extraSize + purchasesSize;

        // reiniciamos el progreso
        progress = 0;
        extraProgress = 0;
        purchasesProgress = 0;

        if (response.getBoolean("isFullVersion", true)) fromVersion = -1;

        executeUpdate("UPDATE download SET codDownload = ?, size = ?, extraSize = ?,purchasesSize = ?, purchases= ?, pendingPurchases=?, fromVersion = ?  WHERE id = ?",
                new Object[]{codDownload, size, extraSize, purchasesSize, purchases, purchases, fromVersion, id});
        setResult(3);
    }

    /**
     * Configura el listener de eventos para la descarga
     *
     * @param listener Listener de eventos
     */
    public void setListener(GuideDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Establece el puntero a su grupo de descarga de mapa asociado
     *
     * @param downloader Grupo de descarga
     */
    public void setMap(GuideMapDownloader downloader) {
        map = downloader;
    }

    /**
     * Puntero a la información binaria recibida
     *
     * @param file Fichero con la información
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Acción a ejecutar al establecer el tipo de conexión de la descarga
     *
     * @param callback Acción a ejecutar
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Indica si se retiene la versión para la descarga extra
     *
     * @param code True si se retiene
     */
    void setRetainedExtra(boolean code) {
        retainedExtra = code;
    }

    /**
     * Indica si la descarga es de la versión completa
     */
    public boolean isFullVersion() {
        return fromVersion == -1;
    }

    /**
     * Comando de descarga de check de descarga
     *
     * @param user Código de la descarga
     * @param userdata Usuario que comienza la descarga
     * @return Petición
     */
    public HttpRequest downloadedRequest(String user, User userdata) {
        return createRequest("downloadedGuide", user, userdata);
    }

    /**
     * Actualiza el progreso de la descarga extra.
     *
     * @param extra Progreso de la descarga [0 - 1]
     */
    public void setExtraProgress(float extra) {
        extraProgress = extra;
        if (listener != null) listener.onProgress(this);
    }

    /**
     * Establece el tipo de conexión global de la descarga
     *
     * @param connection Nuevo tipo de conexión de red
     */
    public void setConnection(int connection) {
        if (this.connection != connection) {
            this.connection = connection;
            executeUpdate("UPDATE download SET connection = ? WHERE id = ?", new Object[]{connection, id});
        }

        if (callback != null) callback.run();
    }

    public boolean isRunnable() {
        return true;
    }

    /**
     * Obtiene el resultado de la descarga
     *
     * @return Resultado de la descarga
     */
    public int getResult() {
        return result;
    }

    /**
     * Comando de descarga de check de descarga de las compras
     *
     * @param user Código de la descarga
     * @param userdata Usuario que comienza la descarga
     * @return Petición
     */
    public HttpRequest downloadedPurchasesRequest(String user, User userdata) {
        return createRequest("downloadedPurchasesGuide", user, userdata);
    }

    /**
     * Actualiza el progreso de la descarga de las compras.
     *
     * @param purchases Progreso de la descarga [0 - 1]
     */
    public void setPurchasesProgress(float purchases) {
        purchasesProgress = purchases;
        if (listener != null) listener.onProgress(this);
    }

    /**
     * Actualiza el estado de una descarga y lo notifica al listener
     *
     * @param newStatus Nuevo estado
     */
    public void setStatus(final int newStatus) {
        if (status != newStatus) {
            status = newStatus;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onStatus(GuideDownload.this, newStatus);
                }
            });
        }
    }

    /**
     * Comando de descarga de check de descarga extra
     *
     * @param user Código de la descarga
     * @param userdata Usuario que comienza la descarga
     * @return Petición
     */
    public HttpRequest downloadedExtraRequest(String user, User userdata) {
        return createRequest("downloadedExtraGuide", user, userdata);
    }

    /**
     * Marca la descarga como completada. Puede ser llamado desde cualquier hilo y volverá haber llamado al listener
     */
    public void markDataDownloaded() {
        if (progress < 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgress(1);
                }
            });
        }

        downloadedData = true;
        executeUpdate("UPDATE download SET downloadedData = 1 WHERE id = ?", new Object[]{id});
        setResult(computeStatus());
    }

    /**
     * Marca las compras de la descarga como completada. Puede ser llamado desde cualquier hilo y volverá haber llamado
     * al listener
     */
    public void markPurchasesDownloaded() {
        purchasesProgress = 1;
        downloadedPurchases = true;
        executeUpdate("UPDATE download SET downloadedPurchases = 1, pendingPurchases = '' WHERE id = ?", new Object[]{id});
        setResult(computeStatus());
    }

    /**
     * Marca la descarga extra como completada. Puede ser llamado desde cualquier hilo y volverá haber llamado al listener
     */
    public void markExtraDownloaded() {
        extraProgress = 1;
        downloadedExtra = true;
        executeUpdate("UPDATE download SET downloadedExtra = 1 WHERE id = ?", new Object[]{id});
        setResult(computeStatus());
    }

    /**
     * Comprueba si la descarga de datos está completada
     *
     * @return True si los datos se han recibido
     */
    public boolean isDataDownloaded() {
        return downloadedData;
    }

    /**
     * Versión retenida para obtener el extra
     *
     * @return True si se ha retenido la versión para la descarga extra
     */
    public boolean isRetainedExtra() {
        return retainedExtra;
    }

    /**
     * El tamaño de la descarga tiene una zona extra de datos (descarga de otro tipo de recursos, por ejemplo
     * imágenes)
     *
     * @return True si hay parte extra, False si no tiene parte adicional
     */
    public boolean hasExtraData() {
        return hasExtra;
    }

    /**
     * Tienen tamaño extra pero es desconocido
     *
     * @return True si es desconocido
     */
    public boolean isExtraUnknown() {
        return extraUnknown;
    }

    /**
     * Devuelve el tamaño total de la descarga a tener en cuenta para el completado
     *
     * @return Bytes totales de la descarga
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Devuelve el tamaño en bytes de la descarga principal (este tamaño no incluye las descargas
     * de recursos adicionales como imágenes)
     */
    public int getSize() {
        return size;
    }

    /**
     * Obtiene el tipo de conexión actual de la descarga.
     */
    public int getConnection() {
        return connection;
    }

    /**
     * Devuelve el total de los bytes descargados
     *
     * @return Bytes descargados
     */
    public int getProgressBytes() {
        return (int) (size * progress + extraSize * extraProgress + purchasesSize * purchasesProgress);
    }

    /**
     * Calcula el valor que corresponde al estado de descarga de los comandos de descarga y actualización:
     * 0 sin código de descarga, 3 datos pendientes, 4 compras pendientes, 5 extra pendiente, 6 completada.
     *
     * @return Estado de la descarga
     */
    public int computeStatus() {
        return codDownload.length() == 0 ? 0
                : !downloadedData ? 3
                : !downloadedPurchases ? 4
                : !downloadedExtra ? 5
                : 6;
    }

    public String getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    public int getStatus() {
        return status;
    }

    public String getCodDownload() {
        return codDownload;
    }

    public int getToVersion() {
        return toVersion;
    }

    public double getCreatedTime() {
        return created.getTime() * 0.001;
    }

    public boolean hasCodDownload() {
        return codDownload.length() != 0;
    }

    public GuideMapDownloader getMap() {
        return map;
    }

    public File getFile() {
        return file;
    }

    public boolean cancel() {
        boolean canceled = result != -1;
        if (canceled) {
            setResult(-1);

            // cancelamos la descarga. Si todavía no se ha iniciado la borramos directamente
            executeUpdate(hasCodDownload() ? "UPDATE download SET canceled = 1 WHERE id = ?" :
                    "DELETE FROM download WHERE id = ?",
                    new Object[]{id});
        }

        // eliminamos su descarga actual
        if (file != null && file.exists()) {
            if (!file.delete()) Log.e("JGGuideDownload", "unable to delete file " + file);
            file = null;
        }

        if (request != null) request.cancel();
        if (map != null) map.pause();
        return canceled;
    }
}
