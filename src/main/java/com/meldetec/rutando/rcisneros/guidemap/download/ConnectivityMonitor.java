/*
 * Tracks the active network through a receiver registered for connectivity broadcasts. It maps
 * that network to a level from 0 to 3 plus a roaming flag and pushes each change to one listener.
 * start() must be called with a Context before any notification is sent. It calls stop() first and
 * then evaluates the current network at once. stop() unregisters the receiver and drops the
 * Context.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Monitor de conectividad que es notificado para comunicar al listener.
 */
public class ConnectivityMonitor {
    private ConnectivityReceiver receiver;
    private Context context;
    private int networkType;
    private boolean roaming;
    private boolean notifiedRoaming;
    private ConnectivityListener listener;


    ConnectivityMonitor() {
        // -1 lies outside the 0 to 3 range, so the first evaluation after start always notifies,
        // even when there is no connection (0).
        networkType = -1;
        listener = null;
    }

    /**
     * Establece el tipo de conexión y notifica al listener
     *
     * @param net Tipo de conexión: 0 sin conexión, 1 lenta, 2 móvil rápida, 3 wifi
     */
    private void setNetworkType(int net) {
        // Notifies only when the level or the roaming flag differs from the last notified pair; a
        // wifi to wifi change with roaming unchanged stays silent.
        if (net != networkType || roaming != notifiedRoaming) {
            networkType = net;
            notifiedRoaming = roaming;
            if (listener != null) listener.onConnectivityChanged(networkType, roaming);
        }
    }

    private void updateNetwork(ConnectivityManager manager) {
        // Roaming is reset on each pass, so wifi or no connection always reports false.
        roaming = false;

        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            int type = network.getType();

            // Connected types other than wifi and mobile, and the mobile subtypes listed below,
            // stay at level 1; any other mobile subtype becomes 2.
            int net = 1;
            if (type == ConnectivityManager.TYPE_WIFI) net = 3;
            else {
                roaming = network.isRoaming();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    switch (network.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            break;

                        default:
                            net = 2;
                    }
                }
            }

            setNetworkType(net);
        } else setNetworkType(0);

    }

    /**
     * Finaliza el monitoreo de la conectividad de red
     */
    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        context = null;
    }

    /**
     * Comienza el monitoreo de la conectividad de red
     */
    public void start(Context context) {
        // Unregisters any earlier receiver, so calling start twice never leaves two receivers
        // registered.
        stop();

        this.context = context;
        receiver = new ConnectivityReceiver();
        // The direct onReceive call that follows passes a null intent and computes the current
        // state without waiting for a broadcast.
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // inicializamos los valores actuales
        receiver.onReceive(this.context, null);
    }

    /**
     * Estable el listener de conectividad en esta clase
     *
     * @param listener Listener de eventos
     */
    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is never read, which is why the direct call from start() can pass null.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) updateNetwork(connManager);
        }
    }
}
