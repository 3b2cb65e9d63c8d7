package com.meldetec.rutando.rcisneros.JGUtilManager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Pair;

import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;

import java.util.Date;
import java.util.Locale;

public class AppLogger {

    private static AppLogger instance;

    /**
	 * La base de datos que almacena todos los registros, o null si no pudo prepararse.
	 */
	private final JGDatabase database;
	private SerialExecutor executor = new SerialExecutor("logManager");
	
	// El instante en el que comenzó el tiempo de ejecución. Este podrá ser null si el tiempo está pausado.
	private Date sessionStart;
	
	// Tiempo de ejecución acumulado, en milisegundos. Se guarda en las preferencias bajo "runningTime".
	private long runningTime;
	
	// Número de llamadas a acquire() sin su release() correspondiente. El tiempo se cuenta mientras sea positivo.
	private int depth;
	
	public AppLogger() {
		this.depth = 0;
		// Accumulated time survives restarts through the preferences.
		this.runningTime = AppConfig.getPreferences().getLong("runningTime", 0);

		JGDatabase db = DatabaseManager.getInstance().getDatabase(3);
		boolean ok = db.open();
		if (ok) {
			// Si la tabla no existe se crea.
			if (!db.hasTable("log")) {
				// If the table cannot be created, ok becomes false and the logger is left with no
				// database.
				ok = db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , " +
						"type INTEGER NOT NULL , " +	// tipo de entrada
						"data TEXT, " +
						"date REAL, " +						// fecha expresada en segundos con decimales
						"error TEXT)");						// indica un mensaje de error para esa entrada
			}
			// The connection is closed after setup; every later operation opens and closes it
			// again.
			db.close();
		}
		// A null database turns every insert into a no-op.
		this.database = ok ? db : null;
		
