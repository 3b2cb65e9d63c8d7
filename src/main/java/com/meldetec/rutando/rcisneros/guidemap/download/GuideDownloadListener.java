package com.meldetec.rutando.rcisneros.guidemap.download;

public interface GuideDownloadListener {
    /**
     * Recibe el nuevo resultado de la descarga
     *
     * @param newResult Resultado de la descarga
     */
    void onResult(GuideDownload guideDownload, int newResult);

    /**
     * Recibe la actualización del progreso de la descarga
     */
    void onProgress(GuideDownload guideDownload);

    /**
     * Recibe el nuevo estado de una descarga
     *
     * @param newStatus Nuevo estado
     */
    void onStatus(GuideDownload guideDownload, int newStatus);
}
