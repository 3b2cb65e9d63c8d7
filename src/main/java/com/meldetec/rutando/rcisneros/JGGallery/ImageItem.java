/*
 * Parcelable description of one gallery image, identified either by a numeric id or by a file,
 * with optional title, subtitle, url and note text and a source size. The byId flag decides which
 * identity is valid: the id constructor leaves file null, and the File constructor sets id to 0.
 * writeToParcel and the Parcel constructor must keep the same field order so that items can be
 * passed between Android components.
 */
package com.meldetec.rutando.rcisneros.JGGallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;

import java.io.File;

public class ImageItem implements Parcelable {

    /**
     * Required by Parcelable; Android calls it to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem[] newArray(int num) {
            return new ImageItem[num];
        }

        @Override
        public ImageItem createFromParcel(Parcel p) {
            return new ImageItem(p);
        }
    };

    private boolean byId;
    private long id;
    private File file;
    private String note;
    private String title;
    private String url;
    private String subtitle;
    private BitmapManager.ImageSize source;

    /**
     * Reads in exactly the order writeToParcel writes: the int flag, then either the long id or
     * the path string, then title, subtitle, url and note. A null path gives a null file.
     */
    public ImageItem(Parcel p) {
        byId = p.readInt() != 0;
        if (byId) {
            id = p.readLong();
        } else {
            String path = (String) p.readValue(String.class.getClassLoader());
            file = (path != null) ? new File(path) : null;
        }
        title = (String) p.readValue(String.class.getClassLoader());
        subtitle = (String) p.readValue(String.class.getClassLoader());
        url = (String) p.readValue(String.class.getClassLoader());
        note = (String) p.readValue(String.class.getClassLoader());
    }

    public ImageItem(File f) {
        byId = false;
        file = f;
        id = 0;
    }

    public ImageItem(long id) {
        byId = true;
        this.id = id;
        this.file = null;
    }

    private boolean isNotEmpty(String str) {
        return (str != null) && (str.length() > 0);
    }

    public void setSource(BitmapManager.ImageSize value) {
        source = value;
    }

    public void setTitle(String info) {
        title = info;
    }

    public boolean isById() {
        return byId;
    }

    public long getId() {
        return id;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public File getFile() {
        return file;
    }

    public void setUrl(String link) {
        url = link;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String data) {
        note = data;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public BitmapManager.ImageSize getSource() {
        return source;
    }

    /**
     * True when the title, url or note is non-null and non-empty. The subtitle is not checked, so
     * an item with only a subtitle reports no content.
     */
    public boolean hasContent() {
        return isNotEmpty(title) || isNotEmpty(url) || isNotEmpty(note);
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The flag is encoded as 1 or 0 and read back as nonzero. It decides whether a long or a
        // path follows.
        p.writeInt(byId ? 1 : 0);
        if (byId) {
            p.writeLong(id);
        } else {
            // Stores the absolute path rather than the File. A null value is written as is, and
            // the reader turns it back into a null file.
            p.writeValue((file != null) ? file.getAbsolutePath() : null);
        }
        p.writeValue(title);
        p.writeValue(subtitle);
        p.writeValue(url);
        p.writeValue(note);
    }

}