		// Counting starts at construction, even though depth is 0.
		resetSessionStart();
	}
	
	/**
	 * Inicializa el singleton de AppLogger.
	 */
	public static void initialize() {
		if (instance == null) {
			instance = new AppLogger();
		}
	}
	
	public static AppLogger getInstance() {
		return instance;
	}

    public static void log(int logType) {
        if (instance != null) {
            instance.insertRecord(logType);
        }
    }

	/**
	 * Inserta una nueva entrada en el registro, formada por el tipo, la fecha y un mensaje.
	 * @param logType el tipo de entrada.
	 * @param message el mensaje a escribir en el log.
	 */
	public static void log (int logType, String message) {
		if (instance != null) {
			instance.insertRecord(logType, message);
		}
	}
	
	/**
	 * Inserta una nueva entrada en el registro.
	 * @param logType el tipo de entrada.
	 * @param message el mensaje a escribir en el log.
	 * @param error mensaje de error que se relaciona con el debug.
	 */
	public static void log (int logType, String message, String error) {
		if (instance != null) {
			instance.insertRecord(logType, message, error);
		}
	}
	
	/**
	 * Encola en el ejecutor serie la inserción de una entrada en la tabla de registro.
	 * @param cv los valores de la entrada.
	 */
	private void enqueue(final ContentValues cv) {
		
		// La operación real de acceso a la base de datos
		Runnable action = new Runnable() {
			@Override public void run() {
				
				// Inserts run one at a time on the serial executor. The lock is shared with
				// deleteUpTo and exportLogsXml, so their open/close pairs never interleave.
				synchronized(AppLogger.this.database) {
					if (AppLogger.this.database.open()) {
						AppLogger.this.database.insert("log", cv);
						AppLogger.this.database.close();
					}
				}
			}};

		this.executor.execute(action);		
	}
	
	/**
	 * Calcula y registra el tiempo transcurrido desde el inicio del tiempo.
     * @param restartTimer true si queremos que siga corriendo el tiempo. false si se requiere que pare.
	 */
	private void accumulateRunningTime(boolean restartTimer) {
		
		if (this.sessionStart != null) {
			
			Date getupTime = new Date();
			this.runningTime += (getupTime.getTime() - this.sessionStart.getTime());
            if (restartTimer) {
                this.sessionStart = getupTime;
            }
            else {
                this.sessionStart = null;
            }
			
			// Guardamos el tiempo acumulado en las preferencias.
            if (AppConfig.getPreferences() != null) {
                SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
                editor.putLong("runningTime", this.runningTime);
                editor.apply();
            }
		}			
	}
	
 	/**
	 * Añade una entrada al registro. Es suficiente con especificar el tipo.
	 * @param type el tipo del registro.
	 */
	private void insertRecord(int type) {

		if (this.database != null) {
			ContentValues values = new ContentValues(2);
			values.put("type", type);
			// Seconds with a fraction: 1,500,000,000,123 ms is stored as 1500000000.123.
			values.put("date", (double) new Date().getTime() * 0.001);
			enqueue(values);
		}
	}

    /**
     * Añade una entrada al registro. Se especifica el tipo y los datos adicionales.
     * @param type el tipo del registro.
     * @param message el mensaje a escribir en el log.
     */
    private void insertRecord(int type, String message) {

        if (this.database != null) {

            ContentValues values = new ContentValues(3);
            values.put("type", type);
            values.put("date", (double) new Date().getTime() * 0.001);
            values.put("data", message == null ? "" : message);
            enqueue(values);
        }
    }

	/**
	 * Añade una entrada al registro. Se especifica el tipo y los datos adicionales.
	 * @param type el tipo del registro.
	 * @param message el mensaje a escribir en el log.
	 * @param error mensaje de error que se relaciona con el debug.
	 */
	private void insertRecord(int type, String message, String error) {

		if (this.database != null) {

			ContentValues values = new ContentValues(4);
			values.put("type", type);
			values.put("date", (double) new Date().getTime() * 0.001);
			values.put("data", message == null ? "" : message);
			values.put("error", error == null ? "" : error);
			enqueue(values);
		}
	}
	
	/**
	 * Inicia el contador de tiempo.
	 */
	private void resetSessionStart() {
		this.sessionStart = new Date();
	}
	
	/**
	 * Elimina todas las entradas del registro hasta el identificador dado, incluido.
	 * @param id identificador de registro prefijado como limite. 
	 */
	public void deleteUpTo(long id) {
		
		if (this.database != null) {

            synchronized (this.database) {

                if (this.database.open()) {
                    String cq = "DELETE FROM log WHERE id <= ?";
                    // Inclusive, so passing the id returned by exportLogsXml removes exactly the
                    // exported rows.
                    this.database.execSQL(cq, new Long[]{id});
                    this.database.close();
                }
            }
		}
	}

	public long getRunningTime() {
		return this.runningTime;
	}

	public synchronized void acquire() {
		// Calls can nest; only the outermost acquire and release start and stop the timer.
		if (this.depth == 0)
			resetSessionStart();
		this.depth++;
	}

	public synchronized void release() {
		this.depth--;
		if (this.depth == 0)
			accumulateRunningTime(false);
	}
    /**
     * Exporta las entradas del registro en formato XML, con sus datos y errores.
     * @return el identificador de la última entrada exportada (o -1) y el XML, o null si no hay entradas.
     */
    public Pair<Long, String> exportLogsXml() {

        // Stays -1 when the table has no rows.
        long recIdMax = -1;
        StringBuilder sb = null;

		if (this.database == null) return new Pair<Long, String>(recIdMax, null);

		synchronized(this.database) {

			if (this.database.open()) {

				CursorReader c = this.database.query("SELECT id, type, data, date, error FROM log ORDER BY id");
				if (c.hasRows()) {
					sb = new StringBuilder("&lt;data&gt;");
					while (c.moveToNext()) {
						recIdMax = c.getLong(0);
						// Locale.ENGLISH keeps '.' as the decimal separator in tm.
						sb.append(String.format(Locale.ENGLISH,"&lt;log id=&quot;%d&quot; t=&quot;%d&quot; tm=&quot;%f&quot; ", recIdMax, c.getInt(1), c.getDouble(3)));
						if (!c.isEmpty(2)) sb.append(String.format("d=&quot;%s&quot; ", escapeXml(escapeXml(c.getString(2)))));
						if (!c.isEmpty(4)) sb.append(String.format("e=&quot;%s&quot; ", escapeXml(escapeXml(c.getString(4)))));
						sb.append("/&gt;");
					}
					sb.append("&lt;/data&gt;");
				}
				c.close();
				this.database.close();
			}
		}

        return new Pair<Long, String>(recIdMax, sb != null ? sb.toString() : null);
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
