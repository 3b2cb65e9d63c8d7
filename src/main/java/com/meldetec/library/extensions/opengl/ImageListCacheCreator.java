/*
 * Packs bitmaps into atlas pages and writes each page as a PNG named after the info file plus "."
 * and the page index, appending the page's sprite layout to the info file. addBitmap and
 * addScaledBitmap create the canvas on first use, reserve a slot through placeEntry, record the
 * rect on the Sprite and then draw. When a page fills up, the reserve methods save it, clear it
 * and retry on the next page. The info file holds a completion flag and a page count, then for
 * each page an entry count, width, height and its Sprites; save writes the last page and sets the
 * flag.
 */
package com.meldetec.library.extensions.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.MathConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ImageListCacheCreator {
	/**
	 * Holds only the sprites of the current page; it is cleared with each page so saveAtlas writes
	 * just that page's layout.
	 */
	private ArrayList<Sprite> entries;
	private File infoFile;
    private BitmapLoader bitmapProvider;
    private Bitmap bitmap;
    private Canvas canvas;
    private int padding;
    /**
     * Index of the page being filled. It is also the sheet stamped on new entries and the suffix
     * of the page's file.
     */
    private int fileIndex;
    /**
     * Set by any failed page or info write; save then returns false without setting the completion
     * flag.
     */
    private boolean pageFailed;
	/**
	 * cursorX/cursorY is the top-left of the next slot and rowHeight the largest entry in the
	 * current row. pageWidth/pageHeight is the used size the page is cropped to.
	 */
	private int cursorX,cursorY,rowHeight,maxWidth,maxHeight,pageWidth,pageHeight;
	private boolean transposed;
	private Paint paint = new Paint();
	
    public ImageListCacheCreator(File bitmapInfoFile,int maxwidth,int maxheight) {
    	paint.setFilterBitmap(true); paint.setAntiAlias(true); 
		this.entries = new ArrayList<Sprite>();
		infoFile = bitmapInfoFile;
		// Runs before fileIndex is reset, reading the old info file to find the pages to remove.
		deleteOldFiles();
		fileIndex = 0;
		maxWidth = maxwidth; maxHeight = maxheight;
		transposed = false;
		padding = 1;
		bitmap = null;
		canvas = null;
	}

	private Bitmap newBitmap(int w,int h){
		return (bitmapProvider!=null)?bitmapProvider.createBitmap(w, h):Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
	
	private void addEntry(Sprite entry, int scaled_width, int scaled_height){
		// The offset leaves a padding border before the image; the cursor advance adds padding
		// twice to cover both sides.
		entry.setRect(cursorX + padding, cursorY + padding, scaled_width, scaled_height);
		entry.setSheet(fileIndex);
		entries.add(entry);
	}
	
	/**
	 * Column-wise counterpart of reserveColumnSpace used when transposed: it fills downward, then
	 * wraps to a new column as wide as the widest entry so far.
	 */
	private void reserveRowSpace(int width, int height) {
		// Expand the cache vertically to allocate the image's geometry
		int target_width = this.cursorY + height + padding * 2;
		if (this.pageHeight < maxWidth && target_width > this.pageHeight){
			this.pageHeight = 1 << (int)Math.ceil(Math.log(target_width) * MathConstants.INV_LN2);
			if (this.pageHeight > maxWidth) this.pageHeight = maxWidth;
		}
		// If we reached the end of the page, wrap to the next column
		if (target_width > this.pageHeight) {
			this.cursorY = 0; this.cursorX += this.rowHeight + padding * 2; this.rowHeight = 0;
		}
		if (this.rowHeight < width) {
			this.rowHeight = width;
			target_width = this.cursorX + this.rowHeight + padding * 2;
			if (target_width > this.pageWidth) {
				if (target_width > maxHeight){
					saveAtlas();
					clearAtlas();
					reserveRowSpace(width,height);
				}
				else this.pageWidth = 1 << (int)Math.ceil(Math.log(target_width) * MathConstants.INV_LN2);
			}
		}
	}
	private void placeEntry(Sprite entry, int width, int height) {
		if (isTransposed()) {
			// Reserving must come before addEntry, since it may move the cursor to a new row or
			// page and change fileIndex.
			reserveRowSpace(width, height);
			addEntry(entry, width, height);
			this.cursorY += this.padding * 2 + height;
		}
		else {
			reserveColumnSpace(width, height);
			addEntry(entry, width, height);
			this.cursorX += this.padding * 2 + width;
		}
	}
	
	/**
	 * Example with padding 1: cursorX 100 and width 30 give a target of 132. If pageWidth has
	 * already reached a maxWidth of 128, the cursor wraps to x 0 and moves down by rowHeight + 2.
	 */
	private void reserveColumnSpace(int width, int height) {
		// Expand the cache horizontally to allocate the image's geometry
		int target_width = this.cursorX + width + padding * 2;
		if (this.pageWidth < maxWidth && target_width > this.pageWidth){
			this.pageWidth = 1 << (int)Math.ceil(Math.log(target_width) * MathConstants.INV_LN2);
			if (this.pageWidth > maxWidth) this.pageWidth = maxWidth;
		}
		// If we reached the end of the page, wrap to the next row
		if (target_width > this.pageWidth) {
			this.cursorX = 0; this.cursorY += this.rowHeight + padding * 2; this.rowHeight = 0;
		}
		if (this.rowHeight < height) {
			this.rowHeight = height;
			target_width = this.cursorY + this.rowHeight + padding * 2;
			if (target_width > this.pageHeight) {
				// When the row no longer fits within maxHeight, the page is written and cleared
				// and the entry is reserved again at the top of a fresh page. saveAtlas advanced
				// fileIndex, so addEntry stamps the new sheet.
				if (target_width > maxHeight){
					saveAtlas();
					clearAtlas();
					reserveColumnSpace(width,height);
				}
				else this.pageHeight = 1 << (int)Math.ceil(Math.log(target_width) * MathConstants.INV_LN2);
			}
		}
	}
	
	private void deleteOldFiles(){
		if (infoFile.exists()){
	    	try {
	    		FileInputStream is = new FileInputStream(infoFile.getAbsolutePath());
				DataInputStream ds = new DataInputStream(is);
				int files;
				// The count is read only when the flag is nonzero. For an unfinished cache, files
				// is 0, so no page file is deleted here, only the info file below.
				try { files = (ds.readInt()!=0)?ds.readInt():0; }
				finally { ds.close(); }
				for (int i=0;i<files;i++){
					File file = new File(infoFile.getAbsolutePath()+"."+i);
					if (file.exists() && !file.delete())
						Log.e("JGImageListCacheCreator","error deleting texture File: "+file.getAbsolutePath());
				}
	    	}
	    	catch (IOException ex){
	    		Log.e("JGImageListCacheCreator","error reading texture File "+infoFile.getAbsolutePath());
	    	}
	    	// Runs even after a read error.
	    	if (!infoFile.delete()) Log.e("JGImageListCacheCreator","Can´t delete info file"+infoFile.getAbsolutePath());
		}
	}
	
	private void ensureCanvas(){
		if (bitmap==null){
			// When transposed, the canvas dimensions are swapped.
			bitmap = (transposed)?newBitmap(maxHeight,maxWidth):newBitmap(maxWidth,maxHeight);
			canvas = new Canvas(bitmap);
			clearAtlas();
	    }
	}
	
	private void clearAtlas(){
		// Page size restarts at 2x2 and grows with the entries. Entries are dropped here, so
		// saveAtlas must write them first.
		cursorX = 0;cursorY = 0;rowHeight = 0;pageWidth = 2;pageHeight = 2;
		Paint clearPaint = new Paint();
		clearPaint.setStyle(Paint.Style.FILL); clearPaint.setColor(Color.TRANSPARENT); clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// CLEAR mode wipes the whole canvas to transparent, not just the used area, so no pixels
		// from the previous page remain.
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(),clearPaint);
		entries.clear();
	}
	
	private void saveAtlas(){
		File file = new File(infoFile.getAbsolutePath()+"."+fileIndex);
		// If an old page file can't be removed, nothing is written and fileIndex does not advance,
		// so the next save targets the same index.
		if (file.exists() && !file.delete()) {
			Log.e("JGImageListCacheCreator","Can´t delete texture file"+file.getAbsolutePath());
			pageFailed = true;
		}
		else {
			try {
				FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(),false);
				if (bitmap==null) ensureCanvas(); 
				Bitmap target = bitmap;
				// Only the used pageWidth by pageHeight area from the top-left is kept; a smaller
				// size makes a cropped copy.
				if(pageHeight<bitmap.getHeight()||pageWidth<bitmap.getWidth())
					 target = Bitmap.createBitmap(bitmap, 0,0, pageWidth, pageHeight);
	            target.compress(Bitmap.CompressFormat.PNG, 0, fos);
				fos.flush(); fos.close();
			}
			catch (IOException ex){
				Log.e("JGImageListCacheCreator","Can´t create texture file"+file.getAbsolutePath());
				pageFailed = true;
				return;
			}
			try {
				boolean creating = !infoFile.exists();
				RandomAccessFile out = new RandomAccessFile(infoFile, "rw");
				// A new info file gets a 0 flag, so readers reject it until save finishes. An
				// existing one only has its page count at offset 4 rewritten.
				if (creating) {
					out.seek(0);out.writeInt(0); out.writeInt(fileIndex+1);
				}
				else {
					out.seek(4);out.writeInt(fileIndex+1);
				}
				// Page records are appended after those of earlier pages, so they stay in page
				// order.
				out.seek(out.length()); out.writeInt(entries.size()); out.writeInt(pageWidth); out.writeInt(pageHeight);
				for (Sprite e:entries) e.write(out);
				out.close();
			}
			catch (IOException ex){
				Log.e("JGImageListCacheCreator","Can´t create info file"+file.getAbsolutePath());
				pageFailed = true;
			}
			// Advances even when the info write failed, so page numbering keeps pace with the
			// files written.
			fileIndex++;
		}
	}

	public void setBitmapProvider(BitmapLoader provider) { this.bitmapProvider = provider; }
	
	public void addBitmap(Sprite spriteEntry, Bitmap b) {
		ensureCanvas();
		placeEntry(spriteEntry, b.getWidth(), b.getHeight());
		
		// Draws at the position stored by addEntry, which is the slot plus padding.
		canvas.drawBitmap(b,spriteEntry.getX(),spriteEntry.getY(),null);
	}
	public void addScaledBitmap(Sprite spriteEntry, Bitmap b, float f) {
		ensureCanvas();
		// The scaled size is rounded up, so 10 px at 0.25 reserves 3 px.
		placeEntry(spriteEntry, (int)Math.ceil(b.getWidth()*f), (int)Math.ceil(b.getHeight()*f));
		
		canvas.drawBitmap(b, null,new RectF(spriteEntry.getX(),spriteEntry.getY(),spriteEntry.getX()+b.getWidth()*f,spriteEntry.getY()+b.getHeight()*f), paint);
	}

	public boolean isTransposed() { return transposed; }

	/**
	 * Writes the last page, frees the bitmap, then sets the first int to 1 so readers accept the
	 * cache. If a page wasn't written, the flag stays 0. Returns false if a page or that flag
	 * can't be written.
	 */
	public boolean save() {
		boolean ok = true;
		saveAtlas();
		release();
		if (pageFailed) return false;
		try {
			RandomAccessFile out = new RandomAccessFile(infoFile, "rw");
			out.seek(0);out.writeInt(1);
			out.close();
		}
		catch (IOException ex){
			Log.e("JGImageListCacheCreator","error update texture file "+infoFile.getAbsolutePath());
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Only a provider is asked to recycle the bitmap. Both references are cleared either way, so a
	 * later add starts a new canvas.
	 */
	public void release(){
    	if (bitmapProvider!=null) bitmapProvider.recycleBitmap(bitmap); 
    	canvas = null;
    	bitmap = null;
	}
}
