package com.meldetec.rutando.rcisneros.JGUtilManager;

import android.util.Log;

import com.meldetec.rutando.rcisneros.cache.ProjectManager;

import java.util.ArrayList;

public class MemoryManager {

    private static MemoryManager instance;

    public interface Recyclable {

        public void recycle();
        public long releaseBytes(long bytes);
    }

    public static void initialize() {
        // Each call replaces the instance and drops all registered Recyclables.
        instance = new MemoryManager();
    }

    public static MemoryManager getInstance() {
        return instance;
    }

    // Aquí estarán registrados aquellos objetos sobre cuya memoria tenemos control. La idea es que, cuando vaya
    // a haber un problema de memoria, esta herramienta suelte esos objetos para que hagan lugar.
    private ArrayList<Recyclable> recyclables;

    // La memoria máxima que la aplicación puede ocupar, dejando 8 MB de margen.
    private long maxBudget;

    // Memoria en uso al crear el gestor.
    private long usedAtStart;

    // Memoria con la que contamos para cargar nuevos datos durante la ejecución normal de la aplicación.
    private long available;

    // Reserva de memoria (sin uso).
    private byte [] reserve;

    public MemoryManager() {

        int freeFactor = 8;

        this.recyclables = new ArrayList<Recyclable>();
        this.reserve = null;
        // 8 MB is 8 * 1048576 bytes; a 256 MB heap limit leaves a budget of 248 MB.
        this.maxBudget = Runtime.getRuntime().maxMemory() - freeFactor * 1048576; // Máxima memoria que nos permite el sistema. Dejamos 8Mb libres.
        this.usedAtStart = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(); // Memoria estimada utilizada durante la fase de carga inicial.
        this.available = maxBudget - usedAtStart;
    }

    /**
     * Devuelve el tamaño más adecuado para ocupar.
     * @param portion la porción de la memoria disponible inicial que estamos dispuestos a ocupar.
     * @param size el máximo de la suposición.
     * @return el tamaño adecuado.
     */
    public int suggestSize(float portion, int size) {
        return Math.min((int) (this.available * portion), size);
    }

    /**
     * Libera los objetos cachés existentes hasta conseguir el espacio necesario. Si los Recyclables no bastan, se pide
     * al ProjectManager que libere el resto.
     * @param bytes el espacio líquido necesario.
     */
    public synchronized void ensureFree(long bytes) {

        // Se pide un 10% más de margen.
        long spaceToFree = 110 * bytes / 100;

        // A 10% margin is added: 1,000,000 bytes asks for 1,100,000.
        if (availableMemory() < spaceToFree) {
            for (Recyclable rc : this.recyclables) {
                // Each recyclable is asked for what is still missing and returns what it released.
                // Whatever the recyclables cannot cover goes to ProjectManager.
                spaceToFree -= rc.releaseBytes(spaceToFree);
                if (spaceToFree <= 0) return;
            }
            ProjectManager.getInstance().adjustMemory(spaceToFree);
        }
    }

    public void register(Recyclable r) {
        this.recyclables.add(r);
    }

    public void unregister(Recyclable r) {
        this.recyclables.remove(r);
    }

    /**
     * Devuelve una estimación de la memoria disponible en este momento.
     * @return la memoria libre.
     */
    public synchronized long availableMemory() {
        // The budget minus the heap currently in use.
        return this.maxBudget - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    public synchronized void recycleAll() {

        Log.d("MemoryManager", "recycle Objects ");

        for (Recyclable r : this.recyclables) {
            r.recycle();
        }

        ProjectManager.getInstance().freeMemory();
        // This is only a request to the collector.
        System.gc();
     }

    public long getInitialAvailable() {
        return this.available;
    }
}
