package com.meldetec.rutando.rcisneros.guidemap.download;

import android.util.Log;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Respuesta del servidor a una petición
 */
public class ServerResponse {
    private final static String NODO_RESPUESTA = "respuesta";
    private final static String A_COD = "cod", A_VALOR = "value";
    private final static String NODO_PARAMETRO = "param";
    private final static String A_ID = "id";

    private boolean success, keepFile;
    private int kind, responseCode, errorCode;
    private int totalLength, bytesReceived;
    private byte[] data;
    private ParamMap params;
    private File file;
    private OutputStream output;

    ServerResponse(int kind, File file) {
        this.kind = kind;
        this.file = file;

        responseCode = -1;
        errorCode = -1;
        success = false;
        keepFile = false;
        data = null;
        params = null;
    }

    /**
     * Borra el fichero de una respuesta binaria si free es true o no se ha utilizado setKeepFile(true)
     * y libera los datos recibidos
     */
    private void releaseData(boolean free) {
        if (file != null && kind == 1 && (free || !keepFile)) {
            if (file.exists()) {
                // borramos el fichero
                if (!file.delete()) Log.e("RCisneros", "Can´t delete binary file " + file);
            }
            file = null; // una liberación posterior no puede borrar otro fichero con la misma ruta
        }
        data = null; // permitimos que se libere el buffer al recolector de basura
        params = null;
    }

    /**
     * Devuelve un parámetro de la respuesta a la petición convertido a double
     *
     * @param key          Id del parámetro a devolver
     * @param defaultValue Valor por defecto en caso de no existir el parámetro o carecer del formato correcto
     * @return El valor del parámetro o el valor por defecto si no se encuentra
     */
    public double getDouble(String key, double defaultValue) {
        return params != null ? params.getDouble(key, defaultValue) : defaultValue;
    }

    /**
     * Devuelve un parámetro de la respuesta a la petición convertido a float
     *
     * @param key          Id del parámetro a devolver
     * @param defaultValue Valor por defecto en caso de no existir el parámetro o carecer del formato correcto
     * @return El valor del parámetro o el valor por defecto si no se encuentra
     */
    public float getFloat(String key, float defaultValue) {
        return params != null ? params.getFloat(key, defaultValue) : defaultValue;
    }

    /**
     * Obtiene el código de respuesta HTTP de la petición
     *
     * @return Código HTTP o -1 si todavía no se ha iniciado la conexión
     */
    int getResponseCode() {
        return responseCode;
    }

    /**
     * Devuelve un parámetro de la respuesta a la petición convertido a entero
     *
     * @param key          Id del parámetro a devolver
     * @param defaultValue Valor por defecto en caso de no existir el parámetro o carecer del formato correcto
     * @return El valor del parámetro o el valor por defecto si no se encuentra
     */
    public int getInt(String key, int defaultValue) {
        return params != null ? params.getInt(key, defaultValue) : defaultValue;
    }

    /**
     * Devuelve un parámetro de la respuesta a la petición convertido a long
     *
     * @param key          Id del parámetro a devolver
     * @param defaultValue Valor por defecto en caso de no existir el parámetro o carecer del formato correcto
     * @return El valor del parámetro o el valor por defecto si no se encuentra
     */
    public long getLong(String key, long defaultValue) {
        return params != null ? params.getLong(key, defaultValue) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return params != null ? params.getStringOrDefault(key, defaultValue) : defaultValue;
    }

    /**
     * Prepara la respuesta para recibir datos
     *
     * @param conn Conexión
     * @throws IOException Se produce algún error durante la configuración de la captura de información
     */
    void readResponse(HttpURLConnection conn) throws IOException {

        responseCode = conn.getResponseCode();
        bytesReceived = 0;
        success = responseCode < HttpURLConnection.HTTP_BAD_REQUEST;
        if (success) {
            totalLength = conn.getContentLength();

            // respuesta binaria: el servidor indica el estado en las cabeceras
            if (kind == 1) {
                errorCode = conn.getHeaderFieldInt("cr-response-error", 0);
                if (errorCode == 0) {
                    success = conn.getHeaderFieldInt("cr-response-valid", 1) != 0;
                    if (!success) errorCode = -1;
                } else success = false;

                bytesReceived = conn.getHeaderFieldInt("cr-response-offset", bytesReceived);
                totalLength = bytesReceived + conn.getHeaderFieldInt("cr-response-size", totalLength);
            }
            if (totalLength < 0) totalLength = 0; // no podemos conocner la longitud final

            if (kind != 0 && file != null) {
                if (success) output = new FileOutputStream(file, true);
            } else output = new ByteArrayOutputStream(totalLength);
        }
    }

