/*
 * Downloads the map tiles covering a set of areas into a per-map collection database, and manages
 * how long stored tiles are kept. The constructor parses the area XML into per-zoom tile ranges.
 * start() builds a pool of reusable requests and then, on a shared serial executor, opens the
 * database and walks areas and ranges through nextArea and downloadNextTile. Each range is fetched
 * either tile by tile, with request callbacks feeding onTileReceived and flushTiles writing the
 * buffered rows, or as one package merged by onTileDownloaded. A non-zero status ends the walk
 * through checkStopped and finish, which registers the map so the static cleaner deletes tiles
 * whose retainCount, raised by retainGuideTiles and lowered by releaseGuideTiles, fell below one.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRange;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GuideMapDownloader {
	private static final String TAG = "JGGuideMapDownload";
	/**
	 * Both statements pick the same batch of up to 200 lowest tileKeys with retainCount below one.
	 * deleteTilesSql must run first because its subquery reads tilesInfo; removing the info rows
	 * first would make it select a different batch.
	 */
	private static final String deleteTilesSql = String.format("DELETE FROM tiles WHERE tileKey IN (%s)",
			String.format("SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT %d", 200));
	private static final String deleteTilesInfoSql = String.format("DELETE FROM tilesInfo WHERE tileKey IN (%s)",
			String.format("SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT %d", 200));
	/**
	 * Flush threshold for buffered tile images: 300 * 1024 = 307200 bytes.
	 */
	private static final int bufferThresholdBytes = computeThresholdBytes();
	/**
	 * Shared by every instance and by the cleaner, so download steps, callbacks and cleanup run
	 * one at a time.
	 */
	private static final SerialExecutor executor = new SerialExecutor("mapGuideDownloadExecutor");
	/**
	 * Map ids whose collection database may hold tiles with retainCount below one. Key and value
	 * are both the map id, and the cleaner removes a key once no such tiles remain.
	 */
	private static final SparseIntArray pendingGuides = new SparseIntArray();

	/**
	 * Cleanup only runs while this is true; each change of value retries scheduling.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Set by the cleaner while it works, so scheduleCleanup does not queue it again.
	 */
	private static boolean cleanerRunning = false;

	private final int mapId;

	private ArrayList<Area> areas;
	/**
	 * 0 while running; any other value stops the walk at the next checkStopped. Values set here: 1
	 * paused, 2 bad parameters, 3 database not opened, 4 no tile URL, 6 attempts exhausted or no
	 * progress on retry.
	 */
	private int status;
	private String tempFileName;

	/**
	 * Bytes of image data buffered in pendingTiles since the last flush.
	 */
	private int pendingBytes;
	private GroupDownloadListener progressListener;
	/**
	 * Set only by finish, so it marks the download as ended. start ignores calls once it is set,
	 * and checkStopped does not call finish again.
	 */
	private boolean started;
	private JGDatabase database;

	/**
	 * Filled per range from tilesInfo: missingKeys holds keys stored with data, nullKeys holds
	 * keys stored as null data. hasMissingTile requests a tile unless its key is in missingKeys,
	 * and always requests keys in nullKeys.
	 */
	private HashSet<Long> missingKeys, nullKeys;

	/**
	 * Single request reused for range packages; it is only created when a package URL is given.
	 */
	private HttpRequest packageTask;
	private ServerConnection queue;
	/**
	 * Requests not currently in flight; having all maxTasks idle signals that the current range
	 * has nothing outstanding.
	 */
	private ArrayDeque<HttpRequest> idleTasks;
	/**
	 * Posts progress updates onto the main looper.
	 */
	private Handler handler;

	/**
	 * Sum of tileTotal over all areas; the denominator for progress.
	 */
	private int totalTiles;
	/**
	 * Counts tiles dispatched or skipped in advance, plus whole ranges added after a package
	 * merge.
	 */
	private int completedTiles;
	private long nextProgressTime;

	/**
	 * Tile count of the current range, set only when a package URL exists. notifyProgress scales
	 * package progress by it, and onTileDownloaded adds it to completedTiles.
	 */
	private int expectedCount;
	/**
	 * Received tiles waiting for flushTiles to write them.
	 */
	private ArrayList<TileData> pendingTiles;

	/**
	 * Cursors into areas and into the current area's ranges; both start at -1 and are incremented
	 * before use.
	 */
	private int areaIndex;
	private int tileIndex;
	/**
	 * Stored row count for the current range and the count seen at the previous retry; an
	 * unchanged count on retry stops the download with status 6.
	 */
	private int retainedCount;
	private int previousCount;
	private TileRange currentTile;
	/**
	 * Position of the next tile to request in currentTile, moved row by row by moveToNextTile;
	 * currentKey is its packed key.
	 */
	private int currentX;
	private int currentY;
	private long currentKey;
	/**
	 * Whether currentKey was stored as null data; copied into the request's TileData.
	 */
	private boolean currentNullData;

	private String urlTemplate;
	private String packageUrlTemplate;
	/**
	 * Alternating placeholder and value entries. The odd indexes are filled before each URL is
	 * built: x, y and zoom here, and zoom, left, top, width and height for packages.
	 */
	private String[] urlParams = {"$x", "", "$y", "", "$z", ""};
	private String[] packageUrlParams = {"$z", "", "$l", "", "$t", "", "$w", "", "$h", ""};
	private int maxTasks;
	/**
	 * Posted to the main-thread handler, so updateProgress reports to the listener on that thread.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			updateProgress();
		}
	};

	/**
	 * Missing parameters, a missing map key or no parsed areas leave status 2 and mapId -1, so
	 * start only reports the failure.
	 */
	public GuideMapDownloader(ParamMap parameters) {
		database = null;
		if (parameters == null) {
			status = 2;
			mapId = -1;
		} else {
			areas = parseAreas(parameters.getStringOrDefault("area", ""));
			if (!parameters.containsKey("map") || areas == null) {
				areas = null;
				status = 2;
				mapId = -1;
			} else {
				mapId = parameters.getInt("map", 0);
				// Name of the temporary database removed by deleteTempDatabase, taken from idGuia
				// or, when that is absent, from the map id.
				tempFileName = "gd_" + parameters.getStringOrDefault("idGuia", String.valueOf(mapId)) + ".tmp";
				pendingBytes = 0;
				status = 0;
				progressListener = null;
				started = false;
				missingKeys = new HashSet<Long>();
				nullKeys = new HashSet<Long>();
				handler = new Handler(Looper.getMainLooper());
			}
		}
	}

	/**
	 * Returns null for an empty string, for XML that fails to parse (the error is logged), or for
	 * XML with no area elements.
	 */
	public static ArrayList<Area> parseAreas(String param) {
		ArrayList<Area> result = null;
		if (param.length() != 0) {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(new StringReader(param));
				result = readAreas(parser);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "error parsing areas " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "error parsing areas " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Reads the child elements of the root tag, building an Area from each element named area and
	 * passing every started element to reader.skip. The loop ends at the first end tag it reads.
	 */
	private static ArrayList<Area> readAreas(XmlPullParser parser) throws IOException, XmlPullParserException {
		AttributeReader reader = new AttributeReader(parser);
		ArrayList<Area> areas = new ArrayList<Area>();
		parser.nextTag();
		while (true) {
			if (parser.next() == XmlPullParser.END_TAG)
				break;
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("area")) {
					areas.add(new Area(reader));
				}
				reader.skip();
			}
		}
		// Returns null instead of an empty list, so callers treat no areas as invalid.
		return areas.size() > 0 ? areas : null;
	}

	/**
	 * Reports package progress within a range, at most once per 200 ms. Example: 100 tiles
	 * completed, a 50-tile range half downloaded and 400 tiles in total give (100 + 50 * 0.5) /
	 * 400 = 0.3125.
	 */
	private void notifyProgress(float groupProgress) {
		if (progressListener != null) {
			if (nextProgressTime <= System.currentTimeMillis()) {
				nextProgressTime = System.currentTimeMillis() + 200L;
				progressListener.onGroupProgress(this, ((float)completedTiles + (float)expectedCount * groupProgress) / (float)totalTiles);
			}
		}
	}

	/**
	 * Only acts when the guide's row has retainedTiles = 1 and a map id of 0 or more. It then
	 * lowers retainCount by one over every range, with the main database attached as db1, and
	 * registers the map so the cleaner can delete tiles that dropped below one.
	 */
	public static void releaseGuideTiles(int guideId) {
		int mapId = 0;
		DatabaseManager manager = DatabaseManager.getInstance();
		JGDatabase mainDb = manager.getDatabase(0);
		ArrayList<Area> areas;
		CursorReader cursorReader;
		if (mainDb.open()) {
			cursorReader = mainDb.query("SELECT map, area FROM guias WHERE retainedTiles = 1 AND map >= 0 AND id_guia = " + guideId);
			if (cursorReader.moveToNext()) {
				areas = parseAreas(cursorReader.getString(1));
				mapId = cursorReader.getInt(0);
			} else
				areas = null;
			cursorReader.close();
			mainDb.close();
		} else
			areas = null;
		if (areas != null && mapId >= 0) {
			JGDatabase resDatabase = manager.acquireCollectionDatabase(8, mapId, null);
			synchronized (resDatabase.getLock()) {
				if (resDatabase.open()) {
					resDatabase.attach(mainDb, "db1");
					if (resDatabase.beginTransaction()) {
						Object[] tileParams = new Object[5];
						for (Area area : areas) {
							for (TileRange range : area.tiles) {
								tileParams[0] = range.zoom;
								tileParams[1] = range.minX;
								tileParams[2] = range.maxX;
								tileParams[3] = range.minY;
								tileParams[4] = range.maxY;
								resDatabase.execSQL("UPDATE tilesInfo SET retainCount = retainCount - 1 " +
										" WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", tileParams);
							}
						}
						// Clearing the flag in the same transaction means the lookup above no
						// longer matches, so the same guide is not released twice.
						resDatabase.execSQL("UPDATE db1.guias SET retainedTiles = 0 WHERE id_guia = " + guideId);
						resDatabase.commitTransaction();
					}
					resDatabase.detach("db1");
					resDatabase.close();
				}
			}
			// Released whether or not the database opened, matching the acquire above.
			manager.releaseCollectionDatabase(8, mapId);
			registerGuide(mapId);
		}
	}

	/**
	 * Copies tiles and tilesInfo rows from the attached package database only where the key is not
	 * already present, so tiles already stored keep their rows and retainCount.
	 */
	private void mergeTempDatabase(JGDatabase tempDatabase) {
		synchronized (database.getLock()) {
			if (database.open() && database.attach(tempDatabase, "db1")) {
				if (database.beginTransaction()) {
					database.execSQL("INSERT INTO tiles(tileKey, image) SELECT tileKey,image FROM db1.tiles WHERE NOT EXISTS (SELECT 1 FROM tiles WHERE TileKey = db1.tiles.tileKey)");
					database.execSQL("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData]) SELECT tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData] FROM db1.tilesInfo WHERE NOT EXISTS ( SELECT 1 FROM tilesInfo WHERE tileKey = db1.tilesInfo.tileKey)");
					database.commitTransaction();
				}
				database.detach("db1");
			}
			database.close();
		}
	}

	/**
	 * Runs on the executor after a package has finished. Once stopped, it only releases the
	 * response. Otherwise it opens the package file as a database, merges it, counts the whole
	 * range as completed and moves the walk to the next range.
	 */
	private void onTileDownloaded(HttpRequest task, ServerResponse response) {
		if (checkStopped()) {
			if (response != null)
				response.release();
		} else {
			DatabaseManager manager = DatabaseManager.getInstance();
			JGDatabase tempDatabase = manager.openDatabase(8,
					manager.buildResourcePath(8, task.getOutputFile().getName()));
			mergeTempDatabase(tempDatabase);
			if (response != null)
				response.release();
			// The range is counted at once and expectedCount is cleared, so notifyProgress and
			// closePackageTask no longer see it.
			completedTiles += expectedCount;
			expectedCount = 0;
			if (progressListener != null) {
				if (nextProgressTime <= System.currentTimeMillis()) {
					nextProgressTime = System.currentTimeMillis() + 200L;
					handler.post(refreshRunnable);
				}
			}
			downloadNextTile(false);
		}
	}

	/**
	 * Runs on the executor for each finished tile request, including 4xx errors that arrive with a
	 * null response and so store a null image. The request returns to the idle pool and advance
	 * moves the cursor on. More requests then go out or, at the end of the range, the walk resumes
	 * once every request is idle.
	 */
	private void onTileReceived(HttpRequest task, ServerResponse response, TileCallback owner) {
		TileData tileData = owner.pendingTile;
		tileData.image = (response != null ? response.getData() : null);
		pendingTiles.add(tileData);
		pendingBytes += tileData.getSize();
		if (response != null)
			response.release();
		idleTasks.push(task);
		if (advance())
			downloadCurrentTiles();
		else
			resumeDownloads();
	}

	/**
	 * Raises retainCount by one over every range of the areas so the cleaner keeps those tiles,
	 * and marks both the download row and downloadInfo as retainedExtra. Does nothing for null
	 * areas.
	 */
	public static void retainGuideTiles(ArrayList<Area> areas, int mapId, GuideDownload downloadInfo) {
		if (areas != null) {
			DatabaseManager manager = DatabaseManager.getInstance();
			JGDatabase resDatabase = manager.acquireCollectionDatabase(8, mapId, null);
			synchronized (resDatabase.getLock()) {
				if (resDatabase.open()) {
					resDatabase.attach(manager.getDatabase(0), "db1");
					if (resDatabase.beginTransaction()) {
						Object[] tileParams = new Object[5];
						for (Area area : areas) {
							for (TileRange range : area.tiles) {
								tileParams[0] = range.zoom;
								tileParams[1] = range.minX;
								tileParams[2] = range.maxX;
								tileParams[3] = range.minY;
								tileParams[4] = range.maxY;
								resDatabase.execSQL("UPDATE tilesInfo SET retainCount = retainCount + 1 WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", tileParams);
							}
						}
						resDatabase.execSQL("UPDATE db1.download SET retainedExtra = 1 WHERE id = " + downloadInfo.getId());
						downloadInfo.setRetainedExtra(true);
						resDatabase.commitTransaction();
					}
					resDatabase.detach("db1");
					resDatabase.close();
				}
			}
			manager.releaseCollectionDatabase(8, mapId);
		}
	}

	/**
	 * This method and registerGuide both call scheduleCleanup while holding the class lock.
	 */
	public static synchronized void setDownloadEnabled(boolean value) {
		if (value != downloadEnabled) {
			downloadEnabled = value;
			scheduleCleanup();
		}
	}

	/**
	 * Creates the tile image table and the tile info table, keyed by zoom, y and x. Returns false
	 * only when the database cannot be opened, and leaves it open when keepOpen is set.
	 */
	private boolean createTables(JGDatabase db, boolean keepOpen) {
		boolean result;
		if (db.open()) {
			db.execSQL("CREATE TABLE IF NOT EXISTS tiles(tileKey integer primary key, image blob)");
			db.execSQL("CREATE TABLE IF NOT EXISTS tilesInfo(tileKey integer, tileZoom integer, tileY integer, tileX integer, size integer, retainCount integer, isNullData BOOL, PRIMARY KEY (tileZoom,tileY,tileX))");
			if (!keepOpen)
				db.close();
			result = true;
		} else
			result = false;
		return result;
	}

	/**
	 * Adds the map once, then tries to queue the cleaner; the two locks are taken one after the
	 * other, not nested.
	 */
	public static void registerGuide(int mapId) {
		synchronized (pendingGuides) {
			if (pendingGuides.get(mapId, -1) == -1)
				pendingGuides.put(mapId, mapId);
		}
		synchronized (GuideMapDownloader.class) {
			scheduleCleanup();
		}
	}

	/**
	 * Flushes buffered tiles and moves to the next range of the current area, or repeats the
	 * current range when retry is set. Past the last range it queues nextArea; ranges already
	 * fully stored are skipped, and any other range is fetched tile by tile or as a package.
	 */
	private void downloadNextTile(boolean retry) {
		if (! checkStopped()) {
			if (flushTiles(0)) {
				// On retry, a range that is still incomplete with the same stored count as the
				// previous try ends the download with status 6; a complete range is handled as a
				// normal move to the next one.
				if (retry) {
					if (! isTileComplete()) {
						if (retainedCount == previousCount) {
							setStatus(6);
							return;
						} else
							previousCount = retainedCount;
					} else
						retry = false;
				}
				Area area = areas.get(areaIndex);
				if (! retry) {
					retainedCount = 0;
					previousCount = 0;
					tileIndex++;
				}
				// The key sets describe one range, so they are rebuilt for each.
				missingKeys.clear();
				nullKeys.clear();
				if (tileIndex >= area.tiles.size()) {
					// Past the last range of this area, the next area starts as a separate
					// executor task.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							nextArea();
						}
					});
				} else {
					currentTile = area.tiles.get(tileIndex);
					boolean tileComplete = false;
					boolean downloadTiles = true;
					if (database.open()) {
						// Without a package URL every range is fetched tile by tile, and this
						// count is skipped.
						if (packageUrlTemplate != null) {
							CursorReader cursorReader = database.query("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
									new String[]{String.valueOf(currentTile.zoom), String.valueOf(currentTile.minX), String.valueOf(currentTile.maxX), String.valueOf(currentTile.minY), String.valueOf(currentTile.maxY)});
							if (cursorReader.moveToNext())
								retainedCount = cursorReader.getInt(0);
							else
								retainedCount = 0;
							expectedCount = currentTile.count();
							// mostly stored ranges are completed tile by tile, the rest as a package
							downloadTiles = ((float)retainedCount / (float)expectedCount > 0.8f);
							tileComplete = (retainedCount == expectedCount);
							cursorReader.close();
						}

						// For tile-by-tile ranges, the stored keys are loaded so that only absent
						// or null-data tiles are requested; a full row count marks the range
						// complete.
						if (!tileComplete && downloadTiles) {
							CursorReader cursorReader = database.query("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
									new String[]{String.valueOf(currentTile.zoom), String.valueOf(currentTile.minX), String.valueOf(currentTile.maxX), String.valueOf(currentTile.minY), String.valueOf(currentTile.maxY)});
							tileComplete = (cursorReader.getCount() == currentTile.count());
							if (!tileComplete) {
								while (cursorReader.moveToNext()) {
									HashSet<Long> destination = cursorReader.getBoolean(1) ? nullKeys : missingKeys;
									destination.add(cursorReader.getLong(0));
								}
							}
							cursorReader.close();
						}
						database.close();

						// A complete range recurses straight to the next one. If the database does
						// not open, the range is still downloaded, with empty key sets.
						if (tileComplete) {
							downloadNextTile(false);
							return;
						}
					}
					if (downloadTiles)
						downloadTile();
					else
						downloadPackage();
				}
			}
		}
	}

	/**
	 * Callers pass 6; finish then cancels the package, registers the map and reports the status.
	 */
	private synchronized void setStatus(int status) {
		this.status = status;
		finish();
	}

	/**
	 * Writes the buffered tiles in one transaction once pendingBytes reaches limit (0 forces a
	 * write), then clears the buffer. Returns true in every case.
	 */
	private boolean flushTiles(int limit) {
		if (database != null && pendingBytes >= limit) {
			pendingBytes = 0;
			Object[] insertData = new Object[2];
			Object[] insertInfo = new Object[6];
			synchronized (database.getLock()) {
				if (database.open() && database.beginTransaction()) {
					for (TileData tile : pendingTiles) {
						if (tile.image != null) {
							insertData[0] = tile.key;
							insertData[1] = tile.image;
							database.execSQL("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)", insertData);
						}
						// Tiles not marked as null data get a fresh info row with retainCount 0,
						// flagged as null data when no image came back; tiles already marked as
						// null data only get their size updated.
						if (!tile.isNullData) {
							insertInfo[0] = tile.key;
							insertInfo[1] = tile.zoom;
							insertInfo[2] = tile.x;
							insertInfo[3] = tile.y;
							insertInfo[4] = tile.getSize();
							insertInfo[5] = (tile.image != null ? 0 : 1); // isNullData
							database.execSQL("INSERT OR REPLACE INTO tilesInfo(tileKey, tileZoom, tileX, tileY, size, retainCount , isNullData) VALUES (?, ?, ?, ?, ?, 0, ?)", insertInfo);
						} else {
							insertData[0] = tile.getSize();
							insertData[1] = tile.key;
							database.execSQL("UPDATE tilesInfo SET size = ? WHERE tileKey = ?", insertData);
						}
					}
					database.commitTransaction();
				}
				database.close();
			}
			pendingTiles.clear();
		}
		return true;
	}

	private static int computeThresholdBytes() {
		final int kBytes = 300;
		return kBytes * 1024;
	}

	/**
	 * Runs on the executor and handles one map per call, then calls itself for the next until none
	 * remain or downloads are disabled, at which point cleanerRunning is cleared.
	 */
	private static void cleanRetainedTiles() {
		synchronized (GuideMapDownloader.class) {
			if (!downloadEnabled || pendingGuides.size() == 0) {
				cleanerRunning = false;
				return;
			} else
				cleanerRunning = true;
		}
		// Only the first pending map is handled in each call.
		int mapId;
		synchronized (pendingGuides) {
			mapId = pendingGuides.keyAt(0);
		}
		DatabaseManager manager = DatabaseManager.getInstance();
		JGDatabase database = manager.acquireCollectionDatabase(8, mapId, null);
		if (database.open()) {
			do {
				int totalTiles = 0;
				CursorReader cursor;
				synchronized (pendingGuides) {
					synchronized (database.getLock()) {
						cursor = database.query("SELECT COUNT(tileKey) FROM tilesInfo WHERE retainCount < 1");
						if (cursor.moveToNext())
							totalTiles = cursor.getInt(0);
						cursor.close();
					}
					// When nothing below one is left, the map is dropped from the pending set
					// under the same lock registerGuide uses.
					if (totalTiles == 0) {
						pendingGuides.delete(mapId);
						break;
					}
				}
				// Number of 200-row batches, rounded up: 450 tiles give 2 + 1 = 3 steps.
				int totalSteps = (totalTiles / 200) + (totalTiles % 200 != 0 ? 1 : 0);
				if (isDownloadEnabled()) {
					int step = 0;
					while (step < totalSteps) {
						synchronized (database.getLock()) {
							database.execSQL(deleteTilesSql);
							database.execSQL(deleteTilesInfoSql);
						}
						// Pauses 100 ms between batches; an interrupt is only logged.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.d(TAG, "Thread interrupted");
						}
						// Disabling downloads stops cleanup in the middle of a map, and the map
						// stays pending for the next run.
						if (!isDownloadEnabled()) {
							database.close();
							manager.releaseCollectionDatabase(8, mapId);
							cleanerRunning = false;
							return;
						} else {
							step++;
						}
					}
				}
			} while (isDownloadEnabled());
			database.close();
		}
		manager.releaseCollectionDatabase(8, mapId);
		// The recursive call picks the next pending map, or clears cleanerRunning when there is
		// none.
		cleanRetainedTiles();
	}

	private static synchronized boolean isDownloadEnabled() {
		return downloadEnabled;
	}

	/**
	 * Called with the class lock held; queues the cleaner unless it is already running, downloads
	 * are disabled or no map is pending.
	 */
	private static void scheduleCleanup() {
		if (!cleanerRunning && downloadEnabled && pendingGuides.size() > 0) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					cleanRetainedTiles();
				}
			});
		}
	}

	/**
	 * Runs on the main thread through refreshRunnable and reports completed tiles over total
	 * tiles.
	 */
	private void updateProgress() {
		if (progressListener != null) {
			progressListener.onGroupProgress(this, (float)completedTiles / (float)totalTiles);
		}
	}

	/**
	 * Cancels the package request whenever a range count is set; note that expectedCount is also
	 * set for ranges fetched tile by tile.
	 */
	private void closePackageTask() {
		if (expectedCount != 0) {
			packageTask.cancel();
		}
	}

	/**
	 * Marks the download as ended. A non-zero status cancels the package and registers the map for
	 * cleanup, while status 0 flushes the remaining tiles first. The collection database is then
	 * released and nulled, and the listener is told that the group changed or which status it
	 * failed with.
	 */
	private synchronized void finish() {
		started = true;
		if (status != 0) {
			closePackageTask();
			registerGuide(mapId);
		} else if (!flushTiles(0))
			return;
		if (database != null) { // can be null if operation was aborted
			DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
			database = null;
		}
		if (progressListener != null) {
			if (status == 0)
				progressListener.onGroupChanged(this);
			else
				progressListener.onGroupStatus(this, status);
		}
	}

	/**
	 * Acquires the map's collection database for the whole download (finish releases it later) and
	 * makes sure both tables exist.
	 */
	private boolean openDatabase() {
		database = DatabaseManager.getInstance().acquireCollectionDatabase(8, mapId, null);
		boolean result;
		synchronized (database.getLock()) {
			result = (database != null && createTables(database, false));
		}
		return result;
	}

	/**
	 * Returns true once status is non-zero, calling finish the first time so callers can simply
	 * stop.
	 */
	private synchronized boolean checkStopped() {
		boolean result;
		if (status != 0) {
			if (!started)
				finish();
			result = true;
		} else
			result = false;
		return result;
	}

	/**
	 * Moves to the next area that has tiles and resets tileIndex to -1, so downloadNextTile starts
	 * at its first range. Past the last area the download finishes.
	 */
	private void nextArea() {
		if (!checkStopped()) {
			while (true) {
				areaIndex++;
				if (areaIndex == areas.size()) {
					finish();
					break;
				} else if (areas.get(areaIndex).tileTotal != 0) {
					tileIndex = -1;
					downloadNextTile(false);
					break;
				}
			}
		}
	}

	/**
	 * Recounts the stored rows for the current range into retainedCount. Before any range is
	 * chosen (tileIndex below 0) the range counts as complete; a database that will not open
	 * counts as incomplete.
	 */
	private boolean isTileComplete() {
		if (tileIndex >= 0 && database.open()) {
			CursorReader cursor = database.query("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
					new String[] { String.valueOf(currentTile.zoom), String.valueOf(currentTile.minX), String.valueOf(currentTile.maxX), String.valueOf(currentTile.minY), String.valueOf(currentTile.maxY)});
			if (cursor.moveToNext()) {
				retainedCount = cursor.getInt(0);
			} else
				retainedCount = 0;
			cursor.close();
			database.close();
			return (currentTile.count() == retainedCount);
		} else
			return (tileIndex < 0);
	}

	/**
	 * Starts the tile cursor at the range's corner (minX, minY) and fixes the zoom in the URL
	 * parameters.
	 */
	private void downloadTile() {
		currentX = currentTile.minX;
		currentY = currentTile.minY;
		urlParams[5] = String.valueOf(currentTile.zoom);
		currentKey = TileKey.packKey(currentX, currentY, currentTile.zoom);
		downloadCurrentTiles();
	}

	/**
	 * Builds the package URL from the range's zoom, left, top, width and height, and writes the
	 * response to a file in the database directory named from the same values. A malformed URL
	 * falls back to tile-by-tile download.
	 */
	private void downloadPackage() {
		packageUrlParams[1] = String.valueOf(currentTile.zoom);
		packageUrlParams[3] = String.valueOf(currentTile.minX);
		packageUrlParams[5] = String.valueOf(currentTile.minY);
		packageUrlParams[7] = String.valueOf(currentTile.width());
		packageUrlParams[9] = String.valueOf(currentTile.height());
		boolean sucessful = true;
		URL location = null;
		try {
			location = new URL(JGTextManager.replaceParams(packageUrlTemplate, packageUrlParams));
		} catch (MalformedURLException e) {
			sucessful = false;
		}
		if (sucessful) {
			packageTask.setUrl(location);
			packageTask.setOutputFile(new File(database.getDirectory(), JGTextManager.replaceParams("$l_$t_$w_$h.pkg", packageUrlParams)));
			((TileCallback)packageTask.getListener()).retries = 5;
			queue.execute(packageTask);
		} else
			loadMissingTiles();
	}

	/**
	 * Loads the stored keys that the package path skipped, then downloads the range tile by tile.
	 * Used when the package URL is malformed or the package request ends without a response.
	 */
	private void loadMissingTiles() {
		if (database.open()) {
			CursorReader cursorReader = database.query("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
					new String[] { String.valueOf(currentTile.zoom), String.valueOf(currentTile.minX), String.valueOf(currentTile.maxX), String.valueOf(currentTile.minY), String.valueOf(currentTile.maxY)});
			while (cursorReader.moveToNext()) {
				HashSet<Long> destination = cursorReader.getBoolean(1) ? nullKeys : missingKeys;
				destination.add(cursorReader.getLong(0));
			}
			cursorReader.close();
			database.close();

		}
		downloadTile();
	}

	/**
	 * Return true if the tile specified by currentKey has no stored image data and must be downloaded.
	 */
	private boolean hasMissingTile() {
		currentNullData = nullKeys.contains(currentKey);
		// Example: a key in neither set is requested, and a key only in missingKeys is skipped.
		return !missingKeys.contains(currentKey) || currentNullData;
	}

	/**
	 * The next range starts, as a new executor task, only when every request is idle, so no tile
	 * of the current range is still in flight.
	 */
	private void resumeDownloads() {
		if (idleTasks.size() == maxTasks) {
			// resume downloads
			executor.execute(new Runnable() {
				@Override
				public void run() {
					downloadNextTile(false);
				}
			});
		}
	}

	/**
	 * Hands idle requests to the tiles that hasMissingTile selects, advancing the cursor over
	 * stored tiles. When the last idle request is used, the cursor stays on that tile and
	 * onTileReceived advances it later; when the range runs out, resumeDownloads checks whether
	 * the next range can start.
	 */
	private void downloadCurrentTiles() {
		// Buffered tiles are written first once they reach 307200 bytes.
		if (!checkStopped() && flushTiles(bufferThresholdBytes)) {
			boolean noTasks = (idleTasks.size() == 0);
			while (!noTasks) {
				boolean trySkip = true;
				do {
					if (hasMissingTile()) {
						int useCount = 0;
						HttpRequest task = idleTasks.pop();
						try {
							urlParams[1] = String.valueOf(currentX);
							urlParams[3] = String.valueOf(currentY);
							noTasks = (idleTasks.size() == 0);
							TileCallback callback = (TileCallback) task.getListener();
							task.setUrl(new URL(JGTextManager.replaceParams(urlTemplate, urlParams)));
							callback.retries = 3;
							callback.pendingTile = new TileData(currentKey, currentX, currentY, currentTile.zoom, currentNullData);
							queue.execute(task);
							if (!noTasks)
								useCount = 1;
							else
								return;
						} catch (MalformedURLException e) {
							Log.e(TAG, "error in url map " + e.getMessage());
							// A bad URL returns the request to the pool, and the loop's advance
							// skips the tile.
							idleTasks.push(task);
						}
						if (useCount == 1) {
							if (!advance()) {
								resumeDownloads();
								return;
							}
							trySkip = false;
							break;
						}
					}
				} while (trySkip && advance());
				// A tile was dispatched and requests remain, so the outer loop keeps filling them.
				if (!trySkip) {
					continue;
				}
				resumeDownloads();
				return;
			}
		}
	}

	/**
	 * Counts the current tile, whether dispatched or skipped, posts progress at most once per 200
	 * ms, and returns false when the range is exhausted.
	 */
	private boolean advance() {
		completedTiles++;

		if (progressListener != null) {
			if (nextProgressTime <= System.currentTimeMillis()) {
				nextProgressTime = System.currentTimeMillis() + 200L;
				handler.post(refreshRunnable);
			}
		}
		return moveToNextTile();
	}

	/**
	 * Walks the range row by row: for x 3..4 and y 7..8 the order is (3,7), (4,7), (3,8), (4,8),
	 * then false with the cursor left on the last tile.
	 */
	private boolean moveToNextTile() {
		if (currentX == currentTile.maxX) {
			if (currentY == currentTile.maxY)
				return false;
			currentX = currentTile.minX;
			currentY++;
		} else
			currentX++;
		currentKey = TileKey.packKey(currentX, currentY, currentTile.zoom);
		return true;
	}

	public int getMapId() {
		return mapId;
	}

	public void setProgressListener(GroupDownloadListener newValue) {
		progressListener = newValue;
	}

	/**
	 * Does nothing once finished. A missing URL sets status 4, and any non-zero status is reported
	 * from the executor; with no tiles at all it finishes at once. Otherwise it builds maxTasks
	 * reusable tile requests (at least one), plus a package request when packageUrl is given, and
	 * queues the database open and the first area on the executor.
	 */
	public synchronized void start(String urlBase, String packageUrl, ServerConnection connection, int flags, int maxTaskCount) {
		if (!started) {
			if (urlBase == null || urlBase.length() == 0)
				status = 4;
			if (status != 0) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			} else {
				totalTiles = 0;
				completedTiles = 0;
				for (Area area : areas)
					totalTiles += area.tileTotal;
				if (totalTiles == 0)
					finish();
				else {
					areaIndex = -1;
					packageUrlTemplate = packageUrl;
					urlTemplate = urlBase;
					// -1 selects the default request flags 3.
					if (flags == -1)
						flags = 3;
					queue = connection;
					nextProgressTime = System.currentTimeMillis() + 200L;
					previousCount = 0;
					retainedCount = 0;
					maxTasks = Math.max(maxTaskCount, 1);
					idleTasks = new ArrayDeque<HttpRequest>(maxTasks);
					pendingTiles = new ArrayList<TileData>();
					for (int i = 0; i < maxTasks; i++) {
						HttpRequest task = new HttpRequest(1, flags, null);
						// Tile requests have no output file; their data is read from the response.
						task.setOutputFile((File)null);
						task.setSkipCookies(true);
						task.setListener(new TileCallback());
						idleTasks.push(task);
					}
					if (packageUrlTemplate != null) {
						packageTask = new HttpRequest(1, flags, null);
						packageTask.setSkipCookies(true);
						packageTask.setListener(new MainCallback());
					}
					executor.execute(new Runnable() {
						@Override
						public void run() {
							if (! openDatabase()) {
								status = 3;
								finish();
							} else {
								nextArea();
							}
						}
					});
				}
			}
		}
	}

	public int getStatus() {
		return status;
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}

	/**
	 * A running download is stopped by setting status 1, which the next checkStopped picks up.
	 * After a finished download with status 0, the map is only registered for cleanup.
	 */
	public synchronized void pause() {
		if (status == 0) {
			if (started)
				registerGuide(mapId);
			else
				status = 1;
		}
	}

	/**
	 * Removes the temporary database named from idGuia, if its file exists.
	 */
	public void deleteTempDatabase() {
		DatabaseManager manager = DatabaseManager.getInstance();
		JGDatabase tempDatabase = manager.openDatabase(8, manager.buildResourcePath(8, tempFileName));
		if (tempDatabase.exists())
			tempDatabase.deleteFile();
	}

	/**
	 * Listener of each tile request; it carries the tile being fetched and the attempts left for
	 * it.
	 */
	private class TileCallback extends DownloadAdapter {
		private TileData pendingTile;
		private int retries;

		@Override
		public void onError(HttpRequest task, int errorType, int statusCode, ParamMap params) {
			// A 4xx reply of error type 3 counts as success without data, so the tile is stored as
			// null data instead of failing the download.
			if (errorType == 3 && statusCode >= 400 && statusCode < 500) {
				onSuccess(task, null);
			} else {
				// Resends the same request while more than one attempt is left; the last failure
				// ends the download with status 6 on the executor.
				if (retries > 1) {
					retries--;
					queue.execute(task);
				} else
					// retries exhausted
					executor.execute(new Runnable() {
						@Override
						public void run() {
							setStatus(6);
						}
					});
			}
		}

		@Override
		public void onSuccess(final HttpRequest task, final ServerResponse response) {
			// Handed to the executor so that tile results are processed in order with the rest of
			// the walk.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					onTileReceived(task, response, TileCallback.this);
				}
			});
		}
	}

	/**
	 * Listener of the package request: it forwards server progress and, on success, merges the
	 * package, or falls back to single tiles when there is no response.
	 */
	private class MainCallback extends TileCallback {
		@Override
		public void onProgress(HttpRequest task, float serverProgress) {
			notifyProgress(serverProgress);
		}

		@Override
		public boolean onBeforeSend(HttpRequest task) {
			return true;
		}

		@Override
		public void onSuccess(final HttpRequest task, final ServerResponse response) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (response == null)
						loadMissingTiles();
					else
						onTileDownloaded(task, response);
				}
			});
		}
	}

	/**
	 * One received tile waiting to be written; isNullData records whether its key was stored as
	 * null data before this download.
	 */
	private static class TileData {
		private long key;
		private int x, y, zoom;
		private byte[] image;
		private boolean isNullData;

		TileData(long key, int x, int y, int zoom, boolean isNullData) {
			this.key = key;
			this.x = x;
			this.y = y;
			this.zoom = zoom;
			this.isNullData = isNullData;
		}

		/**
		 * A null image counts as 0 bytes.
		 */
		public int getSize() {
			return (image != null ? image.length : 0);
		}
	}

	/**
	 * One area from the XML: a tile range per zoom level over the same bounds, plus their summed
	 * tile count.
	 */
	private static class Area {
		private int tileTotal;
		private ArrayList<TileRange> tiles;

		Area(AttributeReader attributes) {
			int minZoom = attributes.getInt("zmin", 0);
			int maxZoom = attributes.getInt("zmax", 28);
			int tileCount;
			double x0 = attributes.getDouble("xmin", 0.0);
			double x1 = attributes.getDouble("xmax", 0.0);
			double y0 = attributes.getDouble("ymin", 0.0);
			double y1 = attributes.getDouble("ymax", 0.0);
			// Example: zmin 10 and zmax 12 give 3 ranges. A zmax below zmin leaves tiles null and
			// tileTotal 0, and nextArea skips such areas.
			tileCount = maxZoom - minZoom + 1;
			tileTotal = 0;
			if (tileCount > 0) {
				tiles = new ArrayList<TileRange>(tileCount);
				for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
					TileRange range = TileRange.fromBounds(x0, y0, x1, y1, zoom);
					tileTotal += range.count();
					tiles.add(range);
				}
			} else
				tiles = null;
		}
	}
}
