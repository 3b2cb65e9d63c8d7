/*
 * Packs PathPieces one after another along a single axis into a texture of capacity pixels, with
 * usedLength marking where the next piece goes. addPiece keeps extent as the union of the pieces'
 * extents. intersects refreshes each piece's visibility, and render redraws pieces and uploads the
 * texture only when a piece changed. Tiles are equal when their tileId matches, and that id is
 * also their TextureCache key.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class Tile {

    private int tileId;

    private BoundingBox extent;

    private ArrayList<PathPiece> pieces;

    private boolean visible;
    private boolean singlePiece;

    private int usedLength;
    private int capacity;

    private int texture;

    private int orientation;

    public Tile(int tileId, int capacity) {

        this.tileId = tileId;
        this.extent = new BoundingBox();
        this.capacity = capacity;
        this.pieces = new ArrayList<PathPiece>();

        this.visible = false;
        this.usedLength = 0;
        this.singlePiece = false;
        this.texture = 0;
    }

    public int getTileId() {
        return tileId;
    }

    public int getTexture() {
        return texture;
    }

    public void setTexture(int texture) {

        // A change of texture, such as TextureCache resetting it to 0, forces every piece to redraw.
        if (this.texture != texture) {
            this.texture = texture;

            for (PathPiece piece : pieces) {
                piece.invalidate();
            }
        }
    }

    public BoundingBox getExtent() {
        return extent;
    }

    public int getPieceCount() {
        return pieces.size();
    }

    public int getCapacity() {
        return capacity;
    }

    public ArrayList<PathPiece> getPieces() {
        return pieces;
    }

    public boolean addPiece(PathPiece piece) {

        int len = piece.getLength();

        // The first piece is always accepted and fixes the tile's orientation. TileBuilder gives
        // each tile a capacity equal to the limit that caps every piece side, so the first piece
        // fits.
        if (pieces.size() == 0) {

            extent.copyFrom(piece.getExtent());

            orientation = piece.getOrientation();
            singlePiece = true;

        } else if (piece.getOrientation() == orientation && capacity >= usedLength + len) {

            // Reaching here needs the same orientation and room left. For example, capacity 512,
            // usedLength 480 and a piece of length 40 give 520, so the piece is refused and the
            // caller starts a new tile.
            extent.unionWith(piece.getExtent());

            singlePiece = false;

        } else {
            return false;
        }

        // Orientation 0 pieces stack downward and orientation 1 pieces stack rightward.
        if (orientation == 0) {
            piece.setPosition(0, usedLength);
        } else {
            piece.setPosition(usedLength, 0);
        }

        usedLength += len;

        pieces.add(piece);

        return true;
    }

    public boolean intersects(BoundingBox bounds) {

        if (singlePiece) {

            visible = pieces.get(0).intersects(bounds);

        } else {

            // The loop does not stop at the first hit, so every piece's visible flag is refreshed.
            visible = false;

            for (PathPiece piece : pieces) {
                if (piece.intersects(bounds)) {
                    visible = true;
                }
            }
        }

        return visible;
    }

    public void render(Painter painter, MapRenderer renderer) {

        boolean updated = false;

        for (PathPiece piece : pieces) {
            if (piece.draw(painter)) {
                updated = true;
            }
        }

        // The texture is uploaded only after at least one piece was actually redrawn.
        if (updated) {
            setTexture(painter.uploadTexture(texture, renderer));
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Tile && tileId == ((Tile) other).tileId);
    }

    @Override
    public int hashCode() {
        return tileId;
    }
}