    /**
     * Indica si al destruir el objeto no hay que borrar el fichero de la descarga
     *
     * @param keepFile True para guardar el fichero
     */
    public void setKeepFile(boolean keepFile) {
        this.keepFile = keepFile;
    }

    /**
     * Devuelve un parámetro de la respuesta a la petición convertido a booleano
     *
     * @param key          Id del parámetro a devolver
     * @param defaultValue Valor por defecto en caso de no existir el parámetro o carecer del formato correcto
     * @return El valor del parámetro o el valor por defecto si no se encuentra
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return params != null ? params.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Almacena el bloque capturado de información
     *
     * @param buffer  Bloque de información
     * @param bufSize Tamaño del bloque
     * @return True si la información es escrita correctamente
     */
    boolean writeChunk(byte[] buffer, int bufSize) {
        bytesReceived += bufSize;

        if (bytesReceived > totalLength) totalLength = bytesReceived;

        try {
            output.write(buffer, 0, bufSize);
        } catch (IOException ignored) {
            return false;
        }

        return true;
    }

    boolean isSuccess() {
        return success;
    }

    int getTotalLength() {
        return totalLength;
    }

    /**
     * Obtiene el progreso actual de captura de inforamción. Los bytes recibidos se actualizan en writeChunk()
     *
     * @return Progreso entre 0 y 1
     */
    public float getProgress() {
        return totalLength > 0 ? (float) bytesReceived / totalLength : 0f;
    }

    /**
     * Información recibida. Si se grababa en un fichero estará a null
     *
     * @return Array con la información o null si se devolvió un fichero
     */
    byte[] getData() {
        return data;
    }

    /**
     * Obtiene el código de error de la respuesta
     *
     * @return Error, 0 si la respuesta fue válida o -1 si no se conoce
     */
    int getErrorCode() {
        return errorCode;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseData(false);
        super.finalize();
    }

    /**
     * Devuelve el Map de parámetros de la respuesta. El id de cada parámetro se guarda convertido en
     * minúsculas
     *
     * @return ParamMap de la respuesta o null si no es una respuesta textual o no se ha descodificado
     */
    public ParamMap getParams() {
        return params;
    }

    /**
     * Descodifica los parámetros de la respuesta en caso de que sea una transferencia de texto (tipo 0).
     * La respuesta debe tener un formato XML. Cierra el stream recibido.
     */
    void parseResponse() {
        if (kind == 0) {
            try {
                String text = ((ByteArrayOutputStream) output).toString("UTF-8");

                // almacenamos la respuesta;
                XmlPullParser parser = android.util.Xml.newPullParser();
                AttributeReader ra = new AttributeReader(parser);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(text));

                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, NODO_RESPUESTA);

                success = ra.getBoolean(A_VALOR, false);

                params = new ParamMap();

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals(NODO_PARAMETRO)) {
                        String id = ra.getString(A_ID, null);
                        if (id != null) {
                            String value = ra.getString(A_VALOR, null);
                            if (value != null) params.put(id.toLowerCase(), value);
                        }
                    }
                    ra.skip();
                }

                errorCode = success ? 0 : getInt(A_COD, -1);
            } catch (UnsupportedEncodingException error) {
                success = false;
                Log.e("RCisneros", "Can´t read response ByteArray");
            } catch (XmlPullParserException error) {
                success = false;
                Log.e("RCisneros", "Can´t parse text response");
            } catch (IOException error) {
                error.printStackTrace();
            }
        } else if (file == null) {
            // se ha pedido un binario en memoria
            try {
                data = ((ByteArrayOutputStream) output).toByteArray();
            } catch (OutOfMemoryError ignored) {
                // forzamos liberación
                MemoryManager.getInstance().ensureFree(((ByteArrayOutputStream) output).size() * 2);
            }
        }

        closeStream(); // cerramos los recursos

    }

    /**
     * Cierra el stream de entrada de la respuesta una vez configurada
     */
    public void closeStream() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
                Log.e("RCisneros", "Can´t close response stream");
            }
            output = null;
        }
    }

    /**
     * Borra la información interna del buffer eliminando también sus punteros
     */
    void release() {
        releaseData(false);
    }

    /**
     * Cierra el stream y libera los datos. Borra el fichero (si lo hubiera) aunque se haya utilizado
     * setKeepFile()
     */
    public void close() {
        closeStream();
        releaseData(true);
    }
}
