/*
 * Holds one map tile's bytes, a load state and an optional nonzero priority id, keyed by the long
 * form of its TileKey. setData and setPriority derive the state and pass each change through
 * setState, so an overriding subclass sees it. A nonzero id gives PRIORITY, otherwise data gives
 * LOADED, otherwise the state is EMPTY. resetPriority alone writes the state directly. The
 * constants are ordered so that callers can compare states as numbers.
 */
package com.meldetec.library.extensions.map.cache;

import com.meldetec.library.extensions.geo.TileKey;

public class Tile {

    public static final int STATE_EMPTY = 0;
    public static final int STATE_LOADED = 2;
    public static final int STATE_PRIORITY = 4;
    protected long key;
    protected int state;
    private byte[] data;
    private int priority;
    private boolean retained;
    private int slot;
    private TileKey source;

    public Tile(TileKey tileKey) {

        this.source = tileKey;
        this.key = tileKey.toLong();
        this.state = STATE_EMPTY;
        this.data = null;
        this.priority = 0;
        this.slot = 0;
    }

    protected void setState(int newState) {
        if(this.state != newState) {
            this.state = newState;
        }
    }

    public void setData(byte[] data) {

        if(data != null) {
            // Stored before the state changes, so a callback reading getSize sees the new length.
            this.data = data;
            this.setState(priority != 0 ? STATE_PRIORITY : STATE_LOADED);
        }
        else {

            // Priority is zeroed after the state drops to EMPTY, so a subclass callback still sees
            // the old id and the size.
            this.setState(STATE_EMPTY);
            priority = 0;
            this.data = null;
        }
    }

    public int getSize() { return data != null ? data.length : 0; }

    public void setPriority(int priority) {

        if(priority != 0) {
            // Swapping one nonzero id for another drops the state and then raises it again.
            // Changing id 3 to 5 on a loaded tile runs PRIORITY to LOADED while 3 is still
            // readable, then LOADED to PRIORITY, then stores 5.
            if(this.priority != 0 && this.priority != priority) {
                this.setState(data != null ? STATE_LOADED : STATE_EMPTY);
                this.priority = 0;
            }
            this.setState(STATE_PRIORITY);
        }
        else {
            this.setState(data != null ? STATE_LOADED : STATE_EMPTY);
        }
        this.priority = priority;
    }

    public void setRetained(boolean retained) { this.retained = retained; }
    public void setSlot(int slot) { this.slot = slot; }

    public byte[] getData() { return this.data; }
    public int getPriority() { return priority; }
    public TileKey getSource() { return source; }
    public int getTileX() { return source.tileX; }
    public int getTileY() { return source.tileY; }
    public int getZoom() { return source.zoom; }
    public long getKey() { return key; }
    public int getState() { return state; }
    public boolean isRetained() { return retained; }
    public int getSlot() { return slot; }

    public void resetPriority() {

        // Bypasses setState, so no subclass callback runs and the caller must settle any counts.
        if(priority != 0) {
            priority = 0;
            state = data != null ? Tile.STATE_LOADED : Tile.STATE_EMPTY;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tile && key == ((Tile) o).key;
    }

    @Override
    public int hashCode() {
        return (int) (key ^ (key >>> 32));
    }
}
