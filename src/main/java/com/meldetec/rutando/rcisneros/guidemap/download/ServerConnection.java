package com.meldetec.rutando.rcisneros.guidemap.download;

import android.content.Context;
import android.util.Log;

import com.meldetec.library.extensions.plist.PlistDict;
import com.meldetec.library.extensions.plist.PlistLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Conexión con el servidor
 */
public class ServerConnection implements ConnectivityListener {
    private final ArrayList<HttpRequest> requests;
    private ConnectivityMonitor connectivity;
    private int networkType;
    private boolean started, roaming;
    private URL baseUrl;
    private String serverPath, appId, textUrl, binUrl;
    private ServerConnectionListener listener;

    public ServerConnection(String configId) {
        listener = null;
        networkType = 0;

        requests = new ArrayList<HttpRequest>();
        started = false;

        connectivity = new ConnectivityMonitor();
        connectivity.setListener(this);

        loadConfig(configId);
    }

    /**
     * Construye una URL relativa a la URL base del servidor
     *
     * @param params Ruta relativa a la URL base
     * @return URL de la petición o null si la ruta está vacía o no es válida
     */
    private URL buildUrl(String params) {
        if (params == null || params.length() == 0) return null;

        URL u = null;
        try {
            u = new URL(baseUrl, params);
        } catch (MalformedURLException ignored) {
        }
        return u;
    }

    /**
     * Comprueba que se pueda construir una url específica
     */
    private String validUrl(String params) {
        return buildUrl(params) == null ? null : params;
    }

    private void notifyListener() {
        if (listener != null) listener.onStatusChanged(this, isOnline());
    }

    private void loadConfig(String configId) {
        PlistDict map = PlistLoader.getInstance().getDict(configId);
        if (map == null) Log.e("RCisneros", "Invalid server config id: " + configId);
        else {
            // inicializamos la configuración del servidor
            appId = map.getString("idApp", "23");

            // URLs de conexión
            String sBase = map.getString("hostName", "");
            serverPath = map.getString("url", "") + "/";

            try {
                baseUrl = new URL("http", sBase, "");

                // url de texto
                textUrl = validUrl(serverPath + map.getString("text_url", ""));

                // url de binarios
                binUrl = validUrl(serverPath + map.getString("bin_url", ""));
            } catch (MalformedURLException ignored) {
                baseUrl = null;
                textUrl = null;
                binUrl = null;
            }
        }
    }

    private synchronized boolean submitRequest(HttpRequest download) {
        if (!download.supportsVersion(networkType, roaming)) {
            if (download.isCacheable()) {
                synchronized (requests) {
                    requests.add(download);
                }
            } else {
                download.cancel();
                return false;
            }
        } else download.start();

        return true;
    }

    /**
     * Código de la aplicación leído de la configuración ("idApp")
     *
     * @return Id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Expande una url respecto a la ruta del servidor. La cadena devuelta es igual a \p fullPath si no empieza por '~'
     * o la concatenación de la ruta de servidor más el resto de la cadena si lo es.
     *
     * @param fullPath Cadena de texto con un ~ para sustituir
     * @return Cadena final con la ruta expandida
     */
    public String expandPath(String fullPath) {
        return fullPath != null && fullPath.startsWith("~") ? serverPath + fullPath.substring(1) : fullPath;
    }

    /**
     * Devuelve la dirección del servidor a la que hacer una petición a partir del tipo de transferencia
     *
     * @param kind Tipo de transferencia de la petición: 0 texto, otro valor binario
     * @return URL o null si no pudo ser calculada por algún motivo
     */
    URL getUrl(int kind) {
        return baseUrl == null ? null : buildUrl(kind == 0 ? textUrl : binUrl);
    }

    /**
     * Notificación de cambio de la conexión de red. Si hay conexión se inician las peticiones en espera
     * que admitan la nueva conexión.
     *
     * @param network Tipo de conexión (0 sin conexión)
     * @param roaming True si la conexión está en estado de roaming
     */
    @Override
    public void onConnectivityChanged(int network, boolean roaming) {
        synchronized (this) {
            networkType = network;
            this.roaming = roaming;
        }

        synchronized (requests) {
            if (network > 0 && requests.size() > 0) {
                Iterator<HttpRequest> it = requests.iterator();
                while (it.hasNext()) {
                    HttpRequest request = it.next();
                    if (request.supportsVersion(network, roaming)) {
                        request.start();
                        it.remove();
                    }
                }
            }
        }

        notifyListener();

        Log.i("RCisneros", "Changed Connectivity: " + network + " Roaming " + roaming);
    }

    public synchronized void start(Context context) {
        if (connectivity != null && !started && context != null) {
            connectivity.start(context);
            started = true;
            notifyListener();
        }
    }

    public void setListener(ServerConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Solicita la ejecución de una petición al servidor. Se espera a que la transferencia sea completada
     * y devuelve el éxito de la petición
     *
     * @param request Petición a enviar al servidor
     * @return True si la petición se completó con éxito
     */
    boolean execute(HttpRequest request) {
        boolean success = false;
        if (request.claim(this)) {
            request.prepareWait();
            submitRequest(request);
            success = request.awaitSuccess();
        }
        return success;
    }

    /**
     * Solicita la ejecución de una petición al servidor. Se devuelve false si ha fallado el inicio de la
     * transferencia (petición rechazada o cancelada por no admitir la conexión actual)
     *
     * @param request Petición a enviar al servidor
     * @return True si la petición se inició con éxito
     */
    public boolean submit(HttpRequest request) {
        return request.claim(this) && submitRequest(request);
    }

    /**
     * Comprueba si se puede procesar una petición. Se devuelve true si se espera que la petición vuelva a ser
     * solicitada. En caso de no poder ser procesada permitirá liberar el objeto de forma segura ya que no llegará
     * al manager. Esta función no debe ser llamada directamente por el usuaro.
     *
     * @param request Petición
     * @return True si la petición puede seguir en la cola por estar en caché, false en otro caso.
     */
    synchronized boolean tryRequest(HttpRequest request) {
        boolean cache = true;
        if (request.supportsVersion(networkType, roaming)) {
            int errorCode = request.getErrorCode();
            if (errorCode == 1) cache = false;
            else {
                // hay que reiniciar la petición
                if (errorCode != 0) request.setErrorCode(--errorCode);
                request.start();
            }
        } else {
            synchronized (requests) {
                requests.add(request);
            }
        }
        return cache;
    }

    /**
     * Comprueba si la conexión de red es válida
     *
     * @return 1 en caso de haber conexión. 0 en otro caso
     */
    public synchronized int isOnline() {
        return started && networkType != 0 ? 1 : 0;
    }

    /**
     * Tipo de conexión actual
     */
    public synchronized int getNetworkType() {
        return networkType;
    }


}
