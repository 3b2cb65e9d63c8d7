package com.meldetec.library.extensions.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.library.extensions.Attributes;
import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.opengl.GlMatrix;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.library.extensions.opengl.Sprite;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer behind JGARView. The scene is seen from the camera point in Mercator units, x east, y up
 * and z south, turned by the north offset into the panorama's frame; the panorama is a cube around
 * the eye and the items are billboards that LabelRenderer draws over it, far to near. Each frame
 * copies the camera into a PoseState, lays the items out again when the point, the range or the
 * items changed, and reports back to the view.
 */
public class ArRenderer implements GLSurfaceView.Renderer {

    private static final float NEAR = 0.1f;

    // Every quad of this package lists its corners top right, top left, bottom right, bottom left.
    private static final float[] QUAD_UV = {1, 0, 0, 0, 1, 1, 0, 1};
    private static final short[] QUAD_INDICES = {0, 1, 2, 2, 1, 3};
    // Panorama faces as seen from inside: front (heading 0), right, back, left, up, down.
    private static final float[] CUBE = {
             1,  1, -1,  -1,  1, -1,   1, -1, -1,  -1, -1, -1,
             1,  1,  1,   1,  1, -1,   1, -1,  1,   1, -1, -1,
            -1,  1,  1,   1,  1,  1,  -1, -1,  1,   1, -1,  1,
            -1,  1, -1,  -1,  1,  1,  -1, -1, -1,  -1, -1,  1,
             1,  1,  1,  -1,  1,  1,   1,  1, -1,  -1,  1, -1,
             1, -1, -1,  -1, -1, -1,   1, -1,  1,  -1, -1,  1
    };

    private final Context context;
    private final JGARView view;
    private final Handler handler;
    private final float density;
    private final LabelRenderer labels;
    private final ARCamera camera;
    private final PoseState pose;
    // 0 view-projection, 1 projection, 2 view
    private final float[][] matrices = new float[3][16];
    private final float[] rollMatrix = new float[16];
    private final float[] rolledView = new float[16];

    // Programs as the map numbers them: 0 plain textures (panorama), 1 atlas sprites (items)
    private final int[] programs = new int[2];
    // Per program: mvp, offset2D, size2D, offsetAtlas, sizeAtlas
    private final int[][] uniforms = new int[2][5];
    private int program;
    // uv, indices, cube
    private final int[] buffers = new int[3];

    private BitmapLoader textureLoader;
    private ImageListGL renderTarget;
    private boolean targetLoaded;
    private File[] textureFiles;
    private boolean texturesPending;
    private final int[] faceTextures = new int[6];
    private int mode;

    private List<ARItem> items = new ArrayList<ARItem>();
    private List<ARItem> newItems;
    private List<ARItem> visibleItems = new ArrayList<ARItem>();
    private boolean layoutDirty;
    private ARItem selected;

