/*
 * Holds one level through RetainableResource. Level 0 fills key and subscriptionList, either from
 * database 1 opened by loadLevel or from a caller's database or a cursor already on the row.
 * Unloading drops only the subscription list. The purchased flag sits outside the level scheme and
 * keeps its value through load and unload.
 */
package com.meldetec.rutando.rcisneros.level.model;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.user.model.SubscriptionList;

/**
 * A purchasable package of the paquetes table of database 1, identified by its lower-cased
 * paqueteId. Its suscripciones column (the subscription XML, read without dates) gives the guides
 * it holds; the purchase state is set from the user's purchases.
 */
public class GuidePackage extends RetainableResource<String> {

    private String key;
    private SubscriptionList subscriptionList;
    /**
     * Changed only through setPurchased, so it survives releasing level 0.
     */
    private boolean purchased;

    public GuidePackage(String resource) {
        super(resource);
    }

    private void readRecord(CursorReader rs) {
        key = rs.getStringByName("paqueteId");
        subscriptionList = new SubscriptionList(rs.getStringByName("suscripciones"), true);
    }

    private void loadBase(JGDatabase db) {
        // The resource is expected lower-cased: resource "abc" matches a stored "ABC", but "ABC"
        // would match nothing.
        CursorReader rs = db.query("SELECT * FROM paquetes WHERE lower(paqueteId) = ?", resource);
        // With no matching row, key and subscriptionList keep their earlier values, which are null
        // on a new instance.
        if (rs.moveToNext()) readRecord(rs);
        rs.close();
    }

    protected void loadLevelOne() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadBase(db);
            db.close();
        }
    }

    @Override
    public synchronized void loadLevel(int levelMask, LoadListener listener) {
        if ((levelMask & 1) != 0) {
            if (doRetain(0)) loadLevelOne();
            notifyLoaded(listener, 0);
        }
    }

    @Override
    public synchronized void load(JGDatabase db, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) loadBase(db);
    }

    @Override
    public synchronized void load(CursorReader rs, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) readRecord(rs);
    }

    @Override
    public synchronized void unloadLevel(int levelMask, LoadListener listener) {
        if ((computeMask(levelMask) & 1) != 0) {
            // key is kept, so getKey still answers after release.
            if (doRelease(0)) subscriptionList = null;
            notifyUnloaded(listener, 0);
        }
    }

    @Override
    public int getLevelCount() {
        return 1;
    }

    @Override
    public int getAllLevelsMask() {
        // Bit 1 alone, for the single level 0.
        return 1;
    }

    /**
     * The paqueteId as written in the data.
     */
    public String getKey() {
        return key;
    }

    public SubscriptionList getSubscriptionList() {
        return subscriptionList;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
