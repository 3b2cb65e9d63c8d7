/*
 * Reads a sprite atlas made of an info file plus numbered page files and uploads each page as a GL
 * texture, giving Sprites the texture id of their sheet. readInfo must run first, since it builds
 * the entry map and the textures array that load fills. load with a surface works one page at a
 * time: a background task decodes the page, the surface's GL thread uploads it, then loadNext
 * moves on. A static queue lets only one list load at a time. load with null uploads every page
 * synchronously.
 */
package com.meldetec.library.extensions.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.meldetec.library.extensions.BitmapLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;

public class ImageListGL {
	/**
	 * Lists waiting for their turn; this queue and loadingList are changed under the class lock.
	 */
	private static ArrayDeque<ImageListGL> pendingLists = new ArrayDeque<ImageListGL>();
	private static ImageListGL loadingList = null;
	public interface Listener { void onLoaded(ImageListGL t);}
	private HashMap<String, Sprite> entries;
	private File infoFile;
	private boolean released;
	private GLSurfaceView surface;
    private BitmapLoader bitmapProvider;
  	private Bitmap bitmap;
	/**
	 * One texture id per page, indexed by sheet and filled by glGenTextures in load.
	 */
	private int[] textures;
	/**
	 * Page being loaded. It starts at -1, so the first loadNext moves to page 0.
	 */
	private int loadIndex;
	private boolean queued;
 	private Listener listener;
 	private LoadTask loadTask;
 	
    public ImageListGL(File bitmapInfoFile){
		this.infoFile = bitmapInfoFile;
		entries = new HashMap<String, Sprite>();
		bitmapProvider = null;
		released = false;
		bitmap = null;
		loadTask = null;
		queued = false;
	}