    private float zoom = 1;
    private float baseFov = (float) MathConstants.DEFAULT_FOV;
    private float northOffset;
    private float sizeMin = 1.5f;
    private float sizeMax = 2.5f;
    private float nearSize = 40;
    private float farSize = 20;
    private float width = 1;
    private float height = 1;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            view.notifyFrame();
        }
    };

    // Sprites get their textures only once the atlas pages are up.
    private final ImageListGL.Listener targetListener = new ImageListGL.Listener() {
        @Override
        public void onLoaded(ImageListGL list) {
            view.requestRender();
        }
    };

    private final Runnable busyTask = new Runnable() {
        @Override
        public void run() {
            if (view.getListener() != null) view.getListener().onBusyChanged(view, mode != 0);
        }
    };

    public ArRenderer(Context context, JGARView view) {
        this.context = context;
        this.view = view;
        handler = new Handler(Looper.getMainLooper());
        density = context.getResources().getDisplayMetrics().density;
        labels = new LabelRenderer(density);
        camera = new ARCamera();
        pose = new PoseState();
        // Looks north and level until the view sets its angles.
        camera.updateZoomOrientation(0, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String[] vertexShaders = {context.getString(Attributes.ShaderNames.shader2D), context.getString(Attributes.ShaderNames.atlasShader2D)};
        int fragment = GlMatrix.compileShader(GLES20.GL_FRAGMENT_SHADER, context.getString(Attributes.ShaderNames.shaderFragment));
        for (int i = 0; i < programs.length; i++) {
            programs[i] = GLES20.glCreateProgram();
            GLES20.glAttachShader(programs[i], GlMatrix.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaders[i]));
            GLES20.glAttachShader(programs[i], fragment);
            GLES20.glBindAttribLocation(programs[i], 0, "a_position");
            GLES20.glBindAttribLocation(programs[i], 1, "a_texCoord");
            GlMatrix.linkProgram(programs[i]);
            String[] names = {"u_mvpMatrix", "u_offset2D", "u_size2D", "u_offsetAtlas", "u_sizeAtlas"};
            for (int u = 0; u < names.length; u++) uniforms[i][u] = GLES20.glGetUniformLocation(programs[i], names[u]);
            // The map's quad shaders place a_position as is with offset 0 and size 1.
            GLES20.glUseProgram(programs[i]);
            GLES20.glUniform2f(uniforms[i][1], 0, 0);
            GLES20.glUniform2f(uniforms[i][2], 1, 1);
        }
        GLES20.glGenBuffers(3, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD_UV.length * 4, GlMatrix.createFloatBuffer(QUAD_UV), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, CUBE.length * 4, GlMatrix.createFloatBuffer(CUBE), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, QUAD_INDICES.length * 2, GlMatrix.createShortBuffer(QUAD_INDICES), GLES20.GL_STATIC_DRAW);
        labels.createBuffers();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A new context holds none of the textures of an earlier one.
        texturesPending = textureFiles != null;
        targetLoaded = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * Runs the view's animations, draws the panorama and the items in view, then reports the frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        view.tick();
        pose.updateFrom(camera);
        if (renderTarget != null && !targetLoaded) {
            targetLoaded = true;
            renderTarget.load(view);
        }
        if (texturesPending) loadTextures();
        synchronized (this) {
            if (newItems != null) {
                for (ARItem item : items) labels.flushLabel(item, this);
                items = newItems;
                newItems = null;
                layoutDirty = true;
            }
        }
        if (layoutDirty || pose.isImageChanged() || pose.isScaleChanged()) layoutItems();
        updateMatrices();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        useProgram(0);
        setMvpMatrix(matrices[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        for (int i = 0; i < faceTextures.length; i++) {
            if (faceTextures[i] != 0) {
                bindTexture(faceTextures[i]);
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, i * 48);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }
        // Items keep their width on screen whatever the zoom.
        float pixelScale = 2 * (float) Math.tan(Math.toRadians(getViewAngleX()) * 0.5) * density / width;
        List<ARItem> shown = visibleItems;
        for (ARItem item : shown) item.opacity = item.sizeFactor * pixelScale;
        labels.drawItems(shown, this);

        view.onFrameEvent(pose);
        handler.post(frameTask);
    }

    /**
     * Decodes the six faces on the GL thread and ends the busy state.
     */
    private void loadTextures() {
        texturesPending = false;
        File[] files = textureFiles;
        for (int i = 0; i < faceTextures.length; i++) {
            Bitmap bitmap = textureLoader != null ? textureLoader.decodeBitmap(files[i], null) : BitmapFactory.decodeFile(files[i].getAbsolutePath());
            // A face that cannot be read keeps its old picture.
            if (bitmap != null) {
                faceTextures[i] = updateTexture(bitmap, faceTextures[i]);
                if (textureLoader != null) textureLoader.recycleBitmap(bitmap); else bitmap.recycle();
            }
        }
        mode = 0;
        handler.post(busyTask);
    }

    /**
     * Places each item around the camera, sizes it by its distance (near values at the camera, far
     * ones from the edge of the range on) and keeps those inside the range, sorted far to near.
     */
    private void layoutItems() {
        layoutDirty = false;
        // The label band (top quarter of the quad) fits the 50:24 label bitmap on a quad twice as
        // tall as wide.
        labels.updateSize(nearSize, nearSize * 2);
        if (renderTarget != null) labels.loadSprites(renderTarget);
        double cos = Math.cos(northOffset);
        double sin = Math.sin(northOffset);
        ArrayList<ARItem> shown = new ArrayList<ARItem>();
        for (ARItem item : items) {
            double dx = item.position.mercatorX - pose.cameraPoint.mercatorX;
            double dy = item.position.mercatorY - pose.cameraPoint.mercatorY;
            double depth = Math.sqrt(dx * dx + dy * dy);
            float distance = (float) (depth * pose.getCosFactor());
            float far = Math.min(distance / pose.getRange(), 1);
            item.setDistance(distance);
            item.setScreenPosition((float) (dx * cos + dy * sin), (float) (dy * cos - dx * sin));
            item.sizeFactor = (nearSize + (farSize - nearSize) * far) * item.factorX * (float) depth;
            item.zoomFactor = (sizeMin + (sizeMax - sizeMin) * far) * item.factorZ;
            item.visible = item.isEnabled() && pose.getTransform().contains(item.position)
                    && distance >= item.minDistance && distance <= item.maxDistance;
            if (item.visible) shown.add(item);
        }
        Collections.sort(shown);
        visibleItems = shown;
        final ArrayList<ARItem> list = new ArrayList<ARItem>(shown);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getListener() != null) view.getListener().onItemsHidden(view, list);
            }
        });
    }

    private void updateMatrices() {
        float tanX = (float) Math.tan(Math.toRadians(getViewAngleX()) * 0.5);
        float tanY = tanX * height / width;
        GlMatrix.setOrtho(-NEAR * tanX, NEAR * tanX, -NEAR * tanY, NEAR * tanY, NEAR, (float) pose.getScaledRange() * 2 + 2, matrices[1]);
        // Forward is (sin h cos v, sin v, -cos h cos v) for heading h and tilt v; up is square to it.
        float ax = (float) pose.getAngleCos();
        float az = (float) pose.getAngleSin();
        float tc = (float) pose.getTiltCos();
        float ts = (float) pose.getTiltSin();
        GlMatrix.setLookAt(0, 0, 0, ax * tc, ts, -az * tc, -ax * ts, tc, az * ts, matrices[2]);
        // Turns the picture clockwise by the view's rotation, as View.setRotation would.
        GlMatrix.setRotationZ(rollMatrix, pose.getRollCos(), -pose.getRollSin());
        GlMatrix.multiply(rollMatrix, matrices[2], rolledView);
        GlMatrix.multiply(matrices[1], rolledView, matrices[0]);
    }

    /**
     * Selects the nearest item under the point that the listener lets be touched, and reports all
     * such items (none when the tap missed).
     */
    public void onTap(float x, float y) {
        float ndcX = 2 * x / width - 1;
        float ndcY = 1 - 2 * y / height;
        float[] m = matrices[0];
        List<ARItem> shown = visibleItems;
        ArrayList<ARItem> found = new ArrayList<ARItem>();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ARItem item = shown.get(i);
            // An item behind the eye would project mirrored into the view.
            boolean ahead = m[3] * item.screenPoint.x + m[7] * item.heightOffset - m[11] * item.screenPoint.y + m[15] > 0;
            if (ahead && labels.hitTest(item, ndcX, ndcY, this)
                    && (view.getListener() == null || view.getListener().onItemTouched(view, item))) found.add(item);
        }
        setSelected(found.isEmpty() ? null : found.get(0));
        if (view.getListener() != null) view.getListener().onItemsFound(view, found);
    }

    /**
     * Highlights the item (none for null) and reports it as found when the selection changes.
     */
    public boolean selectItem(ARItem item) {
        boolean changed = setSelected(item);
        if (changed && view.getListener() != null) {
            ArrayList<ARItem> found = new ArrayList<ARItem>(1);
            if (item != null) found.add(item);
            view.getListener().onItemsFound(view, found);
        }
        return changed;
    }

    private boolean setSelected(ARItem item) {
        if (item == selected) return false;
        if (selected != null) selected.setHighlighted(false);
        selected = item;
        if (item != null) item.setHighlighted(true);
        view.requestRender();
        return true;
    }

    public synchronized void setItems(List<ARItem> items) {
        newItems = items != null ? new ArrayList<ARItem>(items) : new ArrayList<ARItem>();
    }

    /**
     * Six face files, ordered as CUBE; they load on the next frame, busy until then.
     */
    public void setTextureFiles(File[] files) {
        textureFiles = files;
        texturesPending = true;
        mode = 1;
        if (view.getListener() != null) view.getListener().onBusyChanged(view, true);
        view.requestRender();
    }

    /**
     * 1 while panorama faces are loading, 0 otherwise.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gives the label bitmap back to the loader.
     */
    public void clearCache() {
        labels.release();
    }

    // Camera ----------------------------------------

    public float getOffsetX() {
        return camera.lastVertical;
    }

    public float getOffsetY() {
        return camera.getLastHorizontal();
    }

    /**
     * Takes the horizontal and vertical angles; true if either changed.
     */
    public boolean updateOrientation(float horizontal, float vertical) {
        return camera.updateZoomOrientation(horizontal, vertical);
    }

    public void setCenter(GeoPoint center) {
        camera.setCameraPoint(center);
    }

    public void setCenter(MercatorPoint center) {
        camera.setCameraPoint(center);
    }

    /**
     * The panorama's heading of north, radians.
     */
    public void setNorthOffset(float angle) {
        northOffset = angle;
        layoutDirty = true;
    }

    /**
     * Camera height, in the units of the items' height offsets.
     */
    public void setAltitude(float altitude) {
        labels.setScrollY(altitude);
    }

    /**
     * The view's rotation, radians; kept as the camera's roll.
     */
    public void setRoll(float rotation) {
        camera.setVerticalRange(rotation);
    }

    /**
     * Metres per scene unit at the camera, which turns heights into view angles.
     */
    public float getLensDistance() {
        return (float) camera.getCosFactor();
    }

    /**
     * Vision range in metres.
     */
    public void setRange(float range) {
        camera.setRange(range);
    }

    public float getNdcScaleX() {
        return 2 * (float) Math.tan(Math.toRadians(getViewAngleX()) * 0.5) / width;
    }

    public float getNdcScaleY() {
        return 2 * (float) Math.tan(Math.toRadians(getViewAngleY()) * 0.5) / height;
    }

    // Zoom: the horizontal view angle is baseFov / zoom, in degrees -------------

    public float getZoom() {
        return zoom;
    }

    public boolean setZoom(float zoom) {
        boolean changed = this.zoom != zoom;
        this.zoom = zoom;
        return changed;
    }

    public float getBaseFov() {
        return baseFov;
    }

    public void setBaseFov(float baseFov) {
        this.baseFov = baseFov;
    }

    public float getViewAngleX() {
        return baseFov / zoom;
    }

    public float getViewAngleY() {
        return (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(getViewAngleX()) * 0.5) * height / width));
    }

    // Item sizes: heights are pole lengths in item widths, widths are DIP -----------

    public float getSizeMin() {
        return sizeMin;
    }

    public void setSizeMin(float sizeMin) {
        this.sizeMin = sizeMin;
        layoutDirty = true;
    }

    public float getSizeMax() {
        return sizeMax;
    }

    public void setSizeMax(float sizeMax) {
        this.sizeMax = sizeMax;
        layoutDirty = true;
    }

    public float getNearSize() {
        return nearSize;
    }

    public void setNearSize(float nearSize) {
        this.nearSize = nearSize;
        layoutDirty = true;
    }

    public float getFarSize() {
        return farSize;
    }

    public void setFarSize(float farSize) {
        this.farSize = farSize;
        layoutDirty = true;
    }

    // Labels and resources ---------------------------

    public float getLabelScale() {
        return labels.getTextSize();
    }

    public void setLabelScale(float size) {
        labels.setTextSize(size);
    }

    public Typeface getTypeface() {
        return labels.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        labels.setTypeface(typeface);
    }

    public BitmapLoader getTextureLoader() {
        return textureLoader;
    }

    public void setTextureLoader(BitmapLoader loader) {
        textureLoader = loader;
        labels.setCache(loader);
    }

    public ImageListGL getRenderTarget() {
        return renderTarget;
    }

    /**
     * The sprite atlas of the item markers; its pages load into this view's context.
     */
    public void setRenderTarget(ImageListGL list) {
        renderTarget = list;
        list.setListener(targetListener);
        targetLoaded = false;
        layoutDirty = true;
        view.requestRender();
    }

    // GL helpers for LabelRenderer --------------------

    public float[] getMatrix(int index) {
        return matrices[index];
    }

    public void useProgram(int index) {
        program = index;
        GLES20.glUseProgram(programs[index]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(0);
    }

    public void setMvpMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(uniforms[program][0], 1, false, matrix, 0);
    }

    public void setAtlasUniforms(float offsetX, float offsetY, float sizeX, float sizeY) {
        GLES20.glUniform2f(uniforms[program][3], offsetX, offsetY);
        GLES20.glUniform2f(uniforms[program][4], sizeX, sizeY);
    }

    /**
     * Binds the sprite's page and its part of it; false while it has no texture.
     */
    public boolean bindSprite(Sprite sprite) {
        if (sprite == null || sprite.getTexture() == 0) return false;
        bindTexture(sprite.getTexture());
        sprite.setAtlasUniforms(uniforms[program][3], uniforms[program][4]);
        return true;
    }

    public void bindTexture(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    /**
     * Uploads the bitmap into the texture (a new one for 0) and returns its id.
     */
    public int updateTexture(Bitmap bitmap, int texture) {
        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture;
    }

    public void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
