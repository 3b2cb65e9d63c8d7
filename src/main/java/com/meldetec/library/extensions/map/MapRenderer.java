/*
 * Draws a tiled map with OpenGL ES 2.0 on a GLSurfaceView: when the surface is created it builds
 * four shader programs and one shared unit quad, and every frame it throttles to a fixed interval,
 * takes the view from the callback, updates the registered layers, and draws connector sprites and
 * overlays on top. Layers and map objects call back into the public helpers (drawTiles,
 * drawTileSet, drawAtlasSprites, drawSprite, drawOverlay, prepareProgram) to draw that quad with
 * per-item uniforms. To avoid redundant GL calls it caches the bound texture, the current program
 * and, per program, which matrix was last uploaded. It converts between Mercator, pixel and DIP
 * coordinates through the current MapViewState. It keeps the redraw loop going by asking the
 * callback for another render once no layer is left pending in visibleLayers.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import com.meldetec.library.extensions.Attributes;
import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.layer.MapLayer;
import com.meldetec.library.extensions.map.objects.ConnectorLine;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;
import com.meldetec.library.extensions.map.polyline.PathPiece;
import com.meldetec.library.extensions.map.sprite.SpriteAtlas;
import com.meldetec.library.extensions.map.sprite.SpriteOverlay;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.opengl.GlMatrix;
import com.meldetec.library.extensions.opengl.Sprite;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements GLSurfaceView.Renderer
{
    /**
     * SpriteAtlas subclass that registerTexture creates from an array of resource ids; it only
     * forwards to the base constructor.
     */
    private static class ResourceTexture extends SpriteAtlas
    {
        protected ResourceTexture(Context ctx, int[] resources)
        {
            super(ctx, resources);
        }
    }

    /**
     * Texture name zero; bindTexture reports false for it, and draw helpers use it to skip items
     * that have no texture.
     */
    private static final int NO_TEXTURE = 0;
    /**
     * Means no program is current, so the next useProgram or prepareProgram call always issues
     * glUseProgram.
     */
    private static final int NO_PROGRAM = -1;

    // Estados de la matriz cargada en cada programa
    private static final int MATRIX_NOT_ROTATED = 0;
    /**
     * The matrix-state slots of uniformLocations (1, 6, 13, 19) store one of these three codes
     * rather than a uniform location, so uploadMatrix can tell which matrix the program already
     * holds.
     */
    private static final int MATRIX_ROTATED = 1;
    /**
     * Forces the next uploadMatrix on that program to upload, because it never matches
     * MATRIX_NOT_ROTATED or MATRIX_ROTATED.
     */
    private static final int UNIFORM_NOT_SET = 2;
    
    // Views, screen and zoom data ------------------------
    protected GLSurfaceView glView;
    /**
     * Pixels per DIP, read from the display metrics; it converts between the pixel sizes GL
     * reports and the DIP units used by the projection.
     */
    private float density;
    private float widthPX;
    private float heightPX;
    /**
     * Half sizes put the origin at the screen centre, which is where both the projection and the
     * viewState conversions place the view centre.
     */
    private float halfWidthPX;
    private float halfHeightPX;
    private float widthDIP;
    private float heightDIP;
    /**
     * The orthographic projection spans -halfWidthDIP..halfWidthDIP, so these half sizes also
     * bound clipLine and intersectsView.
     */
    private float halfWidthDIP;
    private float halfHeightDIP;
    /**
     * View resolution divided by density, i.e. per DIP rather than per pixel; recomputed whenever
     * the view changes.
     */
    private double resolution;
    private double zoomLevel;
    private MapStateTracker viewController;
    private MapViewState viewState;
    /**
     * Tile edge in pixels; it only seeds the initial MapViewState.
     */
    private int tileSize;
    /**
     * Frame number set from outside; onDrawFrame passes it to layer.update unless holdFrameCounter
     * has pinned an earlier value.
     */
    private int frameCounter;

    // OpenGL data ----------------------------------------
    private boolean hasSize;
    /**
     * Mirror of the texture bound on GL_TEXTURE_2D; onDrawFrame resets it to NO_TEXTURE so the
     * first bind of each frame reaches GL.
     */
    private int boundTexture;
    private int clearColor;
    /**
     * Set by setClearColor and by the constructor; beginFrame applies the colour only while it is
     * set, so GL is touched on the render thread.
     */
    private boolean clearColorDirty;
    private int maxTextureSize;
    private int currentProgram;
    private int mvpLocation;
    /**
     * Index in uniformLocations of the matrix-state code for the current program; uploadMatrix
     * reads and writes it.
     */
    private int matrixSlot;
    private float[] orthoMatrix = new float[16];
    /**
     * orthoMatrix multiplied by the view's Z rotation; programs that rotate with the view get this
     * one.
     */
    private float[] rotatedMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private int[] programs = new int[4];
    /**
     * Mixed table: uniform locations per program (0-4 program 0, 5-11 program 1, 12-17 program 2,
     * 18-25 program 3), plus the matrix-state codes kept in slots 1, 6, 13 and 19.
     */
    private int[] uniformLocations = new int[26];

    // Buffers --------------------------------------------
    private int[] buffers = new int[3];
    /**
     * Two triangles over four corners, (0,1,2) and (1,3,2); with the vertices below both wind
     * counter-clockwise, so they survive the back-face culling set in beginFrame.
     */
    private static ShortBuffer quadIndices = GlMatrix.createShortBuffer(new short[]
    { 0, 1, 2, 1, 3, 2 });
    /**
     * Four corners of a unit quad centred on the origin, three floats each; the shaders scale and
     * place it with the size and offset uniforms.
     */
    private static FloatBuffer quadVertices = GlMatrix.createFloatBuffer(new float[]
    { +0.5f, +0.5f, -0.5f, -0.5f, +0.5f, -0.5f, +0.5f, -0.5f, -0.5f, -0.5f, -0.5f, -0.5f });
    /**
     * UV per corner in the same order as quadVertices; corner 0 at (+0.5,+0.5) gets (1,0), so v =
     * 0 is the top edge of the quad.
     */
    private static FloatBuffer quadTexCoords = GlMatrix.createFloatBuffer(new float[]
    { 1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f });

    // Frame scheduling and performance data --------------
    private int pendingFrameId;
    /**
     * Handler on the main looper, so frameReadyRunnable and the onFrameDrawn callback run on the
     * UI thread rather than the GL thread.
     */
    private Handler mainHandler;
    /**
     * Set after a frame is drawn and cleared at the start of the next; while set, notifyIdle may
     * ask for a new render.
     */
    private boolean pendingDraw;
    /**
     * Time when the last frame started, in AnimationUtils milliseconds; the throttle in
     * onDrawFrame measures from it.
     */
    private long lastFrameTime;
    /**
     * Running total of the milliseconds slept by the frame throttle.
     */
    private long totalSleepMs;
    /**
     * Minimum spacing between frame starts; 16 ms gives roughly 60 frames per second.
     */
    private long frameIntervalMs;

    // Callback -------------------------------------------
    private MapCallback callback;
    /**
     * Posted by scheduleFrame after each frame; the callback is checked again here because it can
     * be replaced before the post runs.
     */
    private Runnable frameReadyRunnable = new Runnable()
    {
       @Override
       public void run()
       {
           if (callback != null)
           {
               callback.onFrameDrawn(viewController);
           }
        }
    };

    // Map elements ---------------------------------------
    private Context context;
    private BitmapLoader painter;
    
    /**
     * Three lists of layers, indexed by MapLayer.getType(); onDrawFrame updates them in index
     * order and pickGeo walks them backwards.
     */
    @SuppressWarnings("unchecked")
    private final ArrayList<MapLayer>[] layers = new ArrayList[3];
    /**
     * Layers whose update returned false this frame; notifyIdle asks for a render only once this
     * list is empty, and removeVisibleLayer drains it.
     */
    private ArrayList<MapLayer> visibleLayers;
    private final ArrayList<SpriteOverlay> overlays;
    /**
     * Atlases registered by name, with keys lower-cased so that addOverlay can look them up
     * case-insensitively.
     */
    private HashMap<String,SpriteAtlas> textures;
    private final ArrayList<ConnectorLine> sprites;
    
    /**
     * Sets up the view state and collections before any GL surface exists; programs and buffers
     * are only built in onSurfaceCreated.
     */
    public MapRenderer(Context ctx) 
    {
        for (int i = 0; i < 3; i++) 
        {
            layers[i] = new ArrayList<MapLayer>();
        }
        
        mainHandler = new Handler(ctx.getMainLooper());
        frameCounter = 0;
        pendingFrameId = -1;
        
        context = ctx;
        tileSize = 256;
        density = context.getResources().getDisplayMetrics().density;
        currentProgram = NO_PROGRAM;
        viewController = new MapStateTracker(density);
        // Starts the view centred at Mercator (0,0) with no rotation, so the conversion helpers
        // work before the first getCoords.
        viewController.setState(new MapViewState(new MercatorPoint(0.0, 0.0),
                                                 1.0f,
                                                 1.0f,
                                                 0.0,tileSize,0.0f));
        viewState = viewController.getState();
        resolution = viewState.getResolution() / density;
        zoomLevel = scaleToZoom(resolution);
        callback = null;
        boundTexture = NO_TEXTURE;
        visibleLayers = new ArrayList<MapLayer>();
        overlays = new ArrayList<SpriteOverlay>();
        textures = new HashMap<String,SpriteAtlas>();
        sprites = new ArrayList<ConnectorLine>();
        pendingDraw = false;
        clearColor = -1;
        clearColorDirty = true;
        painter = null;
        frameIntervalMs = 16L;
        lastFrameTime = 0L;
        totalSleepMs = 0L;

        // The maximum texture size is read again in onSurfaceCreated, where a GL context is
        // current.
        int[] textLimit = new int[1];
        GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, textLimit, 0);    
        maxTextureSize = textLimit[0];
    }

    
    /**
     * Calcula el código de región (Cohen-Sutherland) para un punto determinado 
     */
    private int computeOutcode(PointF p, float x1, float y1, float x2, float y2)
    {
        // Region bits: 8 above y1, 4 below y2, 1 left of x1, 2 right of x2; zero means inside. The
        // if/else pairs make opposite bits exclusive.
        int code = 0;
        
        if (p.y < y1)
        {
            code |= 8; // TOP
        }
        else if (p.y > y2)
        {
            code |= 4; // BOTTOM
        }
        
        if (p.x < x1)
        {
            code |= 1; // LEFT
        }
        else if (p.x > x2) 
        {
            code |= 2; // RIGHT
        }
        
        return code;
    }
    
    /**
     * Almacena el ancho y alto del lienzo y calcula valores adicionales
     */
    private void setUniforms(int width, int height)
    {
        // Called from onSurfaceChanged with the new surface size in pixels.
        widthPX = width;
        heightPX = height;
        halfWidthPX = widthPX * 0.5f;
        halfHeightPX = heightPX * 0.5f;    
        hasSize = (width > 0 && height > 0);
        
        if (hasSize)
        {
            // Example: a 1080x1920 surface at density 3 gives 360x640 DIP, so the ortho box spans
            // x -180..180 and y -320..320.
            widthDIP = widthPX / density;
            heightDIP = heightPX / density;
            halfWidthDIP = widthDIP * 0.5f;
            halfHeightDIP = heightDIP * 0.5f;
            GLES20.glViewport(0, 0, width, height);
            GlMatrix.setOrthoChecked(-halfWidthDIP, halfWidthDIP, -halfHeightDIP, halfHeightDIP, -1, 1, orthoMatrix);
            
            // The rotated matrix is rebuilt only when the view is rotated; otherwise the previous
            // rotatedMatrix stays and prepareProgram never asks for it.
            if (viewState.isRotated() == true)
            {
                GlMatrix.setRotationZ(viewMatrix, (float)viewController.getCos(), (float)viewController.getSin());
                GlMatrix.multiply(orthoMatrix, viewMatrix, rotatedMatrix);
            }
            
            // Marks all four programs as holding no known matrix so each uploads on its next use,
            // then uploads ortho to the current program at once and records that.
            if (currentProgram != NO_PROGRAM)
            {
                uniformLocations[1] = UNIFORM_NOT_SET;
                uniformLocations[6] = UNIFORM_NOT_SET;
                uniformLocations[13] = UNIFORM_NOT_SET;
                uniformLocations[19] = UNIFORM_NOT_SET;
                
                uniformLocations[matrixSlot] = MATRIX_NOT_ROTATED;
                GLES20.glUniformMatrix4fv(mvpLocation, 1, false, orthoMatrix, 0);
            }
        }
    }
  
    /**
     * Actualiza los valores de la vista
     */
    private void onViewChanged(MapState state)
    {    
        // Called once per frame with the callback's coordinates; it replaces the tracked view and
        // refreshes the derived resolution and zoom level.
        MapViewState vS = state.getView();
        
        state.setZoom(state.getZoom());        
        viewController.setState(vS);
        viewState = viewController.getState();
        resolution = viewState.getResolution() / density;
        zoomLevel = scaleToZoom(resolution);
    
        // When the rotation changes, only programs that hold the rotated matrix are invalidated;
        // programs holding the plain ortho matrix stay valid.
        if (viewController.isRotationChanged() == true && viewState.isRotated() == true)
        {
            GlMatrix.setRotationZ(viewMatrix, (float)viewState.getCos(), (float)viewState.getSin());
            GlMatrix.multiply(orthoMatrix, viewMatrix, rotatedMatrix);

            if (uniformLocations[1] == MATRIX_ROTATED)
                uniformLocations[1] = UNIFORM_NOT_SET;
            if (uniformLocations[6] == MATRIX_ROTATED)
                uniformLocations[6] = UNIFORM_NOT_SET;
            if (uniformLocations[13] == MATRIX_ROTATED)
                uniformLocations[13] = UNIFORM_NOT_SET;
            if (uniformLocations[19] == MATRIX_ROTATED)
                uniformLocations[19] = UNIFORM_NOT_SET;
        }
    }    
    
    /**
     * Establece la atlas de textura de un sprite
     */
    private boolean useSprite(Sprite sprite)
    {
        // Passes the atlas uniforms of program 3 (slots 22 and 23), so this must run while program
        // 3 is current, as in drawAtlasSprites.
        if (sprite != null)
        {
            sprite.setAtlasUniforms(uniformLocations[22], uniformLocations[23]);
            return bindTexture(sprite.getTexture());
        }
        
        return false;
    }

    /**
     * Notifica al proveedor de datos la situacion de la cola de dibujado
     */
    private void notifyIdle(boolean update) 
    {
        // Renders again only after a frame was drawn and no layer is still pending; callers hold
        // the renderer's lock, which keeps both fields consistent.
        if (pendingDraw == true)
        {
            if (visibleLayers.size() == 0 && callback != null)
            {
                callback.requestRender(update);
            }
        }
    }

    /**
     * Screen pixels to DIP, e.g. (300,600) at density 3 becomes (100,200).
     */
    private PointF toDpPoint(PointF p)
    {
        return new PointF(p.x / density, p.y / density);
    }

    /**
     * Asocia la textura dada con el contexto de dibujado actual
     */
    private boolean bindTexture(int texture) 
    {
        // Skips glBindTexture when the texture is already bound; returns whether a non-zero
        // texture is now bound, which draw helpers use to skip items.
        if (boundTexture != texture)
        {
            boundTexture = texture;
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        }
        
        return (texture != NO_TEXTURE);
    }

    /**
     * Hace actual el programa shader asociado al indice dado
     */
    private void useProgram(int program)
    {
        // On a program switch it points texture sampler 0 at unit 0 and selects that program's MVP
        // location and matrix-state slot for uploadMatrix.
        if (currentProgram != program)
        {
            currentProgram = program;
            GLES20.glUseProgram(programs[currentProgram]);
            switch (currentProgram)
            {
                case 0:                
                    GLES20.glUniform1i(uniformLocations[2], 0);
                    mvpLocation = uniformLocations[0];
                    matrixSlot = 1;
                    break;
                case 1:
                    GLES20.glUniform1i(uniformLocations[11], 0);
                    mvpLocation = uniformLocations[5];
                    matrixSlot = 6;
                    break;
                case 2:
                    GLES20.glUniform1i(uniformLocations[14], 0);
                    mvpLocation = uniformLocations[12];
                    matrixSlot = 13;
                    break;
                case 3:
                    GLES20.glUniform1i(uniformLocations[24], 0);
                    mvpLocation = uniformLocations[18];
                    matrixSlot = 19;
                    break;
            }
        }
    }

    /** 
     * Aplica la matriz orto o la rotada
     *  
     * @param type Si la matriz debe contemplar la rotacion de pantalla o no
     */
    private void uploadMatrix(int type)
    {
        // Uploads only when the program's recorded state differs; UNIFORM_NOT_SET never matches,
        // so invalidated programs always upload.
        if (uniformLocations[matrixSlot] != type)
        {
            uniformLocations[matrixSlot] = type;
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, (type == MATRIX_NOT_ROTATED ? orthoMatrix : rotatedMatrix), 0);        
        }
    }

    /**
     * Crea los programas para los shaders
     */
    private void createPrograms()
    {
        // Builds four programs that share one fragment shader: 0 plain, 1 atlas, 2 rotating and 3
        // rotating atlas. If any shader fails to compile, nothing is linked and the program names
        // stay 0.
        int vertex;
        int vertexAtlas;
        int vertexRot;
        int vertexRotAtlas;
        int shader;
        // The new context has no current program, so the cache is reset first.
        currentProgram = NO_PROGRAM;

        for (int i = 0; i < programs.length; i++)
        {
            programs[i] = 0;
        }

        vertex = GlMatrix.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(Attributes.ShaderNames.shader2D));
        if (vertex != 0)
        {
            vertexAtlas = GlMatrix.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(Attributes.ShaderNames.atlasShader2D));
            if (vertexAtlas != 0)
            {
                vertexRot = GlMatrix.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(Attributes.ShaderNames.shader2D_Rot));
                if (vertexRot != 0)
                {
                    vertexRotAtlas = GlMatrix.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(Attributes.ShaderNames.atlasShader2D_Rot));
                    if (vertexRotAtlas != 0)
                    {
                        shader = GlMatrix.compileShader(GLES20.GL_FRAGMENT_SHADER, context.getString(Attributes.ShaderNames.shaderFragment));
                        if (shader != 0)
                        {
                            programs[0] = GLES20.glCreateProgram();
                            GLES20.glAttachShader(programs[0], vertex);
                            GLES20.glAttachShader(programs[0], shader);
                            // Attribute 0 is position and 1 is texture coordinate, matching the
                            // attribute pointers set in createBuffers and beginFrame.
                            GLES20.glBindAttribLocation(programs[0], 0, "a_position");
                            GLES20.glBindAttribLocation(programs[0], 1, "a_texCoord");
                            GlMatrix.linkProgram(programs[0]);

                            uniformLocations[1] = UNIFORM_NOT_SET;
                            uniformLocations[0] = GLES20.glGetUniformLocation(programs[0], "u_mvpMatrix");
                            uniformLocations[2] = GLES20.glGetUniformLocation(programs[0], "s_texture");
                            uniformLocations[3] = GLES20.glGetUniformLocation(programs[0], "u_offset2D");
                            uniformLocations[4] = GLES20.glGetUniformLocation(programs[0], "u_size2D");

                            // Borrar el shader para liberar memoria...
                            GLES20.glDeleteShader(vertex);

                            programs[1] = GLES20.glCreateProgram();
                            GLES20.glAttachShader(programs[1], vertexAtlas);
                            GLES20.glAttachShader(programs[1], shader);
                            GLES20.glBindAttribLocation(programs[1], 0, "a_position");
                            GLES20.glBindAttribLocation(programs[1], 1, "a_texCoord");
                            GlMatrix.linkProgram(programs[1]);

                            uniformLocations[6] = UNIFORM_NOT_SET;
                            uniformLocations[5] = GLES20.glGetUniformLocation(programs[1], "u_mvpMatrix");
                            uniformLocations[9] = GLES20.glGetUniformLocation(programs[1], "u_offsetAtlas");
                            uniformLocations[10] = GLES20.glGetUniformLocation(programs[1], "u_sizeAtlas");
                            uniformLocations[11] = GLES20.glGetUniformLocation(programs[1], "s_texture");
                            uniformLocations[7] = GLES20.glGetUniformLocation(programs[1], "u_offset2D");
                            uniformLocations[8] = GLES20.glGetUniformLocation(programs[1], "u_size2D");

                            // Borrar el shader para liberar memoria...
                            GLES20.glDeleteShader(vertexAtlas);

                            programs[2] = GLES20.glCreateProgram();
                            GLES20.glAttachShader(programs[2], vertexRot);
                            GLES20.glAttachShader(programs[2], shader);
                            GLES20.glBindAttribLocation(programs[2], 0, "a_position");
                            GLES20.glBindAttribLocation(programs[2], 1, "a_texCoord");
                            GlMatrix.linkProgram(programs[2]);

                            uniformLocations[13] = UNIFORM_NOT_SET;
                            uniformLocations[12] = GLES20.glGetUniformLocation(programs[2], "u_mvpMatrix");
                            uniformLocations[14] = GLES20.glGetUniformLocation(programs[2], "s_texture");
                            uniformLocations[15] = GLES20.glGetUniformLocation(programs[2], "u_offset2D");
                            uniformLocations[16] = GLES20.glGetUniformLocation(programs[2], "u_size2D");
                            uniformLocations[17] = GLES20.glGetUniformLocation(programs[2], "u_rotation2D");

                            // Borrar el shader para liberar memoria...
                            GLES20.glDeleteShader(vertexRot);

                            programs[3] = GLES20.glCreateProgram();
                            GLES20.glAttachShader(programs[3], vertexRotAtlas);
                            GLES20.glAttachShader(programs[3], shader);
                            GLES20.glBindAttribLocation(programs[3], 0, "a_position");
                            GLES20.glBindAttribLocation(programs[3], 1, "a_texCoord");
                            GlMatrix.linkProgram(programs[3]);

                            uniformLocations[19] = UNIFORM_NOT_SET;
                            uniformLocations[18] = GLES20.glGetUniformLocation(programs[3], "u_mvpMatrix");
                            uniformLocations[22] = GLES20.glGetUniformLocation(programs[3], "u_offsetAtlas");
                            uniformLocations[23] = GLES20.glGetUniformLocation(programs[3], "u_sizeAtlas");
                            uniformLocations[24] = GLES20.glGetUniformLocation(programs[3], "s_texture");
                            uniformLocations[20] = GLES20.glGetUniformLocation(programs[3], "u_offset2D");
                            uniformLocations[21] = GLES20.glGetUniformLocation(programs[3], "u_size2D");
                            uniformLocations[25] = GLES20.glGetUniformLocation(programs[3], "u_rotation2D");

                            // Borrar el shader para liberar memoria...
                            GLES20.glDeleteShader(vertexRotAtlas);

                            GLES20.glDeleteShader(shader);

                            // Makes program 0 current so that setUniforms, which follows in
                            // onSurfaceChanged, finds a program to upload ortho to.
                            useProgram(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Crea los buffers de indices, coordenadas de textura y vertices
     */
    private void createBuffers()
    {
        // Uploads the static quad data once per GL context; the quad is drawn with glDrawElements
        // using 6 indices at offset 0.
        GLES20.glGenBuffers(3, buffers, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadIndices.capacity() * 2, quadIndices, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadTexCoords.capacity() * 4, quadTexCoords, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadVertices.capacity() * 4, quadVertices, GLES20.GL_STATIC_DRAW);

        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        // Stride 12 bytes is three floats per vertex; the texture-coordinate stride of 8 below is
        // two floats.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);

        GLES20.glEnableVertexAttribArray(1);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
    }

    /**
     * Prepara el siguiente frame de renderizado
     */
    private void beginFrame()
    {
        // Runs at the start of every frame, after onViewChanged, so the draw helpers used by
        // layers find this buffer and state setup.
        if (clearColorDirty == true)
            applyClearColor();

        // glDrawElements reads indices from the bound element buffer, so buffers[0] is bound here
        // before any drawing.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        GLES20.glVertexAttribPointer(0, 3, GL10.GL_FLOAT, false, 12, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glVertexAttribPointer(1, 2, GL10.GL_FLOAT, false, 8, 0);

        // Blending starts off; the sprite, overlay and atlas helpers turn it on and off around
        // their draws.
        GLES20.glDisable(GL10.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);   
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        // ONE, ONE_MINUS_SRC_ALPHA is the blend for premultiplied-alpha colours; it only applies
        // while blending is on.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);        
    }

    /**
     * Notifica el dibujado del frame actual e indica que se debe 
     * repintar de nuevo al final del procesado de los layers
     */
    private void scheduleFrame()
    {
        // pendingDraw is set under the same lock that removeVisibleLayer uses, so a layer that
        // finishes after this point still triggers notifyIdle.
        synchronized (this)
        {
            pendingDraw = true;
            notifyIdle(false);
        }
                
        if (callback != null)
        {
            mainHandler.post(frameReadyRunnable);
        }
    }

    /**
     * Actualiza los overlays visibles
     */
    private void updateOverlays() 
    {
        // Runs before drawSprites and drawOverlays and hands each overlay the state tracker rather
        // than the renderer.
        synchronized (overlays)
        {
            if (overlays.size() > 0)
            {
                for (SpriteOverlay o : overlays)
                {
                    o.draw(viewController);
                }
            }
        }
    }
    
    /**
     * Dibuja los overlays en la vista
     */
    private void drawOverlays()
    {
        synchronized (overlays)
        {
            if (overlays.size() > 0)
            {
                // Program 3 with the rotated matrix, so overlays follow the view rotation.
                prepareProgram(3,true);

                GLES20.glEnable(GL10.GL_BLEND);            
                for (SpriteOverlay o : overlays)
                {
                    if (o.getAtlas().isLoaded() == false)
                    {
                        // An atlas is built the first time it is drawn, with 2048 as the size
                        // argument and this renderer to create the texture.
                        o.getAtlas().buildAtlas(painter,2048,this);
                    }
                    o.draw(this);
                }
                GLES20.glDisable(GL10.GL_BLEND);
            }
        }
    }
    
    /**
     * Dibuja los sprites en la vista 
     */
    private void drawSprites()
    {
        synchronized (sprites)
        {
            if (sprites.size() > 0)
            {
                // Program 2 with the plain ortho matrix; each line's own orientation goes through
                // drawSprite's rotation uniform.
                prepareProgram(2,false);
                
                GLES20.glEnable(GL10.GL_BLEND);            
                for (ConnectorLine s : sprites)
                {
                    if (s.isReady() == false)
                    {
                        // Textures are made on first draw, and again after onSurfaceCreated
                        // invalidates the sprites.
                        s.createTexture(painter,this);
                    }
                    s.draw(this);
                }
                GLES20.glDisable(GL10.GL_BLEND);
            }
        }
    }
    
    /**
     * Aplica el color de limpieza pendiente
     */
    private void applyClearColor()
    {
        GlMatrix.setClearColor(clearColor);
        clearColorDirty = false;
    }


    /**
     * Devuelve la resolucion correspondiente al nivel de zoom dado
     */
    public double zoomToResolution(double scale)
    {
        // Delegates to the current view state, so the result follows its tile size.
        return viewState.zoomToResolution(scale);
    }
    
    /**
     * Crea una textura a partir del bitmap dado y devuelve su referencia
     */
    public int createTexture(Bitmap data)
    {
        // Returns 0 for a null bitmap. The new texture is left bound and recorded in boundTexture,
        // with linear filtering and edge clamping.
        int tex = 0;
        if (data != null)
        {
            int[] texBuffer = new int[1];
            GLES20.glGenTextures(1, texBuffer, 0);
            bindTexture(texBuffer[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, data, 0);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            tex = texBuffer[0];
        }
        
        return tex;
    }

    /**
     * Recrea la textura a partir de otro bitmap
     */
    public int updateTexture(Bitmap data, int tex) 
    {
        // Three cases: no texture yet creates one; a null bitmap returns NO_TEXTURE, without
        // deleting the old name; otherwise the bitmap is uploaded again into the same texture.
        if (tex == NO_TEXTURE)
        {
            tex = createTexture(data);  
        }
        else if (data == null)
        {
            tex = NO_TEXTURE;
        }
        else
        {
            bindTexture(tex);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, data, 0);
        }
        
        return tex;
    }

    /**
     * Obtiene la posicion en pixeles a partir de la posicion en coordenadas absolutas
     */
    public PointF geoToScreen(MercatorPoint p)
    {
        // Result is in pixels around the screen centre, using the pixel half sizes and density.
        return viewState.toScreenPoint(p, halfWidthPX, halfHeightPX, density);
    }

    /**
     * Obtiene la posicion en pixeles a partir de la posicion en coordenadas absolutas
     */
    public PointF geoToScreen(MercatorPoint p, PointF position)
    {
        // Same as above but writes into the given point.
        return viewState.toScreen(p, halfWidthPX, halfHeightPX, position, density);
    }

    /**
     * Devuelve las coordenadas absolutas a partir de la posicion en pantalla
     */
    public MercatorPoint screenToGeo(PointF _p)
    {
        // Takes a point in pixels and turns it into DIP before the view state maps it back to
        // Mercator.
        return viewState.fromScreen(toDpPoint(_p),halfWidthDIP,halfHeightDIP);
    }

    /**
     * Retiene el numero de frame actual para el siguiente dibujado
     */
    public void holdFrameCounter()
    {
        // Only the first call between two frames is kept; onDrawFrame uses it and then releases
        // it.
        if (pendingFrameId == -1)
            pendingFrameId = frameCounter;
    }

    /**
     * Indica el numero de frame que se esta procesando proximamente
     */
    public void setFrameCounter(int frame)
    {
        frameCounter = frame;
    }

    /**
     * Hace activo el programa para dibujado 2D 
     */    
    public void prepareProgram(int name, boolean perspective)
    {
        // Activar el programa solo si no esta ya activo
        if (currentProgram != name)
        {
            // Program switching is already skipped inside useProgram; this check only avoids the
            // extra call.
            useProgram(name);
        }
        
        // Establecer la matriz de perspectiva solo para las geometrias y, si la vista
        // esta rotada, para las geometrias que rotan con ella
        uploadMatrix((perspective == true && viewState.isRotated() == true) ? 
                MATRIX_ROTATED : MATRIX_NOT_ROTATED);
    }

    /**
     * Asocia el lienzo en OpenGL
     */
    public void setGlView(GLSurfaceView glView)
    {
        this.glView = glView;
    }
    
    /**
     * Establece el motor de renderizado de bitmaps
     */
    public void setBitmapLoader(BitmapLoader painter)
    {
        this.painter = painter;
    }

    /**
     * A\u00F1ade una capa al mapa
     */
    public void addLayer(MapLayer m)
    {
        // getType() must be 0, 1 or 2 because it indexes layers. A layer already in its list is
        // not added twice and keeps its map.
        ArrayList<MapLayer> items = layers[m.getType()];
        synchronized (layers)
        {
            if (items.contains(m) == false)
            {
                m.setMap(this);
                items.add(m);
            }
        }
    }
    
    /**
     * A\u00F1ade una subcapa con una profundidad dada
     */
    public void addLayerAt(MapLayer m, int idx) 
    {    
        // The index must be below the list size, so this cannot append; an out-of-range index or a
        // duplicate layer is ignored.
        ArrayList<MapLayer> items = layers[m.getType()];
        synchronized (layers)
        {
            if (idx >= 0 && idx < items.size())
            {
                if (items.contains(m) == false)
                {
                    m.setMap(this);
                    items.add(idx,m);
                }
            }
        }
    }
   
    /**
     * Dibuja los paths almacenados
     */
    public void drawTileSet(com.meldetec.library.extensions.map.polyline.Tile cachedTiles, float scale)
    {
        // Uses program 1 with the rotated matrix when the view is rotated; all pieces share one
        // texture and differ only in their uniforms.
        PointF position = new PointF();
        prepareProgram(1,true);
        bindTexture(cachedTiles.getTexture());
        Rect rect;

        // Turns atlas pixels into 0..1 texture units: with capacity 1024, a piece at left 256 and
        // width 128 gets offset 0.25 and size 0.125.
        float tc = 1f / cachedTiles.getCapacity();

        for (PathPiece piece : cachedTiles.getPieces())
        {
            if (piece.isVisible())
            {
                // Writes the piece origin's screen offset into position, which then becomes the
                // quad's offset uniform.
                viewState.toScreenDeltaFlat(piece.getOrigin(),position);
                
                rect = piece.getBounds();
                GLES20.glUniform2f(uniformLocations[9], rect.left * tc, rect.top * tc);
                GLES20.glUniform2f(uniformLocations[10], rect.width() * tc, rect.height() * tc);
                // The quad is the piece's pixel size times scale.
                GLES20.glUniform2f(uniformLocations[8], rect.width() * scale, rect.height() * scale);
                GLES20.glUniform2f(uniformLocations[7], position.x, position.y);
                GLES20.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
            }
        }
    }


    /**
     * Elimina un overlay
     */
    public void removeOverlay(SpriteOverlay o)
    {
        synchronized (overlays)
        {
            // Only an overlay that was really in the list has its atlas cleared.
            if (overlays.remove(o) == true)
            {
                o.setAtlas((SpriteAtlas)null);
            }
        }
    }

    /**
     * A\u00F1ade un overlay para dibujarlo por encima del resto de elementos
     */
    public void addOverlay(SpriteOverlay o, String texName)
    {
        synchronized (overlays)
        {
            if (overlays.contains(o) == false)
            {
                // The atlas is looked up by the lower-cased name; an unregistered name leaves the
                // overlay with a null atlas.
                o.setAtlas(textures.get(texName.toLowerCase()));
                overlays.add(o);
            }
        }
    }

    /**
     * Establece la textura activa
     */
    public void drawTexture(SpriteAtlas tex)
    {
        // Frame size is uploaded only when the atlas texture changes, while the atlas offset and
        // size uniforms are set on every call. Uses program 3 slots.
        if (boundTexture != tex.getTextureId())
        {
            bindTexture(tex.getTextureId());
            GLES20.glUniform2f(uniformLocations[21], tex.getFrameWidth(), tex.getFrameHeight());
        }
        
        tex.setUniforms(uniformLocations[22], uniformLocations[23]);
    }
    
    /**
     * A\u00F1ade un sprite para dibujarlo
     */
    public void addSprite(ConnectorLine line)
    {
        synchronized (sprites)
        {
            // Each line is added only once; it is drawn each frame by drawSprites until removed.
            if (sprites.contains(line) == false)
            {
                sprites.add(line);
            }
        }
    }

    /**
     * Establece la callback de recepci\u00F3n de eventos
     */
    public void setCallback(MapCallback callback) 
    {
        this.callback = callback;
    }
    
    /**
     * Registra un nuevo atlas de textura
     */
    public void registerTexture(String id, Context cx, int[] atlas) 
    {
        // The first registration of a name wins; later calls with the same lower-cased id are
        // ignored.
        String lID = id.toLowerCase();        
        if (textures.get(lID) == null)
        {
            textures.put(lID.toLowerCase(), new ResourceTexture(cx,atlas));
        }
    }
    
    /**
     * Elimina las texturas indicadas
     */
    public void deleteTextures(ArrayList<Integer> buffer)
    {
        // Copies the boxed ids into an int array and deletes them in one glDeleteTextures call; an
        // empty list makes no GL call.
        if (buffer.size() > 0)
        {
            int textures[] = new int[buffer.size()];
            for (int i = 0; i < buffer.size(); i++)
            {
                textures[i] = buffer.get(i);
            }
            
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

    /**
     * Dibuja los POIS por atlas
     */
    public void drawAtlasSprites(ArrayList<ZoomIntervalPoi> sprites, float zF)
    {
        // Consecutive POIs that share an icon rebind nothing; useSprite also keeps the result so
        // items with no texture are skipped.
        boolean useSprite = false;
        Sprite lastTexture = null;
        prepareProgram(3,false);

        GLES20.glEnable(GL10.GL_BLEND);
        float width;
        float height;
        for (ZoomIntervalPoi sprite : sprites)
        {
            if (lastTexture != sprite.getIcon())
            {
                lastTexture = sprite.getIcon();
                useSprite = useSprite(lastTexture);
            }
            
            if (useSprite == true)
            {
                // zF scales the icon size, e.g. a 32x24 icon with zF 1.5 is drawn 48x36.
                width = sprite.getWidth() * zF;
                height = sprite.getHeight() * zF;
                GLES20.glUniform2f(uniformLocations[21], width, height);
                GLES20.glUniform2f(uniformLocations[20], sprite.getFocusX(), sprite.getFocusY());
                GLES20.glUniform2f(uniformLocations[25], sprite.getCosAngle(), sprite.getSinAngle());
                GLES20.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
            }
        }
        GLES20.glDisable(GL10.GL_BLEND);
    }
    
    /**
     * Activa o desactiva la mezcla alfa
     */
    public void setBlending(boolean blend)
    {
        // Lets layers switch blending between beginFrame, which turns it off, and their own draws.
        if (blend == true)
        {
            GLES20.glEnable(GL10.GL_BLEND);
        }
        else
        {
            GLES20.glDisable(GL10.GL_BLEND);             
        }
    }
    
    /**
     * Realiza un recorte sobre la l\u00EDnea indicada
     */
    public boolean clipLine(PointF start, PointF end, float expansion)
    {
        // The clip box is the visible DIP area grown by expansion on every side; start and end are
        // modified in place to the clipped segment.
        float x1 = -halfWidthDIP - expansion;
        float y1 = -halfHeightDIP - expansion;
        float x2 = halfWidthDIP + expansion;
        float y2 = halfHeightDIP + expansion;
        float x;
        float y;
        int outcodeOut1 = computeOutcode(end, x1, y1, x2, y2);
        int outcodeOut0 = computeOutcode(start, x1, y1, x2, y2);
        
        // Loops until both ends are inside (accepted) or share an outside region (rejected).
        // Example: half sizes 180x320, start (0,0), end (400,0): end is RIGHT, so it moves to
        // (180,0) and the segment is accepted.
        while ((outcodeOut0 | outcodeOut1) != 0)
        {
            if ((outcodeOut0 & outcodeOut1) != 0)
            {
                return false; 
            }
            else
            {
                // Clips the endpoint that is outside, start first, against one edge per pass, then
                // recomputes its region code.
                int outcodeOut = outcodeOut0 != 0 ? outcodeOut0 : outcodeOut1;
                if ((outcodeOut & 8) != 0)
                {
                    x = start.x + (end.x - start.x) * (y1 - start.y) / (end.y - start.y);
                    y = y1;
                }
                else if ((outcodeOut & 4) != 0)
                {
                    x = start.x + (end.x - start.x) * (y2 - start.y) / (end.y - start.y);
                    y = y2;
                }
                else if ((outcodeOut & 2) != 0)
                {
                    y = start.y + (end.y - start.y) * (x2 - start.x) / (end.x - start.x);
                    x = x2;
                }
                else if ((outcodeOut & 1) != 0)
                {
                    y = start.y + (end.y - start.y) * (x1 - start.x) / (end.x - start.x);
                    x = x1;
                }
                else 
                {
                    x = 0;
                    y = 0;
                }
                
                if (outcodeOut0 != 0)
                {
                    start.x = x;
                    start.y = y;
                    outcodeOut0 = computeOutcode(start, x1, y1, x2, y2);
                }
                else 
                {
                    end.x = x;
                    end.y = y;
                    outcodeOut1 = computeOutcode(end, x1, y1, x2, y2);
                }
            }
        }    
        
        return true;
    }

    /**
     * Devuelve true si el rect\u00E1ngulo intersecta los l\u00EDmites de la vista (y lo recorta a ellos)
     */
    public boolean intersectsView(RectF p)
    {
        // RectF.intersect shrinks p to the overlap when it returns true; on false p is unchanged.
        return p.intersect(-halfWidthDIP, -halfHeightDIP, halfWidthDIP, halfHeightDIP);
    }
    
    /**
     * Devuelve la resoluci\u00F3n actual de la vista por DIP
     */
    public double getResolution()
    {
        // Per DIP, unlike getViewResolution, which returns the view state's value.
        return resolution;
    }
    
    /**
     * Devuelve el nivel de zoom correspondiente a la resoluci\u00F3n dada 
     */
    public double scaleToZoom(double scale)
    {
        return viewState.resolutionToZoom(scale);
    }
    
    /**
     * Devuelve la posicion en coordenadas de pantalla a partir de las coordenadas absolutas
     */
    public PointF geoToPixels(MercatorPoint p)
    {
        return viewState.toScreenPosition(p);
    }

    /**
     * Devuelve la posicion en coordenadas de pantalla a partir de las coordenadas absolutas
     */
    public PointF geoToPixelsInto(MercatorPoint p, PointF pos)
    {
        return viewState.toScreenDelta(p, pos);
    }

    /**
     * Devuelve la posicion en coordenadas absolutas a partir de la posicion en pantalla
     */
    public MercatorPoint screenToGeoAt(PointF q)
    {
        return viewState.fromScreen(q, halfWidthDIP, halfHeightDIP);
    }         
    
    /**
     * Establece el color de limpieza que se aplicar\u00E1 en el siguiente frame
     */
    public void setClearColor(int color)
    {
        clearColor = color;
        clearColorDirty = true;
    }
    
    /**
     * Indica que la capa deja de estar visible
     */
    public void removeVisibleLayer(MapLayer layer)
    {
        // Under the same lock as scheduleFrame, so the render request is sent exactly when the
        // last pending layer leaves the list and a frame has been drawn.
        synchronized (this)
        {
            visibleLayers.remove(layer);
            notifyIdle(true);
        }
    }

    /**
     * Dibuja un overlay
     */
    public void drawOverlay(SpriteOverlay overlay)
    {
        // Draws only when an atlas texture is bound; frame size and atlas uniforms must already be
        // set for program 3, as drawTexture does.
        if (boundTexture != NO_TEXTURE)
        {
            GLES20.glUniform2f(uniformLocations[20], overlay.getOffsetX(), overlay.getOffsetY());
            GLES20.glUniform2f(uniformLocations[25], overlay.getCosAngle(), overlay.getSinAngle());
            GLES20.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
        }
    }

    /**
     * Elimina el sprite dado
     */
    public void removeSprite(ConnectorLine sprite)
    {
        synchronized (sprites)
        {
            sprites.remove(sprite);
        }
    }
    
    
    /**
     * Dibuja una lista de tiles
     */
    public void drawTiles(ArrayList<Tile> tiles)
    {
        // Program 0 with the rotated matrix when the view is rotated; each tile sets its own size
        // and offset.
        prepareProgram(0,true);
        
        for (Tile tile : tiles)
        {
            // The value from getPriority() is bound as the texture; zero skips the tile.
            if (bindTexture(tile.getPriority()))
            {
                // The size is left as it was when the tile's zoom is -1.
                if (-1 != tile.getSource().zoom )
                {
                    // Circunferencia terrestre en metros
                    float wF = (float)(4.007501668557849E7 / (viewState.getResolution() * (1 << tile.getSource().zoom )));
                    GLES20.glUniform2f(uniformLocations[4], wF, wF);
                }
                
                // The tile's centre (tileX+0.5, tileY+0.5) in Mercator, then offset from the view
                // centre and divided by resolution.
                MercatorPoint delta = MercatorPoint.fromPixel(
                        tile.getSource().tileX + 0.5,
                        tile.getSource().tileY + 0.5,
                        tile.getSource().zoom);
                GLES20.glUniform2f(uniformLocations[3], 
                        (float)((delta.mercatorX - viewState.getCenter().mercatorX) / viewState.getResolution()),
                        (float)((delta.mercatorY - viewState.getCenter().mercatorY) / viewState.getResolution()));
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);                
            }
        }
    }    

    /**
     * Devuelve la resoluci\u00F3n de la vista
     */
    public double getViewResolution()
    {
        return viewState.getResolution();
    }
        
    /**
     * Devuelve el objeto sobre el que se ha producido el click dado
     */
    public MapObject pickAt(PointF screenPosition)
    {
        // The point is passed as DIP without density conversion, unlike screenToGeo.
        return pickGeo(viewState.fromScreen(screenPosition, halfWidthDIP, halfHeightDIP));
    }

    /**
     * Devuelve el objeto sobre el que se ha producido el click dado
     */
    public MapObject pickGeo(MercatorPoint geoPosition)
    {
        MapLayer layer;
        MapObject picked = null;
        synchronized (layers)
        {
            // Walks layer types and layers from last to first, so later ones take precedence. If
            // the callback's selectItem rejects a hit, the search goes on to the next layer.
            for (int i = layers.length - 1; i >= 0; i--)
            {
                ListIterator<MapLayer> current = layers[i].listIterator(layers[i].size());
                
                while (current.hasPrevious())
                {
                    layer = current.previous();

                    if ((picked = layer.hitTest(geoPosition, this)) != null)
                    {
                        if (callback == null || callback.selectItem(picked) == true)
                        {
                            return picked;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Elimina una textura de la memoria
     */
    public void deleteTexture(int texture)
    {
        // Name 0 is ignored.
        if (texture != NO_TEXTURE)
        {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        }
    }

    /**
     * Dibuja el sprite dado
     */
    public void drawSprite(ConnectorLine sprite)
    {
        // Combines the line's angle with the view rotation so the texture stays aligned with the
        // line on screen; program 2 gets it as cos/sin.
        double orientation = MathConstants.ANGLE_OFFSET - sprite.getAngle() + viewState.getRotation();
        
        if (bindTexture(sprite.getTextureId()))
        {
            // The quad is stretched to the line length by its cached world size and centred at the
            // line midpoint.
            GLES20.glUniform2f(uniformLocations[16], sprite.getLength(), sprite.getCachedWorldSize());
            GLES20.glUniform2f(uniformLocations[15], sprite.getMidX(), sprite.getMidY());
            GLES20.glUniform2f(uniformLocations[17], (float) Math.cos(orientation), (float) Math.sin(orientation));
            GLES20.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
        }
    }
    
    // Getters ----------------------------------------------------
    public double getZoom()
    {
        return viewState.getZoom();
    }

    public double getZoomLevel()
    {
        return zoomLevel;
    }

    public float getDensity() {
        return density;
    }

    public boolean isMoving()
    {
        // Flag from the state tracker for the last setState, done at the start of each frame.
        return viewController.isPositionChanged();
    }

    public boolean isZooming()
    {
        return viewController.isZoomChanged();
    }
    
    public BoundingBox getBounds()
    {
        return viewState.getBounds();
    }

    public int getFrameCounter()
    {
        return frameCounter;
    }
    
    public float getRotation()
    {
        return viewState.getRotation();
    }
    
    public int getMaxTextureSize() 
    {
        return maxTextureSize;
    }
    
    public BitmapLoader getPainter()
    {
        return painter;
    }

	public GLSurfaceView getGlView() {
		return glView;
	}

    /**
     * Asks the callback directly for a render, without waiting for pending layers.
     */
    public void requestRedraw()
    {
        if (callback != null)
        {
            callback.requestRender(true);
        }
    }
    
    protected Handler getMainHandler() {
		return mainHandler;
	}

	// Implementación de Renderer ------------------------------
	@Override
	public void onDrawFrame(GL10 unused) 
	{
	    // Nothing is drawn, and no frame is scheduled, until a callback is set.
	    if (callback != null)
        {
    	    long timeMillis = AnimationUtils.currentAnimationTimeMillis();

			// Sleeps away the rest of the interval: last start 1000, now 1010 and interval 16
			// gives a 6 ms sleep. An interrupt skips the whole frame.
			if (timeMillis - lastFrameTime < frameIntervalMs)
    	    {
    	        try 
                {
                    totalSleepMs += (frameIntervalMs - timeMillis) + lastFrameTime;
                    Thread.sleep((frameIntervalMs - timeMillis) + lastFrameTime);
                }
                catch (InterruptedException e) 
                {
                    return;
                }
    	    }
            // Records the time read before the sleep.
            lastFrameTime = timeMillis;
            
            boundTexture = NO_TEXTURE;
            synchronized (this)
            {
                // Resets the pending state under lock before layers update, so layers can
                // re-register this frame.
                pendingDraw = false;
                visibleLayers.clear();
            }
            
            // A held frame number takes precedence over the current counter and is used once.
            final int layerMask = (pendingFrameId == -1 ? frameCounter : pendingFrameId);
            pendingFrameId = -1;
            // The view must be updated before beginFrame and layer updates, since all of them use
            // viewState and the matrices.
            onViewChanged(callback.getCoords());
            beginFrame();
            synchronized (layers)
            {
            	// Actualiza las capas
                for (final ArrayList<MapLayer> items : layers)
                {
                    for (final MapLayer layer : items)
                    {
                        // A layer returning false goes into visibleLayers and counts as pending
                        // until removeVisibleLayer is called for it.
                        if (layer.update(layerMask) == false)
                        {
                            synchronized (this)
                            {
                                visibleLayers.add(layer);                    
                            }
                        }
                    }
                }
            }
            
            // Actualizar y dibujar las handles antes de notificar los listener del cambio de vista
            updateOverlays();
            drawSprites();
            drawOverlays();                    
            // Ends the frame: may request the next render and posts onFrameDrawn to the main
            // thread.
            scheduleFrame();
        }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
	    if (callback != null)
	    {
	        // The callback is given the new size in DIP before the renderer updates its own sizes
	        // and matrices.
	        callback.onSizeChanged(width / density, height / density);
	    }
        setUniforms(width,height);
	}

	/**
	 * A new GL context makes all earlier GL names invalid, so atlases, sprite textures and layers
	 * are reset before programs and buffers are rebuilt.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
	    // Invalidar las texturas almacenadas en los sprites
	    synchronized (overlays)
	    {
    	    for (SpriteAtlas t : textures.values())
    	    {
    	        t.release();
    	    }
	    }
	    
	    synchronized (sprites)
	    {
    	    for (ConnectorLine s : sprites)
    	    {
    	        s.invalidate();    
    	    }
	    }
       
        synchronized (layers)
        {
            for (final ArrayList<MapLayer> items : layers) 
            {
                for (final MapLayer layer : items) 
                {
                    layer.onActiveChanged(false);
                }
            }
        }
        
        // The clear colour is set here directly, since the new context does not have it.
        applyClearColor();
        createPrograms();
        createBuffers();

        // Queried here because a GL context is now current.
        int[] textLimit = new int[1];
        GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, textLimit, 0);
        maxTextureSize = textLimit[0];
	}
}