	private void loadNext(){
		// Without a provider, each page's bitmap is recycled once it is uploaded. A provider
		// instead gets the previous bitmap back for reuse in decodeBitmap.
		if (bitmapProvider==null && bitmap!=null){
	        bitmap.recycle();
	        bitmap = null;
		}
        loadIndex++;
		// After the last page, the sprites get their ids and the listener runs before the next
		// queued list starts. Every caller holds the class lock here.
		if (loadIndex==textures.length){
			for (Sprite e:entries.values()) e.setTextureId(textures[e.getSheet()]); 
			surface = null;
 			if (bitmapProvider != null) {
 				bitmapProvider.recycleBitmap(bitmap);
 				bitmap = null;
			}
			if (listener != null) listener.onLoaded(ImageListGL.this);
			startNextQueued();
		}
		else {
			loadTask = new LoadTask();
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadIndex);
		}
	}
	
	private void startNextQueued(){
		// Clears loadingList when the queue is empty, so the next load call starts at once.
		loadingList = (pendingLists.size()>0)?pendingLists.pop():null;
        if (loadingList!=null) loadingList.loadNext();
	}
	
    private class LoadTask extends AsyncTask<Integer, Void, Integer>{
		/**
		 * Runs on a pool thread; a null result marks a cancelled load.
		 */
		protected Integer loadBitmap(Integer... params){
			Integer result = null;
			if (!isCancelled()){
				int index = params[0];
		        File f = new File(infoFile.getAbsolutePath()+"."+index);
	 			if (bitmapProvider != null)
	 				bitmap = bitmapProvider.decodeBitmap(f.getAbsolutePath(), bitmap); 
				else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inMutable = true;
					opts.inSampleSize = 1;
					bitmap =BitmapFactory.decodeFile(f.getAbsolutePath(),opts );					
				}
				if (!isCancelled()) result = index; 
			}
			return result;
		}

		protected void finishLoad(final Integer index){
			// release clears loadTask, so a task that finishes after release is ignored here.
			if (loadTask!=null){
				loadTask = null;
				if (!released) {
					// With no surface, or a page that failed to decode, the page gets no upload
					// and loading moves on.
					if (surface==null || bitmap==null) synchronized (ImageListGL.class) { loadNext(); }
					else surface.queueEvent(new Runnable() {
						public void run() {
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
							GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
							GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
							GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
							GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
							GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
							// The next page starts only after this upload, so the shared bitmap is
							// not replaced while GL still reads it.
							synchronized (ImageListGL.class) { loadNext(); }
						}
					});
				}
			}
		}

		@Override protected Integer doInBackground(Integer... params) { return loadBitmap(params); }

		@Override protected void onPostExecute(Integer result) {
			finishLoad(result);
		}
	}
	
	/**
	 * Synchronous path that needs a current GL context on the calling thread. Missing page files
	 * and pages that can't be decoded are skipped, and their textures get no image.
	 */
	private void loadAllTextures(){
		for (Sprite e:entries.values()) e.setTextureId(textures[e.getSheet()]);
		Bitmap tex_bitmap = null;
		for (int i=0;i<textures.length;i++){
	        File f = new File(infoFile.getAbsolutePath()+"."+i);
	        if (f.exists()){
		        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
	 			if (bitmapProvider!= null){ 
	 				tex_bitmap = bitmapProvider.decodeBitmap(f.getAbsolutePath(), tex_bitmap); 
	  				if (tex_bitmap != null) GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tex_bitmap, 0);
				}
				else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inMutable = true;
					opts.inSampleSize = 1;
					tex_bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),opts );
  					if (tex_bitmap != null) {
  						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tex_bitmap, 0);
  						tex_bitmap.recycle();
  					}
				}
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        }
		}
 			// After all pages, the provider gets back the last decoded bitmap.
 			if (bitmapProvider != null) {
 				bitmapProvider.recycleBitmap(tex_bitmap);
			}
	}
	
	public Sprite getEntry(String name){
		return (name!=null)?entries.get(name):null;
	}
	
	/**
	 * glGenTextures needs a current GL context on the calling thread, and readInfo must have
	 * succeeded first, or textures is unset.
	 */
	public void load(GLSurfaceView params){
		if (!released) {
			bitmap = null;
			GLES20.glGenTextures(textures.length, textures, 0);
			if (params != null) {
				// The queue is shared by the GL threads that load and the UI thread that releases.
				synchronized (ImageListGL.class) {
					queued = true; surface = params; loadIndex = -1;
					// The first list becomes the loader and starts at once; the others wait in
					// arrival order.
					if (loadingList == null) { loadingList = this; loadNext(); }
					else pendingLists.add(this);
				}
			} else loadAllTextures();
		}
	}
	
	public void setBitmapProvider(BitmapLoader provider) { this.bitmapProvider = provider; }
	public void setListener(Listener listener) { this.listener = listener; }
	public boolean readInfo(){
		boolean ok = false;
		if (infoFile!=null && infoFile.exists()){
	    	try {
	    		FileInputStream is = new FileInputStream(infoFile.getAbsolutePath());
				DataInputStream ds = new DataInputStream(is);
				// An unfinished cache is marked with 0 in its first int
				if (ds.readInt()==0) {
					ds.close();
					return ok;
				}
				int sheets = ds.readInt();
	    		textures = new int[sheets];
				for (int sheet=0;sheet<sheets;sheet++){
					int entries_no = ds.readInt();
					// Each sheet's page size is passed to its sprites along with the sheet index
					// that later selects their texture.
					float width = ds.readInt(); float height = ds.readInt();
					for (int e=0;e<entries_no;e++){
						Sprite entry = new Sprite(ds);
						entry.setTextureSize(width, height);
						entry.setSheet(sheet);
						// A sprite with an existing name replaces the earlier entry.
						entries.put(entry.getName(), entry);
					}
				}
				ds.close();
				ok = true;
	    	}
	    	catch (IOException ex){
	    		Log.e("JGImageListGL","error reading texture File "+infoFile.getAbsolutePath());
	    	}
		}
		return ok;
	}
	
	/**
	 * Cancels the running task and, if this list was loading, hands the turn to the next queued
	 * list. A list that never queued is only marked released, which makes a later load do nothing.
	 */
	public void release(){
		if (!released) {
			released = true; surface = null;
			if (queued) {
				synchronized (ImageListGL.class) {
					pendingLists.remove(this);
					if (loadTask!=null) loadTask.cancel(true); 
					loadTask = null;
					if (loadingList==this) startNextQueued();
					queued = false;
				}
			}
		}
	}
}
