package com.meldetec.library.extensions.geo;

import java.util.ArrayList;

/** Nodo de un Quad Tree */
public class QuadTreeNode<T> {

	private TileKey tile;  
	
	private ArrayList<T> items;          // todos los elementos presentes en esta hoja
	private ArrayList<TileRect> itemBounds;  // rectángulos de los contornos de los elementos
	
	private QuadTreeNode<T> upperLeft;   // quad superior izquierdo
	private QuadTreeNode<T> upperRight;  // quad superior derecho
	private QuadTreeNode<T> lowerLeft; // quad inferior izquierdo
	private QuadTreeNode<T> lowerRight;  // quad inferior derecho

    //Constructor
	//------------------------------------------------------------------------------------------------------------------
	public QuadTreeNode(TileKey t) {
		// Children are created lazily by insert.
		tile = t;
		items = null;
		itemBounds = null;
		upperLeft = null;
		upperRight = null;
		lowerLeft = null;
		lowerRight = null;
	}
	
	//Private
	//------------------------------------------------------------------------------------------------------------------
	private TileKey childTile(int deltX, int deltY) {
		// At zoom + 1, the tile coordinates are doubled, which gives the lower-left child. The
		// deltas pick the other three.
		TileKey childTile = new TileKey(tile,tile.zoom+1);
		
		childTile.tileX += deltX;
		childTile.tileY += deltY;
		
		return childTile;
	}

	//------------------------------------------------------------------------------------------------------------------
	private void addHere(T i, TileRect r) {
		if (items == null) {
		    items = new ArrayList<T>();
		    itemBounds = new ArrayList<TileRect>();
		}
		items.add(i);
		itemBounds.add(r);
	}
	
	//Methods
	//------------------------------------------------------------------------------------------------------------------
	public ArrayList<T> query(TileRect r,ArrayList<T> a) {
		// The rectangle is re-expressed at this node's zoom, where the tile spans one unit. The
		// tile's midline sits at tileX + 0.5 and tileY + 0.5.
		r = new TileRect(r,tile.zoom);
		
		if (items != null) {	

			// Items kept at this node straddle a midline, so each one is tested against the query
			// rectangle.
			for (int j = 0; j < items.size(); j++)
			    if (r.intersects(itemBounds.get(j))) a.add(items.get(j));				
		}
		
		// A child is visited only when the rectangle reaches into its half. The tests are strict,
		// so a rectangle ending exactly on the midline skips the other half.
		if (r.minX-tile.tileX < 0.5d) {	
		    if ((lowerLeft != null) && (r.minY-tile.tileY < 0.5d)) lowerLeft.query(r,a);
		    if ((upperLeft != null) && (r.maxY-tile.tileY > 0.5d)) upperLeft.query(r,a);
		}
		
		if (r.maxX-tile.tileX > 0.5d) {	
		    if ((lowerRight != null) && (r.minY-tile.tileY < 0.5d)) lowerRight.query(r,a);
		    if ((upperRight != null) && (r.maxY-tile.tileY > 0.5d)) upperRight.query(r,a);
		}
			
		return a;		
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Insertar el elemento i en el nivel apropiado del quadtree
	public void insert(T i, TileRect r, int zoom) {	
		// The converted rectangle is passed down, and each child converts it again to its own
		// zoom.
		r = new TileRect(r,tile.zoom);		
		if (zoom == tile.zoom) addHere(i, r);				  // estamos a nivel de hoja (o ya hemos insertado)
		else if (r.maxX-tile.tileX < 0.5d) {          // quedamos a la izquierda
			if (r.maxY-tile.tileY < 0.5d) {           // quedamos debajo
				// new TileKey(tile, zoom + 1) is the same tile as childTile(0, 0).
				if (lowerLeft == null) lowerLeft = new QuadTreeNode<T>(new TileKey(tile,tile.zoom+1));	 // abajo,izquierda
				lowerLeft.insert(i, r, zoom);			
			} else if (r.minY-tile.tileY > 0.5d) { 	  // quedamos arriba
				if (upperLeft == null) upperLeft = new QuadTreeNode<T>(new TileKey(childTile(0,1)));	 // arriba, izquierda
				upperLeft.insert(i, r, zoom);
			} else {                                      // alguna parte en cada cuadrante Y, pero pese a todo cabemos "aquí"
				addHere(i,r);
			}
		} else if (r.minX-tile.tileX > 0.5d) {        // quedamos a la derecha
			if (r.maxY-tile.tileY < 0.5d) {           // quedamos debajo
				if (lowerRight == null) lowerRight = new QuadTreeNode<T>(new TileKey(childTile(1,0)));	 // abajo, derecha
				lowerRight.insert(i, r, zoom);
							
			} else if (r.minY-tile.tileY > 0.5d) { 	  // quedamos arriba
				if (upperRight == null) upperRight = new QuadTreeNode<T>(new TileKey(childTile(1,1)));	 // arriba, derecha
				upperRight.insert(i, r, zoom);	
			} else {                                      // alguna parte en cada cuadrante Y, pero pese a todo cabemos "aquí"
				addHere(i,r);						
			}						
		} else {                // a cada cuadrante se le va un poco el rectángulo envolvente (al diablo...)		
			// Rectangles crossing the vertical midline stay here, at a shallower level than
			// requested.
			addHere(i,r);			
		}
	}
	
}
