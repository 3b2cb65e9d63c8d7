package com.meldetec.rutando.rcisneros.resource;

import java.io.File;

/**
 * Only a file path is kept; audio stored as a blob is exported to a file first.
 */
public class AudioResource extends Resource
{
	private static class AudioEntry extends ResourceCache.CacheEntry
	{
		private File file;
		private boolean loaded;

		AudioEntry(File file) {
			this.file = file;
			loaded=false;
		}

		@Override
		protected int size() {
			// A fixed nominal weight for the path, not the audio length.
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

    private File audioFile;

    public AudioResource(Source data, boolean cacheable)
    {
        super(data, cacheable);
    }

    /**
     * onStorageChanged is empty here, so audioFile stays set after the release and the returned
     * file is still valid.
     */
    public static File loadFile(AudioResource audioResource) {

        if(!audioResource.restoreFromCache())
            audioResource.retainLevel(2);

        File f= audioResource.getAudioFile();
        audioResource.releaseLevel(2);

        return f;
    }

    @Override
    protected void attachEntry(ResourceCache.CacheEntry entry) {

        audioFile=((AudioEntry)entry).file;
    }

    @Override
    protected void onStorageChanged(boolean external) {

    }

    /**
     * Audio stored as a blob is exported to its file, as FileResource does. Without a database
     * nothing is exported, audioFile stays null and no cache entry is made.
     */
    @Override
    protected void onBytesReady() {

        storeExternal();
        data=null;
        audioFile=file;
        file=null;
    }

    @Override
    protected void onFileReady() {

        audioFile =file;
        file=null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {

        return audioFile!=null ? new AudioEntry(audioFile) : null;
    }

    public File getAudioFile() {
        return audioFile;
    }
}
