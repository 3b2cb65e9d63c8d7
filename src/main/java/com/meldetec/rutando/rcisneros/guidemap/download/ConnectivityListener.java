package com.meldetec.rutando.rcisneros.guidemap.download;

public interface ConnectivityListener {
    /**
     * Notifica que la conectividad ha cambiado
     *
     * @param networkType Tipo de conexión (0 sin conexión)
     * @param roaming     True si el dispositivo se encuentra en roaming
     */
    void onConnectivityChanged(int networkType, boolean roaming);
}
