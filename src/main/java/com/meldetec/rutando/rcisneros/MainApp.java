/*
 * Sets up process-wide services when the application starts. The order of calls matters:
 * MemoryManager is initialized before AppConfig.init, which reads its initially available memory.
 * singleGuide is read from appData.plist before ProjectManager uses it to choose broadcasting.
 * BitmapManager is initialized before GuideMap reads its density. The project manager and its
 * server connection are started last, apart from the map scale values.
 */
package com.meldetec.rutando.rcisneros;

import android.app.Application;
import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;

public class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Context context;

        context = getApplicationContext();

        MemoryManager.initialize();

        float serverScale = context.getResources().getDimension(R.dimen.server_scale);

        // 3 is AppConfig's production code, but a previously stored environment replaces it while
        // versionOverrideEnabled is true.
        AppConfig.init(3, context);
        PlistLoader.loadFromAsset(context, "appData.plist");
        AppConfig.singleGuide = PlistLoader.getInstance().getBoolean("singleGuide", false);

        DatabaseManager.init(context);

        // Inicializamos el log
        AppLogger.initialize();
        AppLogger.log(0);

        BitmapManager.initialize(context);
        JGTextManager.initialize(context, AppText.TextKeys.class);

        // Creamos el Project Manager
        ProjectManager.createInstance(serverScale);
        // Broadcasting is turned off in single-guide mode.
        ProjectManager.getInstance().setBroadcastEnabled(!AppConfig.singleGuide);
        ProjectManager.getInstance().start();
        ProjectManager.getInstance().getServerConnection().start(context);

        GuideMap.mapScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        GuideMap.baseScale = BitmapManager.getInstance().getDensity();
    }
}
