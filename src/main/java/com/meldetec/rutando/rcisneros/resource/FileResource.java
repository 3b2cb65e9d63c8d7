/*
 * Exposes a resource as a file on disk. Stored files are used directly, and blobs are first
 * exported to a file through storeExternal. Only the File reference is cached, and fileOf wraps
 * the load, read and release steps for callers.
 */
package com.meldetec.rutando.rcisneros.resource;

import java.io.File;

public class FileResource extends Resource {

    private static class FileEntry extends ResourceCache.CacheEntry
    {
        private File file;
        private boolean loaded;

        FileEntry(File file) {
            this.file = file;
            loaded=false;
        }

        @Override
        protected int size() {
            // Only the reference is held, so a flat weight of 512 is charged whatever the size of
            // the file.
            return 512;
        }

        @Override
        protected void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }
    }

    private File file2;

    public FileResource(Source data, boolean cacheable)
    {
        super(data, cacheable);
    }


    public static File fileOf(FileResource bdResource)
    {
        if(bdResource==null)
            return null;

        // On a cache or level hit retainLevel is skipped, and either path is balanced by the
        // releaseLevel below. file2 survives that release because onStorageChanged is empty here.
        if(!bdResource.restoreFromCache())
            bdResource.retainLevel(2);

        File file= bdResource.getFile();

        bdResource.releaseLevel(2);

        return file;
    }

    @Override
    protected void attachEntry(ResourceCache.CacheEntry entry) {

        file2=((FileEntry)entry).file;
    }

    @Override
    protected void onStorageChanged(boolean external) {

    }


    @Override
    protected void onBytesReady() {

        storeExternal();
        // file is still null when no database was found, so file2 and the cache entry are then
        // absent too.
        file2=file;
    }


    @Override
    protected void onFileReady() {

        file2=file;
        file=null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {

        return file2!=null ? new FileEntry(file2) : null;
    }

    public File getFile() {
        return file2;
    }
}
