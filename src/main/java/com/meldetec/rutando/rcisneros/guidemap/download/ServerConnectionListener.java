package com.meldetec.rutando.rcisneros.guidemap.download;

public interface ServerConnectionListener {
    // Recibe una notificación de un cambio en la conexión de red. networkType tiene el
    // valor obtenido al llamar a ServerConnection.isOnline()

    /**
     * Esta función es llamada al detectarse un cambio en la conectividad a red. El monitoreo se debe haber comenzado
     * llamando a ServerConnection.start(Context).
     *
     * @param connection  Conexión con el servidor que ha notificado el cambio
     * @param networkType Tipo de conexión
     */
    void onStatusChanged(ServerConnection connection, int networkType);
}
