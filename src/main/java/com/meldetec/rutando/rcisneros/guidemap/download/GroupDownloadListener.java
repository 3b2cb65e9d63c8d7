package com.meldetec.rutando.rcisneros.guidemap.download;

public interface GroupDownloadListener {
    /**
     * Notifica un cambio en el grupo de descarga
     */
    void onGroupChanged(GuideMapDownloader guideMapDownloader);

    /**
     * Actualiza el progreso total del grupo de descarga.
     *
     * @param progress Progreso de la descarga [0 - 1]
     */
    void onGroupProgress(GuideMapDownloader guideMapDownloader, float progress);

    /**
     * Información del estado de la descarga. Cambio en el grupo de descargas en ejecución
     *
     * @param newStatus Nuevo estado
     */
    void onGroupStatus(GuideMapDownloader guideMapDownloader, int newStatus);


}
