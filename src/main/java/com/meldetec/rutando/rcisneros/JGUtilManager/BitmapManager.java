package com.meldetec.rutando.rcisneros.JGUtilManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.b.LruCache;
import com.meldetec.rutando.rcisneros.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Esta clase es un singleton para manejar todas las necesidades relativas a las bitmaps. Contiene información general sobre la
 * pantalla del dispositivo actual y un cache de bitmaps genérico.
 */
public class BitmapManager implements BitmapLoader {

    /**
     * Set only by initialize(); getInstance() returns null until then, and BitmapLruCache relies
     * on MemoryManager, not on this instance.
     */
    private static BitmapManager instance;

    // Densidad del dispositivo. Se necesitará para convertir dimensiones a píxeles reales.
    private float density;

    /**
     * 0 when the smallest screen width is under 600 dp, 1 from 600 to 719 dp, 2 from 720 dp up.
     */
    private int screenClass;

    // Ancho de la pantalla, en px, siempre desde el punto de vista UNA pantalla en orientación horizontal.
    private int width;

    // Alto de la pantalla, en px, siempre desde el punto de vista UNA pantalla en orientación horizontal.
    private int height;

    // Escala de la pantalla respecto a una de referencia de 480x320 px.
    private float scale;

    // Escala de los enlaces
    private float linksScale;

    //factor de cálculo para passar de dp a pixeles
    private float horizontalDensity;
    private float verticalDensity;

    /**
     * Constructor de BitmapManager
     * @param context la instancia del contexto a partir del cual se consultan los atributos del dispositivo
     */
    public BitmapManager(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;

        // smallestScreenWidthDp does not change with rotation, so the class is the same in both
        // orientations.
        int t = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (t < 600) {
            screenClass = 0;
        }
        else if (t < 720) {
            screenClass = 1;
        }
        else {
            screenClass = 2;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes are always stored as if in landscape: a 1080x1920 portrait screen gives width 1920
        // and height 1080.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.width = metrics.widthPixels;
            this.height = metrics.heightPixels;
        }
        else {
            this.width = metrics.heightPixels;
            this.height = metrics.widthPixels;
        }

        // The larger ratio against the 480x320 reference wins; a 1920x1080 screen gives 1920 / 480
        // = 4.0.
        this.scale = Math.max(this.width / 480.0F, this.height / 320.0F);

        // With base and pbase 1 the fraction resource is returned unscaled.
        this.linksScale = context.getResources().getFraction(R.fraction.links_scale, 1, 1);

        // Both factors take the same density, so toHorizontalPixels and toVerticalPixels give
        // equal results.
        this.horizontalDensity = metrics.density;
        this.verticalDensity = metrics.density;
    }

	public static BitmapManager getInstance() {
		return instance;
	}

    /**
     * Only the first call has effect; later calls with another context are ignored.
     */
    public static void initialize(Context context) {

        if (instance == null) {

            // Must be set before any BitmapLruCache is built, because each instance copies
            // defaultResources when it is constructed.
            BitmapLruCache.defaultResources = context.getResources();
            instance = new BitmapManager(context);
        }
    }

    public float getDensity() {
		return this.density;
	}

    public int toHorizontalPixels(float dpSize) {
        // Rounded to the nearest pixel: 10.5 dp at density 1.5 is 15.75, giving 16.
        return Math.round(dpSize * this.horizontalDensity);
    }

    public int toVerticalPixels(float dpSize) {
        return Math.round(dpSize * this.verticalDensity);
    }

