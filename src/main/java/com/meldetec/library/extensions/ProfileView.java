/*
 * Draws an elevation profile into a cached bitmap that then becomes the view's background. A
 * Profile comes from one of two static parsers, either inline XML text or indexed vertices, and is
 * handed to setPath, which only marks the view dirty. onDraw calls renderCache when the data is
 * dirty or the size has changed. renderCache paints the layout's original background and then
 * calls drawProfileLine, which draws the line and passes on to drawGridAndLabels and
 * drawDistanceLabels, all of them reading the shared path field and the paints set up in the
 * constructor.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import com.meldetec.library.extensions.map.polyline.Point;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileView extends View {
	/**
	 * Vertex data for one profile in three parallel arrays of equal length: distances give x
	 * positions scaled by heightDelta, and gradients hold the cumulative values that distance
	 * labels are placed along.
	 */
	public static class Profile {
		// vertical information
		private float minElevation;		// y bottom
		private float maxElevation; 	// y top
		private float elevationStep; 	// separation between horizontal grid lines
		private float verticalScale;
		
		// horizontal information
		private float totalDistance;	// accumulated distance

		private float heightDelta;		// horizontal extent used to scale the x coordinates
		
		// vertices: vertical and horizontal coordinates
		private float[] elevations;
		private float[] gradients;
		private float[] distances;

		Profile(){

		}
		
		/**
		 * Counts 12 bytes per vertex, one 4-byte float in each of the three arrays, added to a
		 * fixed 56.
		 */
		public int byteSize(){
			
			return 56 + (elevations != null ? elevations.length * 12 : 0);
		}
	}

	/**
	 * Styling for one axis: offsetY is the minimum spacing between labels, offsetX a small gap
	 * from the edge, and icon an optional box drawn behind each text.
	 */
	private class Label {
		private float offsetX;
		private float offsetY;
		private Drawable icon;
		private Paint textPaint;
	}
	private Paint linePaint;
	private Paint fillPaint;
	private Paint gridPaint;
	private Paint tickPaint;
	private int identity(int i){
		return i;
	}
	private boolean filled;
	private Label yLabel;
	private Label xLabel;
	private float labelOffset;
	private BitmapDrawable cacheDrawable;

	private Path linePath; 
	private Profile path;
	private boolean dirty;
	/**
	 * The layout's background is kept here because renderCache replaces the view's background with
	 * cacheDrawable; it is painted into every new render.
	 */
	private Drawable background;

	/**
	 * The background set in the layout is drawn under the profile. Distance labels are at least
	 * 80 dp apart and elevation labels 30 dp.
	 */
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		background = getBackground();
		filled = true;
		labelOffset = 4 * density;
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		linePaint.setColor(0xFFC0392B);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(0x40C0392B);
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(density);
		gridPaint.setColor(0x40000000);
		tickPaint = new Paint(gridPaint);
		tickPaint.setColor(0xFF404040);
		xLabel = new Label();
		xLabel.offsetX = 2 * density;
		xLabel.offsetY = 80 * density;
		xLabel.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xLabel.textPaint.setTextSize(10 * density);
		xLabel.textPaint.setColor(0xFF202020);
		yLabel = new Label();
		yLabel.offsetX = 2 * density;
		yLabel.offsetY = 30 * density;
		yLabel.textPaint = new Paint(xLabel.textPaint);
	}


	public static Profile parseProfile(XmlPullParser xpp){
		Profile profile = null;
		try {
			// Expects an enclosing element whose first child is "perfil"; the attributes of that
			// child give the vertical range, the step and the scales.
			if ( xpp.nextTag() == XmlPullParser.START_TAG){
				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "perfil");

				profile = new Profile();
				AttributeReader ar = new AttributeReader(xpp);

				profile.elevationStep = ar.getFloat("inc_z", 10f);
				profile.minElevation = ar.getFloat("dib_zmin", 0f);
				profile.maxElevation = ar.getFloat("dib_zmax", profile.elevationStep);
				// dh and d default to -1 when the attributes are missing; heightDelta later
				// divides the width in drawProfileLine.
				profile.heightDelta = ar.getFloat("dh", -1f);
				profile.totalDistance = ar.getFloat("d", -1f);
				profile.verticalScale = ar.getFloat("v", 1f);

				if (xpp.next() == XmlPullParser.TEXT){
					// points
					String[] pts = xpp.getText().split("\\|");
					int p_count = pts.length / 3;
					profile.elevations = new float[p_count];
					profile.distances = new float[p_count];
					profile.gradients = new float[p_count];
					for (int i = 0, j = 0; i < p_count; i++){
						profile.elevations[i] = Float.parseFloat(pts[j++]);
						profile.distances[i] = Float.parseFloat(pts[j++]);
						profile.gradients[i] = Float.parseFloat(pts[j++]);
					}
				}
				else
					profile = null;
			}
		} catch (IOException | XmlPullParserException e){
			profile = null;
		}

		return profile;
	}

	public static Profile parseProfileFromVertices(XmlPullParser xpp, ArrayList<Point> vertices){
		try {
			if ( xpp.nextTag() != XmlPullParser.START_TAG)
				return null;

			AttributeReader ar = new AttributeReader(xpp);
			Profile profile = new Profile();

			profile.elevationStep = ar.getFloat("inc_z", 10f);
			profile.minElevation = ar.getFloat("dib_zmin", 0f);
			profile.maxElevation = ar.getFloat("dib_zmax", profile.elevationStep);
			profile.heightDelta = ar.getFloat("dh", -1f);
			profile.totalDistance = ar.getFloat("d", -1f);
			profile.verticalScale = ar.getFloat("v", 1f);

			ArrayList<Point> list = new ArrayList<Point>(ar.getInt("nver", 16));
			// Collects the "pt" children. advance() must run before the next isTag, or the same
			// entry repeats.
			while (ar.isTag("pt", false)){
				list.add(vertices.get(ar.getInt("i", 0)));
				ar.advance();
			}
			int p_count = list.size();
			if (p_count > 0){
				profile.elevations = new float[p_count];
				profile.distances = new float[p_count];
				profile.gradients = new float[p_count];
				int i=0;
				for (Point p : list){
					// The Point's height delta goes into distances, which set x positions, and its
					// distance goes into gradients, which set where labels go.
					profile.elevations[i] = p.getAltitude();
					profile.distances[i] = p.getHeightDelta();
					profile.gradients[i] = p.getDistance();
					i++;
				}
				// With at least one point, the last vertex overrides the dh and d attributes, so
				// the last x is distances[last] * w / distances[last] = w and the line ends
				// exactly at the right edge.
				profile.heightDelta = profile.distances[p_count-1]; // last
				profile.totalDistance = profile.gradients[p_count-1]; // last
			}

			return profile;
		} catch (IOException | XmlPullParserException e){}

		return null;
	}

	private void renderCache(){
		int w = getRight() - getLeft();
		int h = getBottom() - getTop();
		Bitmap b = null;
		if (cacheDrawable != null){
			b = cacheDrawable.getBitmap();
			// A size change throws the old bitmap away; at the same size the bitmap is reused and
			// only erased.
			if (h != b.getHeight() || w != b.getWidth())
				b = null;
		}
		if (b == null){
			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			cacheDrawable = new BitmapDrawable(getContext().getResources(), b);
		}
		b.eraseColor(0);
		Canvas canvas = new Canvas(b); // now you can draw to b via this canvas

		if (background != null){
			background.setBounds(0, 0, w, h);
			background.draw(canvas);
		}
		
		if (path != null){
			drawProfileLine(canvas, w, h);
		}
		
		dirty = false;

		// The finished bitmap becomes the view's background, so the view shows it like any other
		// background until the next render.
		ViewUtils.setBackgroundCompat(this, cacheDrawable);
	}

	private void drawLabelBox(Canvas canvas, float x, float y, Rect rect, Drawable background){
		if (background != null){
			final int e = 1;
			// The rect comes from getTextBounds relative to the baseline at (x, y), so the box
			// covers the text above y with 1 px of padding.
			background.setBounds((int)(x-e), (int)(y-rect.height()-e), (int)(x+rect.width()+e), (int)(y+e));
			background.draw(canvas);
		}
	}
	
	private void drawDistanceLabels(Canvas canvas, int w, float w_factor){
		boolean line = labelOffset > 0;
		// The label step l is the distance covered by xLabel.offsetY pixels, rounded by roundStep.
		// Example: a total of 5000 across w=1000 with offsetY=160 gives 800, which roundStep turns
		// into 1000, so km is true and 1, 2, 3 are passed to formatDistance.
		int i, j, l = roundStep((int) Math.ceil((path.totalDistance * xLabel.offsetY) / (float) w));
		boolean km = l >= 100;
		String s;
		float v = (float) l;
		j = path.elevations.length;
		Rect b = new Rect();
		float label_y, label_x;
		
		JGTextManager tm = JGTextManager.getInstance();
		boolean label = tm != null;
		
		if (label){
			s = km ? "0 Km" : "0 m";
			xLabel.textPaint.getTextBounds(s, 0, s.length(), b);
			label_x = yLabel.offsetX - b.left;
			label_y = labelOffset + xLabel.offsetX - b.top;
			drawLabelBox(canvas, label_x, label_y, b, xLabel.icon);
			canvas.drawText(s, label_x, label_y, xLabel.textPaint);
		}

		for (i=0; i < j; i++){
			// Labels start at v = l; each time the cumulative value reaches v, one tick and one
			// label are drawn and v grows by l, so each vertex gets at most one label.
			if (path.gradients[i] >= v){
				// x is the fraction of the segment that lies past v, used to step back from vertex
				// i toward vertex i-1; for example, 900 to 1100 with v=1000 gives 0.5, the
				// midpoint.
				float x = (path.gradients[i]-v) / (path.gradients[i]-path.gradients[i-1]);
				// interpolate the x position between the previous and the current vertex
				float present_label_x = w_factor * (path.distances[i]- (x * (path.distances[i]-path.distances[i-1])));
				if (line){
					canvas.drawLine(present_label_x, 0, present_label_x, labelOffset, tickPaint);
				}
				if (label){
					s = tm.formatDistance(km ? v * 1e-3f : v);
					xLabel.textPaint.getTextBounds(s, 0, s.length(), b);
					label_x = present_label_x - (b.width() * 0.5f);
					label_y = labelOffset + xLabel.offsetX - b.top;
					drawLabelBox(canvas, label_x, label_y, b, xLabel.icon);
					canvas.drawText(s, label_x, label_y, xLabel.textPaint);
				}
				v+= l;
			}
		}
	}

	private void drawProfileLine(Canvas canvas, int w, int h){
		// Maps maxElevation to y=0 and minElevation to y=h. Example: h=300 with a range of 0 to
		// 600 gives a factor of 0.5, so elevation 200 lands at y=(600-200)*0.5=200.
		float height_factor = (float) h / (path.maxElevation-path.minElevation);
		float width_factor = (float) w / path.heightDelta;
		// A line needs at least two vertices; with fewer, only the grid and the elevation labels
		// can be drawn.
		boolean has_line = path.elevations != null &&  path.elevations.length > 1;

		if (has_line){
			int i = 0, p = path.elevations.length;

			linePath = new Path();
			linePath.moveTo(width_factor*path.distances[i], height_factor*(path.maxElevation-path.elevations[i]));

			if (filled){
				Path p2 =  new Path();
				p2.moveTo(width_factor*path.distances[i], height_factor*(path.maxElevation-path.elevations[i]));
				
				for (i=1; i < p; i++){
					float x = width_factor*path.distances[i];
					float y = height_factor*(path.maxElevation-path.elevations[i]);
					linePath.lineTo(x, y);
					p2.lineTo(x, y);
				}
				
				// Closing the path through both bottom corners turns the line into an area filled
				// down to the bottom edge; the fill is drawn before the stroke so the line stays
				// on top.
				p2.lineTo(w, h);
				p2.lineTo(0, h);
				p2.close();
				canvas.drawPath(p2, fillPaint);
			}
			else for (i=1; i < p; i++){
				linePath.lineTo(width_factor*path.distances[i], height_factor*(path.maxElevation-path.elevations[i]));
			}

			canvas.drawPath(linePath, linePaint);
		}
		else
			linePath = null;

		if (gridPaint.getStrokeWidth() > 0 || yLabel.textPaint.getTextSize() > 0)
			drawGridAndLabels(canvas, w, h, height_factor);
		
		if (has_line && xLabel.textPaint.getTextSize() > 0)
			drawDistanceLabels(canvas, w, width_factor);
	}

	private void drawGridAndLabels(Canvas canvas, int w, int h,
			float height_factor) {
		JGTextManager tm = JGTextManager.getInstance();
		float elevation_range =  path.maxElevation-path.minElevation; // extremes of the isogram band
		boolean grid = gridPaint.getStrokeWidth() > 0;
		boolean label =  yLabel.textPaint.getTextSize() > 0 && tm != null;
		// q is the number of bands: the data's step count, capped so each band is at least
		// yLabel.offsetY tall. Example: a range of 0 to 500 with step 100, h=600 and offsetY=60
		// gives min(5, 10)=5 and k=100.
		int q = Math.min((int)(elevation_range / path.elevationStep), (int) (h / yLabel.offsetY)) ;
		int k = identity((int) (elevation_range / q)); // rounded elevation step
		int i;
		float v;
		String s;
		Rect b = new Rect();
		float label_x, label_y, present_label_y;

		// Starts one step above the bottom and stops before q, so the example draws lines at 100
		// to 400 and skips both edges; with q of 1 or less nothing is drawn.
		for (i=1, v= path.minElevation+k; i < q; i++, v+=k){
			present_label_y = height_factor*(path.maxElevation-v);
			if (grid)
				canvas.drawLine(0, present_label_y, w, present_label_y, gridPaint);
			if (label){
				s = tm.formatElevation(v);
				yLabel.textPaint.getTextBounds(s, 0, s.length(), b);
				label_x = yLabel.offsetX - b.left;
				label_y = present_label_y - b.top + labelOffset;
				drawLabelBox(canvas, label_x, label_y, b, yLabel.icon);
				canvas.drawText(s, label_x, label_y, yLabel.textPaint);
			}
		}
	}

	/**
	 * Maps the input to a 1, 2, 5 or 10 step at its power of ten: 0 gives 1, 1 gives 2, 2 to 5
	 * give 5 and 6 to 9 give 10; 37 gives 10*roundStep(3)=50.
	 */
	private int roundStep(int i){
		if (i < 10)
			return i < 2 ? i +1 : i < 6 ? 5 : 10;
		return 10 *roundStep(i / 10);
	}

	public Profile getPath() {
		return path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The cache is built lazily on first draw, after setPath and after a resize.
		if (dirty || cacheDrawable == null
				|| (getWidth() > 0 && getHeight() > 0
				&& (cacheDrawable.getBitmap().getWidth() != getWidth()
				|| cacheDrawable.getBitmap().getHeight() != getHeight()))) renderCache();
		super.onDraw(canvas);
	}


	public void setPath(Profile p) {
		this.path = p;
		dirty = true;
		invalidate();
	}

}
