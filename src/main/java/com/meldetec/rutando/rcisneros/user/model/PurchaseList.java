/*
 * Parses purchase XML into Purchase entries keyed by id, drops those already expired, and keeps a
 * second list of only the entries active at parse time. parseXml builds a fresh map and compares
 * it with the stored one. Only when they differ does it swap the map in and rebuild the active
 * list through addActive, so isPurchased, getPurchases and isEmpty all reflect the clock at the
 * last accepted parse. The raw XML is kept for getXml whether or not parsing succeeded.
 */
package com.meldetec.rutando.rcisneros.user.model;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.StringMap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseList {

	private static final String TAG = "JGUserPurchaseList";
	private final ArrayList<Purchase> purchases;
	private String xml;

	private StringMap<Purchase> purchaseMap;

	/**
	 * The active list is a new ArrayList holding the same Purchase objects as the source, so an
	 * updateActive on a shared entry is seen through both lists.
	 */
	public PurchaseList(PurchaseList purchaseList) {
		xml = purchaseList.xml;
		purchases = new ArrayList<Purchase>(purchaseList.purchases);
		purchaseMap = new StringMap<Purchase>(purchaseList.purchaseMap.size());
		purchaseMap.putAll(purchaseList.purchaseMap);
	}

	public static class Purchase {
		private long startTime;
		private long endTime;

		private String id;
		private boolean active;
		private long timestamp;

		/**
		 * Attribute times are multiplied by 1000 and rounded to match the millisecond clock used
		 * in parseXml, e.g. desde="12.5" gives startTime 12500. A missing hasta uses the given
		 * default, and active stays false until updateActive runs.
		 */
		private Purchase(AttributeReader attrReader) {
			startTime = Math.round(attrReader.getDouble("desde", 0.0) * 1000);
			endTime = Math.round(attrReader.getDouble("hasta", 253375970400.0) * 1000);
			id = attrReader.getString("id", "");
			active = false;
			timestamp = Math.round(attrReader.getDouble("timestamp", 0.0) * 1000);
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * An entry is expired only once timeStamp is past endTime; at timeStamp equal to endTime
		 * it still counts.
		 */
		public boolean isExpired(long timeStamp) {
			return endTime - timeStamp < 0;
		}

		/**
		 * Compares every field except id, which callers have already matched by map lookup.
		 */
		boolean matches(PurchaseList.Purchase entry) {
			return active == entry.active && startTime == entry.startTime && endTime == entry.endTime && timestamp == entry.timestamp;
		}

		public String getId() {
			return id;
		}

		/**
		 * Active means strictly inside the window: with startTime 1000 and endTime 5000, time 1000
		 * and time 5000 both give false and 3000 gives true. The result is stored, so isPurchased
		 * reads the value from the last call.
		 */
		public boolean updateActive(long time) {
			active = time - startTime > 0 && endTime - time > 0;
			return active;
		}
	}

	PurchaseList(String purchasesXml) {
		purchases = new ArrayList<PurchaseList.Purchase>();
		purchaseMap = new StringMap<PurchaseList.Purchase>();
		parseXml(purchasesXml);
	}

	/**
	 * Rebuilds purchases from the map, keeping only entries active at timeStamp, in map iteration
	 * order.
	 */
	private void addActive(long timeStamp) {
		purchases.clear();
		purchases.ensureCapacity(purchaseMap.size());
		for (Purchase entry : purchaseMap.values()) {
			if (entry.updateActive(timeStamp)) {
				purchases.add(entry);
			}
		}
	}

	/**
	 * True when both maps hold the same number of entries and each entry of map has an equal entry
	 * under its id here.
	 */
	private boolean matchesMap(StringMap<Purchase> map) {
		if (map == null || map.size() != purchaseMap.size()) return false;
		for (Purchase entry : map.values()) {
			if (!matchesEntry(entry)) return false;
		}
		return true;
	}

	private boolean matchesEntry(Purchase entry) {
		Purchase otherEntry = purchaseMap.get(entry.id);
		return otherEntry != null && otherEntry.matches(entry);
	}

	public ArrayList<Purchase> getPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	/**
	 * Unknown ids and entries that were not active at the last rebuild both give false.
	 */
	public boolean isPurchased(String idPurchase) {
		Purchase e = purchaseMap.get(idPurchase);
		return e != null && e.active;
	}

	/**
	 * The size is checked against the active list, while each entry is looked up in the full map.
	 */
	public boolean matchesList(ArrayList<Purchase> tempEntries) {
		if (tempEntries == null || tempEntries.size() != purchases.size()) return false;
		for (Purchase entry : tempEntries) {
			if (!matchesEntry(entry)) return false;
		}
		return true;
	}

	/* package */String getXml() {
		// Yields an empty string before any XML has been stored.
		return xml != null ? xml : "";
	}

	/* package */boolean parseXml(String xml) {
		// A null xml leaves the state untouched and returns false. An empty string skips parsing,
		// so the new map is empty and a non-empty stored map counts as a change. Each start tag
		// read under the root becomes one Purchase, and a parse error is only logged, keeping the
		// entries read before it. Returns true only when the stored map was replaced.
		boolean hasChanged = false;
		if (xml != null) {
			// One clock reading serves both the expiry filter and addActive, so every entry is
			// judged against the same instant.
			long timeStamp = new Date().getTime();
			StringMap<Purchase> tmpPurchaseMap = new StringMap<Purchase>();
			this.xml = xml;
			if (this.xml.length() > 0) {
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					AttributeReader attrReader = new AttributeReader(parser);
					parser.setInput(new StringReader(this.xml));
					if (parser.nextTag() == XmlPullParser.START_TAG) {
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							Purchase entry = new Purchase(attrReader);
							if (!entry.isExpired(timeStamp)) {
								tmpPurchaseMap.add(entry.id, entry);
							}
							attrReader.skipToEndTag();
						}
					}
				} catch (XmlPullParserException e) {
					Log.e(TAG, "error parsing document: " + e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, "error parsing document:" + e.getMessage());
				}
			}
			if (!matchesMap(tmpPurchaseMap)) {
				hasChanged = true;
				this.purchaseMap = tmpPurchaseMap;
				addActive(timeStamp);
			}
		}
		return hasChanged;
	}

	/**
	 * Counts only active entries, so a list whose entries are all not yet started returns true.
	 */
	public boolean isEmpty() {
		return purchases.size() == 0;
	}

}