    /**
     * Indica si la orientación natural del dispositivo es vertical, deducida de la rotación actual de la pantalla y de la
     * orientación de la configuración.
     * @param context contexto desde el que se obtiene el WindowManager.
     * @return true si la orientación natural es vertical o no se puede consultar el WindowManager; false en otro caso.
     */
    public boolean isNaturalOrientation(Context context) {
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mgr != null) {
            int rotation = mgr.getDefaultDisplay().getRotation();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // A landscape configuration reached through a quarter turn means the unrotated
                // device is portrait.
                return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
            }
            else {
                return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
            }
        }
        else {
            return true;
        }
    }

    public float getScale() {
        return this.scale;
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public float getLinksScale() {
        return this.linksScale;
    }

    /**
     * Calcula el sampleSize (potencia de 2) con el que cargar una imagen para que no sea mucho mayor que el tamaño pedido,
     * y lo asigna a la imagen.
     * @param size tamaño original de la imagen.
     * @param reqWidth ancho pedido.
     * @param reqHeight alto pedido.
     * @return el sampleSize calculado.
     */
    public static int calculateSampleSize(ImageSize size, int reqWidth, int reqHeight) {
        // Stays 1 when the image fits in both dimensions. Example: 800x600 asked at 200x150 starts
        // at 1, the halves are 400x300, one doubling gives 2, and 300 / 2 = 150 stops the loop.
        int sampleSize = 1;
        if (size.height > reqHeight || size.width > reqWidth) {
            // Las imágenes de más de 1920 px se reducen al menos a la mitad.
            if (size.width > 1920 || size.height > 1920) {
                // Example: 4000x3000 asked at 1000x750 starts at 2; the halves are 2000x1500 and
                // 1500 / 2 is not above 750, so the result is 2.
                sampleSize = 2;
            }
            int halfHeight = size.height / 2;
            int halfWidth = size.width / 2;
            while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
        }
        // This modifies the caller's ImageSize, and its byteCount is recomputed for the new
        // sample.
        size.setSampleSize(sampleSize);
        return sampleSize;
    }

    /**
     * Calcula el sampleSize para una imagen que ocupará una fracción de la pantalla.
     * @param size tamaño original de la imagen.
     * @param widthFraction fracción del ancho de la pantalla.
     * @param heightFraction fracción del alto de la pantalla.
     * @param landscape true si la pantalla está en horizontal.
     * @return el sampleSize calculado.
     */
    public int calculateSampleSize(ImageSize size, float widthFraction, float heightFraction, boolean landscape) {
        // The stored sizes are landscape, so in portrait the fractions apply to the swapped sides:
        // with width 1920, height 1080 and widthFraction 0.5, portrait asks for 540 px.
        return landscape ? calculateSampleSize(size, (int) Math.ceil(this.width * widthFraction), (int) Math.ceil(this.height * heightFraction))
                : calculateSampleSize(size, (int) Math.ceil(this.height * widthFraction), (int) Math.ceil(this.width * heightFraction));
    }

    /**
     * Prepara las opciones de decodificación reutilizando el bitmap dado si es compatible; si no, lo devuelve al pool.
     */
    private BitmapFactory.Options createReuseOptions(Bitmap reuse, ImageSize size) {
        BitmapFactory.Options options;
        // The given bitmap is used only if canReuse accepts it. Otherwise it goes back to the
        // pool, where it is ignored if null or immutable, and fresh options either take a pooled
        // buffer or reserve memory.
        if (reuse != null && BitmapLruCache.canReuse(reuse, size)) {
            options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = size.sampleSize;
            options.inBitmap = reuse;
        }
        else {
            BitmapLruCache.returnToPool(reuse);
            options = BitmapLruCache.createDecodeOptions(size);
        }
        return options;
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return BitmapLruCache.createBitmap(new ImageSize(width, height));
    }

    @Override
    public Bitmap decodeBitmap(File file, Bitmap reuse) {
        // A null file gives null, and reuse is not returned to the pool in that case.
        return file != null ? decodeBitmap(file.getAbsolutePath(), reuse) : null;
    }

    @Override
    public Bitmap decodeBitmap(String fileName, Bitmap reuse) {
        // readSize leaves sampleSize at 1, so the file is decoded at full resolution.
        return BitmapLruCache.decodeFileSafely(fileName, createReuseOptions(reuse, readSize(fileName)));
    }

    public ImageSize readSize(File file) {
        return readSize(file.getAbsolutePath());
    }

    public ImageSize readSize(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read and no pixel memory is allocated; if decoding fails, outWidth
        // and outHeight are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public ImageSize readSize(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public ImageSize readSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    @Override
    public void recycleBitmap(Bitmap bitmap) {
        // Only mutable bitmaps enter the pool; immutable ones are simply dropped.
        BitmapLruCache.returnToPool(bitmap);
    }

    /**
     * <p>BitmapLruCache es una clase de utilidades para recuperar bitmaps escalados eficientemente. La idea es
     * mantener un recuerdo reducido de bitmaps necesarios para la interfaz, de forma que se eviten cargas múltiples.</p>
     * {@link #loadBitmap(String, ImageSize)}, {@link #loadBitmap(byte[], ImageSize)}
     */
    public static class BitmapLruCache<K> extends LruCache<K, RecyclableBitmapDrawable> {

        /**
         * Shared by the static loaders and copied into each cache instance; assigned only by
         * BitmapManager.initialize.
         */
        private static Resources defaultResources;

        /**
         * Caches built before initialize hold null here.
         */
        private Resources resources = defaultResources;

        // Referencias blandas a bitmaps mutables que pueden reutilizarse al decodificar o crear otros nuevos. El recolector
        // puede liberarlos si falta memoria.
        private static final Set<SoftReference<Bitmap>> bitmapPool = new HashSet<SoftReference<Bitmap>>();

        public BitmapLruCache(int size) {
            super(size);
        }

        /**
         * Calcula el tamaño de una bitmap.
         * @param entry la entrada cuyo tamaño se calculará. Se utilizará el bitmap del drawable.
         * @return el tamaño, en bytes, del bitmap que mantiene el drawable.
         */
        @Override
        protected int sizeOf(K key, RecyclableBitmapDrawable entry) {
            // Entries are weighed by their allocated bytes, not counted one by one.
            return entry.getAllocatedBytes();
        }

        @Override
        protected boolean isRecycled(K key, RecyclableBitmapDrawable entry) {
            return entry.isRecycled();
        }

        /**
         * Crea un RecyclableBitmapDrawable con un bitmap cargado desde un fichero, sin almacenarlo en la caché.
         * @param fileName fichero a cargar.
         * @param bestSize tamaño más adecuado del bitmap.
         */
        public static RecyclableBitmapDrawable loadBitmap(File fileName, ImageSize bestSize) {
            return loadBitmap(fileName.getAbsolutePath(), bestSize);
        }

        public static RecyclableBitmapDrawable loadBitmap(String fileName, ImageSize bestSize) {
			// The static loaders never store their result; the caller owns the drawable and can
			// hand it to recycle().
			return toDrawable(decodeFileSafely(fileName, createDecodeOptions(bestSize)), defaultResources);
        }

        public static RecyclableBitmapDrawable loadBitmap(byte[] data, ImageSize bestSize) {
			return toDrawable(decodeByteArraySafely(data, createDecodeOptions(bestSize)), defaultResources);
        }

        /**
         * Crea un RecyclableBitmapDrawable con un bitmap cargado desde un {@link InputStream} y lo almacena en la caché.
         * @param key clave bajo la que se almacenará el drawable en la caché.
         * @param in el flujo de datos desde el que se obtendrá el bitmap.
         * @param bestSize tamaño adecuado del bitmap.
         * @return el drawable cargado, o null si no se pudo decodificar.
         */
        public RecyclableBitmapDrawable loadFromStream(K key, InputStream in, ImageSize bestSize) {
            // Only a successful decode is stored; on failure null is returned and the cache is
            // left unchanged.
            return store(key, toDrawable(decodeStreamSafely(in, createDecodeOptions(bestSize)), resources));
        }

        public static void recycle(RecyclableBitmapDrawable drawable) {
            if (drawable != null) {
                // The drawable is flagged before its bitmap is pooled, because a later decode may
                // overwrite the pooled pixels.
                drawable.setRecycled(true);
                returnToPool(drawable.getBitmap());
            }
        }

        /**
         * Every drawable leaving the cache is recycled, so its mutable bitmap returns to the pool.
         */
        @Override
        protected void entryRemoved(boolean evicted, K key, RecyclableBitmapDrawable oldValue, RecyclableBitmapDrawable newValue) {
            if (oldValue != null) {
                recycle(oldValue);
            }
        }

        /**
         * API 19+: Busca en el pool un Bitmap con un buffer de tamaño exacto o hasta un 30% mayor.
         */
        @TargetApi(19)
        private static Bitmap takeFromPoolByBytes(int bytes, boolean mustBeArgb) {

            synchronized (bitmapPool) {
                Iterator<SoftReference<Bitmap>> it = bitmapPool.iterator();
                Bitmap first = null;
                SoftReference<Bitmap> ref = null;
                // Accepts buffers up to 30% larger: for 1,000,000 bytes, up to 1,299,999. Each
                // closer candidate lowers the limit, so the smallest larger buffer wins.
                int tolerance = (int) (bytes * 1.3);
                while (it.hasNext()) {
                    SoftReference<Bitmap> bref = it.next();
                    Bitmap b = bref.get();
                    // Cleared references, and bitmaps of another config when ARGB is required, are
                    // removed from the pool for good, not just skipped.
                    if (b == null || (mustBeArgb && b.getConfig() != Bitmap.Config.ARGB_8888)) {
                        it.remove();
                    }
                    else {
                        int actualBytes = b.getAllocationByteCount();
                        // An exact match ends the search at once.
                        if (actualBytes == bytes) {
                            it.remove();
                            return b;
                        }
                        else if (actualBytes < tolerance && actualBytes > bytes) {
                            first = b;
                            ref = bref;
                            tolerance = actualBytes;
                        }
                    }
                }
                if (ref != null) {
                    // The best candidate is removed after the loop because the iterator has
                    // already moved past it.
                    bitmapPool.remove(ref);
                }
                return first;
            }
        }

        /**
         * API 19+: Reconfigura el bitmap si sus dimensiones no coinciden con las pedidas.
         */
        @TargetApi(19)
        private static Bitmap resizeBitmap(Bitmap b, ImageSize toSize) {
            if (b.getWidth() != toSize.width || b.getHeight() != toSize.height) {
                // The config is kept. A buffer from takeFromPoolByBytes holds at least byteCount,
                // which is width * height * 4 for ARGB_8888.
                b.reconfigure(toSize.width, toSize.height, b.getConfig());
            }
            return b;
        }
        /**
         * El {@link SoftReference} guarda referencias que se eliminan cuando falta memoria. Cuando es necesaria una bitmap
         * disponible, esta función comprueba primero si hay alguna, y la devuelve en caso afirmativo.
         * @param width ancho deseado del bitmap.
         * @param height alto deseado del bitmap.
         * @param mustBeArgb indica si la configuración debe ser ARGB_8888.
         * @return un bitmap de esas dimensiones, o null si no hay ninguno disponible.
         */
        private static Bitmap takeFromPool(int width, int height, boolean mustBeArgb) {
            synchronized (bitmapPool) {
                Iterator<SoftReference<Bitmap>> it = bitmapPool.iterator();
                while (it.hasNext()) {
                    // Before API 19 only an exact width and height match is returned.
                    Bitmap b = it.next().get();
                    if (b == null || (mustBeArgb && b.getConfig() != Bitmap.Config.ARGB_8888)) {
                        it.remove();
                    }
                    else if (b.getWidth() == width && b.getHeight() == height) {
                        it.remove();
                        return b;
                    }
                }
                return null;
            }

        }

        private static Bitmap obtainBitmap(ImageSize size, boolean mustBeArgb) {
            // From API 19 pooled bitmaps are matched by buffer size, before that by exact
            // dimensions.
            return Build.VERSION.SDK_INT >= 19 ? takeFromPoolByBytes(size.byteCount, mustBeArgb) : takeFromPool(size.width, size.height, mustBeArgb);
        }

        /**
         * Almacena el drawable en la caché si no es null.
         * @param key la clave del bitmap en la memoria.
         * @param entry el valor del bitmap en la memoria.
         * @return el drawable recibido.
         */
        private RecyclableBitmapDrawable store(K key, RecyclableBitmapDrawable entry) {
            if (entry != null) {
                put(key, entry);
            }
            return entry;
        }
        private static void returnToPool(Bitmap bitmap) {
            if (bitmap != null && bitmap.isMutable()) {
                synchronized (bitmapPool) {
                    bitmapPool.add(new SoftReference<Bitmap>(bitmap));
                }
            }
        }

        /**
         * Devuelve un Bitmap, tratando de recuperar uno previamente obtenido o creando uno nuevo.
         * @param size el tamaño del Bitmap que requerimos.
         * @return el Bitmap con el que se trabaja.
         */
        private static Bitmap createBitmap(ImageSize size) {

            // ARGB is required because the result must be ARGB_8888, and reconfigure keeps the
            // pooled bitmap's config.
            Bitmap bitmap = obtainBitmap(size, true);

            if (bitmap != null) {
                if (Build.VERSION.SDK_INT >= 19) {
                    bitmap = resizeBitmap(bitmap, size);
                }
            }
            else {
                try {
                    // Memory is reserved first. After an OutOfMemoryError everything recyclable is
                    // released and one more attempt is made; a second failure returns null.
                    MemoryManager.getInstance().ensureFree(size.byteCount);
                    bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError ex) {
                    MemoryManager.getInstance().recycleAll();
                    try {
                        bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                     }
                    catch (OutOfMemoryError e) {
                        bitmap = null;
                    }
                }
            }
            return bitmap;
        }

        private static RecyclableBitmapDrawable toDrawable(Bitmap bitmap, Resources resources) {
            return bitmap != null ? new RecyclableBitmapDrawable(resources, bitmap) : null;
        }
        private static BitmapFactory.Options createDecodeOptions(ImageSize bestSize) {

            // En Kit Kat se puede reutilizar el Bitmap para cualquier size; en otro caso, el sampleSize debe ser 1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = bestSize.sampleSize == 1 || Build.VERSION.SDK_INT >= 19;
            options.inSampleSize = bestSize.sampleSize;

            if (options.inMutable) {
                // Here pooled bitmaps of any config are accepted.
                options.inBitmap = BitmapLruCache.obtainBitmap(bestSize, false);
            }
            // Memory is reserved only when no pooled buffer is being reused.
            if (options.inBitmap == null) {
                MemoryManager.getInstance().ensureFree(bestSize.byteCount);
            }
            return options;
        }

        private static Bitmap decodeFileSafely(String fileName, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(fileName, options);
            }
            catch (OutOfMemoryError ex) {
                // One retry after releasing everything recyclable; a second OutOfMemoryError
                // returns null.
                MemoryManager.getInstance().recycleAll();
                try {
                    bitmap = BitmapFactory.decodeFile(fileName, options);

                } catch (OutOfMemoryError memoryError) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        private static Bitmap decodeByteArraySafely(byte[] data, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            catch (OutOfMemoryError ex) {
                MemoryManager.getInstance().recycleAll();
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                } catch (OutOfMemoryError memoryError) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        private static Bitmap decodeStreamSafely(InputStream in, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            catch (OutOfMemoryError ex) {
                MemoryManager.getInstance().recycleAll();
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);

                } catch (OutOfMemoryError memoryError) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        private static boolean canReuse(Bitmap bitmap, ImageSize bestSize) {
            boolean canReuse;

            if (Build.VERSION.SDK_INT >= 19) {
                // The same 30% window as takeFromPoolByBytes: a byteCount of 400,000 accepts
                // 400,000 to 519,999 bytes.
                canReuse = bitmap.getAllocationByteCount() >= bestSize.byteCount && bitmap.getAllocationByteCount() < (int) (bestSize.byteCount * 1.3f);
            }
            else {
                // Before API 19, reuse needs identical dimensions and no subsampling.
                canReuse = bitmap.getWidth() == bestSize.width && bitmap.getHeight() == bestSize.height && bestSize.sampleSize == 1;
            }
            return canReuse;
        }
    }

    /**
     * Algunas operaciones con bitmaps recuperan información del tamaño del destino. La clase ImageSize se encarga
     * de realizar ese sencillo paso.
     */
    public static class ImageSize {

        // El ancho del bitmap.
        private int width;

        // El alto del bitmap.
        private int height;

        // Bytes que ocupa el bitmap en ARGB_8888 (4 bytes por píxel) tras aplicar el sampleSize.
        private int byteCount;

        // El tamaño de muestra del bitmap
        private int sampleSize;

        /**
         * Inicializa un ImageSize con un tamaño determinado.
         * @param width el ancho de la imagen.
         * @param height el alto de la imagen.
         */
        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
            this.sampleSize = 1;
            // int arithmetic at 4 bytes per pixel: 1000x800 gives 3,200,000.
            this.byteCount = this.width * this.height * 4;
        }

        /**
         * Cambia el sampleSize y recalcula el tamaño en bytes.
         * @param sampleSize el nuevo sampleSize.
         */
        private void setSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
            // Division truncates: 1001x801 with sample 2 gives 500 * 400 * 4 = 800,000.
            this.byteCount = this.sampleSize == 1 ? this.width * this.height * 4 : (this.width / this.sampleSize) * (this.height / this.sampleSize) * 4;
        }

        /**
         * Indica si la imagen, con el sampleSize actual, supera en ambas dimensiones el tamaño dado.
         * @param width el ancho.
         * @param height el alto.
         * @return true si es mayor en anchura y en altura; false en otro caso.
         */
        public boolean fitsWithin(int width, int height) {
            boolean fits;
            if (this.sampleSize == 1) {
                // True only when the image is strictly larger in both dimensions.
                fits = this.width > width && this.height > height;
            }
            else {
                fits = this.width / this.sampleSize > width && this.height / this.sampleSize > height;
            }
            return fits;
        }

        private static final double LN2 = Math.log(2);

        /**
         * Devuelve la imagen escalada a un tamaño determinado. En esta función se realiza la reducción de tamaño a una potencia
         * de 2, para optimizar el uso de memoria.
         * @param width ancho al que se quiere reducir la imagen.
         * @param height alto al que se quiere reducir la imagen.
         * @return la nueva imagen escalada, o null si no hace falta reducirla.
         */
        public ImageSize downsampledTo(int width, int height) {

            ImageSize out;
            if (!fitsWithin(width, height)) {
                out = null;
            }
            else {
                // Nos aseguramos de que cabe tanto en anchura como en altura.
                float f1 = (float) (this.width / this.sampleSize) / width;
                float f2 = (float) (this.height / this.sampleSize) / height;

                // El redondeo a una potencia de 2 se consigue redondeando el logaritmo en base 2 del cociente y elevando 2 a ese resultado.
                int s = (int) Math.round(Math.log(Math.min(f1, f2)) / LN2);
                int newScale = 1 << s;

                if (newScale == 1) { // Es irrelevante reducir el tamaño. Devolvemos null, pues no interesa.
                    out = null;
                }
                else {
                    out = new ImageSize(this.width, this.height);
                    out.setSampleSize(newScale * this.sampleSize);
                }
            }

            return out;
        }

    }

    /**
     * Encapsula un BitmapDrawable y permite saber si se ha reciclado, devolviendo los fragmentos de memoria.
     */
    public static class RecyclableBitmapDrawable extends BitmapDrawable {
        // Indica si el bitmap de este drawable fue ya reciclado. Sirve para enterarse si se puede
        // o no leer el bitmap que contiene.

        private boolean recycled = false;

        public RecyclableBitmapDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        public int getAllocatedBytes() {

            // From API 19 this reports the allocated buffer, which a reused bitmap may leave
            // larger than its pixels; with no bitmap it is 0.
            return getBitmap() != null ? Build.VERSION.SDK_INT >= 19 ? getBitmap().getAllocationByteCount() : getBitmap().getByteCount() : 0;
        }

        public boolean isRecycled() {
            return this.recycled;
        }

        public void setRecycled(boolean recycled) {
            // Only a flag: the bitmap is neither freed nor pooled here.
            this.recycled = recycled;
        }

    }
}
