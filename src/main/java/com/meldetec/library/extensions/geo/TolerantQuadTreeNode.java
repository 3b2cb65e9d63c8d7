package com.meldetec.library.extensions.geo;

import java.util.ArrayList;

/** Nodo de un Quad Tree
 *
 * version tolerante, no permite los rectángulos
 */
public class TolerantQuadTreeNode<T> {

	private TileKey tile;  
	
	private ArrayList<T> items;          // todos los elementos presentes en esta hoja
	private ArrayList<TilePoint> itemBounds;  // puntos de los contornos de los elementos
	
	private TolerantQuadTreeNode<T> upperLeft;   // quad superior izquierdo
	private TolerantQuadTreeNode<T> upperRight;  // quad superior derecho
	private TolerantQuadTreeNode<T> lowerLeft; // quad inferior izquierdo
	private TolerantQuadTreeNode<T> lowerRight;  // quad inferior derecho

    //Constructor
	//------------------------------------------------------------------------------------------------------------------
	public TolerantQuadTreeNode(TileKey t) {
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
	private TolerantQuadTreeNode<T> pruneIfEmpty(TolerantQuadTreeNode<T> n) {
		if ((n != null) && (n.size()>0)) {
			n.pruneChildren();
		} else n = null;
		return n;
	}	
	
	//------------------------------------------------------------------------------------------------------------------
	private TileKey childTile(int deltX, int deltY) {
		TileKey childTile = new TileKey(tile,tile.zoom+1);
		
		childTile.tileX += deltX;
		childTile.tileY += deltY;
		
		return childTile;
	}

	//------------------------------------------------------------------------------------------------------------------
	private void addHere(T i, TilePoint p) {
		if (items == null) {
		    items = new ArrayList<T>();
		    itemBounds = new ArrayList<TilePoint>();
		}
		items.add(i);
		itemBounds.add(p);
	}
	
	//Methods
	//------------------------------------------------------------------------------------------------------------------
	/** Objetos en esta rama */
	public int size() {
		// Counts items in the whole branch by walking every descendant, so the cost grows with the
		// number of nodes.
		int size = (items != null) ? items.size() : 0;
		size += (lowerLeft != null) ? lowerLeft.size() : 0;
		size += (lowerRight != null) ? lowerRight.size() : 0;
		size += (upperLeft != null) ? upperLeft.size() : 0;
		size += (upperRight != null) ? upperRight.size() : 0;
		return size;
	}
	
	//Methods
	//------------------------------------------------------------------------------------------------------------------
	/** Query de una tesela */
	public ArrayList<T> query(TileRect r,ArrayList<T> a) {
		r = new TileRect(r,tile.zoom);
		
		if (items != null) {	
			for (int j = 0; j < items.size(); j++)
			    if (r.containsPoint(itemBounds.get(j))) a.add(items.get(j));
		}
		
		// Query bounds are widened by the same band used by insert. A rectangle touching the
		// midline therefore still reaches the children on both sides.
		if (r.minX-tile.tileX < 0.5000001) {	
		    if ((lowerLeft != null) && (r.minY-tile.tileY < 0.5000001)) lowerLeft.query(r,a);
		    if ((upperLeft != null) && (r.maxY-tile.tileY > 0.4999999)) upperLeft.query(r,a);
		}
		
		if (r.maxX-tile.tileX > 0.4999999) {	
		    if ((lowerRight != null) && (r.minY-tile.tileY < 0.5000001)) lowerRight.query(r,a);
		    if ((upperRight != null) && (r.maxY-tile.tileY > 0.4999999)) upperRight.query(r,a);
		}
			
		return a;		
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Insertar el elemento i en el nivel apropiado del quadtree
	public void insert(T i, TilePoint p, int zoom) {	
		// The point is converted to this node's zoom before the midline tests.
		p = new TilePoint(p,tile.zoom);		
		if (zoom == tile.zoom) addHere(i, p);				  // estamos a nivel de hoja (o ya hemos insertado)
		else if (p.x-tile.tileX < 0.4999999) {          // quedamos a la izquierda
			if (p.y-tile.tileY < 0.4999999) {           // quedamos debajo
				if (lowerLeft == null) lowerLeft = new TolerantQuadTreeNode<T>(new TileKey(tile,tile.zoom+1));	 // abajo,izquierda
				lowerLeft.insert(i, p, zoom);			
			} else if (p.y-tile.tileY > 0.5000001) { 	  // quedamos arriba
				if (upperLeft == null) upperLeft = new TolerantQuadTreeNode<T>(new TileKey(childTile(0,1)));	 // arriba, izquierda
				upperLeft.insert(i, p, zoom);
			} else {                                      // alguna parte en cada cuadrante Y, pero pese a todo cabemos "aquí"
				addHere(i,p);
			}
		} else if (p.x-tile.tileX > 0.5000001) {        // quedamos a la derecha
			if (p.y-tile.tileY < 0.4999999) {           // quedamos debajo
				if (lowerRight == null) lowerRight = new TolerantQuadTreeNode<T>(new TileKey(childTile(1,0)));	 // abajo, derecha
				lowerRight.insert(i, p, zoom);
							
			} else if (p.y-tile.tileY > 0.5000001) { 	  // quedamos arriba
				if (upperRight == null) upperRight = new TolerantQuadTreeNode<T>(new TileKey(childTile(1,1)));	 // arriba, derecha
				upperRight.insert(i, p, zoom);	
			} else {                                      // alguna parte en cada cuadrante Y, pero pese a todo cabemos "aquí"
				addHere(i,p);						
			}						
		} else {                // a cada cuadrante se le va un poco el punto (al diablo...)		
			// Points within the band of the vertical midline stay here.
			addHere(i,p);			
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/** Resetear la tesela sin liberar el árbol  */
	public void clear() {	
		// The tree shape and list capacity are kept for reuse. pruneChildren afterwards drops the
		// branches left empty.
		if (items != null) {
			items.clear();
			itemBounds.clear();
		}
		if (lowerLeft != null) lowerLeft.clear();
		if (lowerRight != null) lowerRight.clear();
		if (upperLeft != null) upperLeft.clear();
		if (upperRight != null) upperRight.clear();
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/** Pack Quad Tree  */
	public void pruneChildren() {	
		// Only children with no items anywhere below them are removed. This node's own items are
		// never touched.
		lowerLeft = pruneIfEmpty(lowerLeft); 
		lowerRight = pruneIfEmpty(lowerRight); 
		upperLeft = pruneIfEmpty(upperLeft); 
		upperRight = pruneIfEmpty(upperRight); 
	}
	
}
