/*
 * Parses subscription XML into Subscription entries, each with a time window, priority, lock flag,
 * action and an optional SQL query. That query selects id_senda values from Area_Senda according
 * to the entry's programa, area and guia attributes. parseXml drops entries already expired, sorts
 * the rest by ascending priority with locked entries first inside equal priority, and replaces the
 * stored list only when matchesList finds it differs. The unfiltered flag passed to each
 * Subscription fixes its time window but the query is still built.
 */
package com.meldetec.rutando.rcisneros.user.model;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionList {

	private static final String TAG = "JGUserSubscription";

	public static class Subscription {

		private int priority;
		private long startTime;
		private long endTime;
		private String query;
		private boolean locked;
		private int action;

		/**
		 * With unfiltered set, desde and hasta are ignored and the window runs from 0 to the fixed
		 * end value. Otherwise attribute seconds become milliseconds, e.g. desde="2" gives 2000.
		 */
		private Subscription(AttributeReader attrReader, boolean unfiltered) {
			super();
			startTime = unfiltered ? 0 : Math.round(attrReader.getDouble("desde", 0.0) * 1000);
			endTime = unfiltered ? 253375970400000L : Math.round(attrReader.getDouble("hasta", 253375970400.0) * 1000);
			priority = attrReader.getInt("prioridad", 0);
			locked = attrReader.getBoolean("locked", false);
			action = attrReader.getInt("action", 0);
			String guide = buildFilter(attrReader.getString("programa", ""), "id_program");
			String area = buildFilter(attrReader.getString("area", ""), "id_area");
			String path = buildFilter(attrReader.getString("guia", ""), "id_senda");
			// A null query means no attribute restricted anything; otherwise the non-null filters
			// are joined with AND in the order guia, area, programa. For guia="3|7" with the
			// others empty, the query is SELECT DISTINCT id_senda FROM Area_Senda WHERE id_senda
			// IN (3,7).
			if (path == null && area == null && guide == null) {
				query = null; // It's fully unfiltered
			} else {
				StringBuilder buff = new StringBuilder();
				buff.append("SELECT DISTINCT id_senda FROM Area_Senda WHERE ");
				if (path != null) {
					buff.append(path);
					if (area != null || guide != null) {
						buff.append(" AND ");
					}
				}
				if (area != null) {
					buff.append(area);
					if (guide != null) {
						buff.append(" AND ");
					}
				}
				// The programa filter is on id_program, which this query does not select from
				// Area_Senda, so it is applied to the area ids that Program_Area lists for those
				// programs.
				if (guide != null) {
					buff.append("id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE ").append(guide).append(")");
				}
				query = buff.toString();
			}
		}

		/**
		 * An empty key or a lone "*" gives null, meaning no restriction. Without any "*", the
		 * "|"-separated ids become an IN list, e.g. "4|9" with dbkey id_area gives id_area IN
		 * (4,9), and empty pieces are skipped. A non-numeric piece makes Integer.parseInt throw
		 * NumberFormatException, which parseXml does not catch.
		 */
		private String buildFilter(String key, String dbkey) {
			String guide = null;
			if (key.length() > 0 && !key.equals("*")) {
				if (!key.contains("*")) {
					// Ids are parsed as numbers so that only numeric values reach the query
					StringBuilder ids = new StringBuilder();
					for (String tmpId : key.split("\\|")) {
						if (tmpId.length() == 0) {
							continue;
						}
						if (ids.length() > 0) {
							ids.append(",");
						}
						ids.append(Integer.parseInt(tmpId));
					}
					guide = String.format("%s IN (%s)", dbkey, ids);
				} else {
					StringBuilder buf = new StringBuilder();
					boolean first = true;
					for (String tmpAreaId : key.split("\\|")) {
						if (tmpAreaId.contains("*")) {
							continue;
						}
						int areaId = -Integer.parseInt(tmpAreaId);
						if (first) {
							first = false;
						} else {
							buf.append(" AND ");
						}
						buf.append(dbkey).append(" != ").append(String.valueOf(areaId));
					}
					guide = buf.toString();
				}
			}
			return guide;
		}

		/**
		 * A null query matches only another null query.
		 */
		private boolean matchesQuery(String tempQuery) {
			return query == null ? tempQuery == null : tempQuery != null && query.equals(tempQuery);
		}

		public String getQuery() {
			return query;
		}

		boolean isExpired(long timeStamp) {
			return endTime - timeStamp < 0;
		}

		/**
		 * Priority and lock state are left out here; matchesList handles them through the sort
		 * order.
		 */
		boolean matches(SubscriptionList.Subscription otherSubscription) {
			return matchesQuery(otherSubscription.query) && action == otherSubscription.action && startTime == otherSubscription.startTime && endTime == otherSubscription.endTime;
		}

		public boolean isUnfiltered() {
			return query == null;
		}

		/**
		 * Strict on both ends: with start 1000 and end 5000 the entry is active only for
		 * timestamps 1001 to 4999.
		 */
		public boolean isActiveAt(long timeStamp) {
			return timeStamp - startTime > 0 && endTime - timeStamp > 0;
		}

		public boolean isLocked() {
			return locked;
		}
	}

	private String xml;
	private ArrayList<Subscription> subscriptions;

	/**
	 * xml stays null until parseXml receives a non-null string, and getXml turns that null into an
	 * empty string.
	 */
	private SubscriptionList() {
		xml = null;
		subscriptions = new ArrayList<Subscription>();
	}

	public SubscriptionList(String parameter, boolean unfiltered) {
		this();
		parseXml(parameter, unfiltered);
	}

	// Both lists are sorted; entries sharing priority and lock state may match in any order within their group.
	private boolean matchesList(ArrayList<SubscriptionList.Subscription> newSubscriptions) {
		// Walks the stored list, where j holds the index at which the current priority-and-lock
		// group starts. Because both lists have equal size and the same sort order, the new list
		// is scanned from that same index while its entries stay in the group. For stored [A p1, B
		// p1, C p2] and new [B', A', C'], A skips B' and matches A', then C starts a group at
		// index 2 and matches C'. Two empty lists count as equal.
		boolean isEqual = true;
		if (newSubscriptions.size() == subscriptions.size()) {
			if (subscriptions.size() > 0) {
				Subscription lastSign = subscriptions.get(0);
				int i = 0;
				int j = 0;
				while (i < subscriptions.size()) {
					Subscription tempSign = subscriptions.get(i);
					if (tempSign.priority != lastSign.priority || tempSign.locked != lastSign.locked) {
						lastSign = subscriptions.get(i);
						j = i;
					}
					boolean matches = false;
					for (int k = j; k < newSubscriptions.size(); k++) {
						Subscription newSign = newSubscriptions.get(k);
						if (tempSign.matches(newSign)) {
							matches = true;
							break;
						} else if (tempSign.priority == newSign.priority && tempSign.locked == newSign.locked) {
							continue;
						} else {
							break;
						}
					}
					if (matches) {
						i++;
					} else {
						return false;
					}
				}
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller alter this
	 * object's state.
	 */
	public ArrayList<SubscriptionList.Subscription> getSubscriptions() {
		return subscriptions;
	}

	boolean parseXml(String xml, boolean unfiltered) {
		// A null xml changes nothing and returns false. An empty string yields an empty list,
		// which counts as a change only when the stored list was non-empty. Returns true only when
		// the stored list was replaced.
		boolean hasChanged = false;
		if (xml != null) {
			ArrayList<SubscriptionList.Subscription> tempSubscriptions = new ArrayList<SubscriptionList.Subscription>();
			this.xml = xml;
			Subscription subscription = null;
			if (this.xml.length() > 0) {
				XmlPullParser parser = Xml.newPullParser();
				// The clock is read once so every entry is judged against the same instant.
				long timeStamp = new Date().getTime();
				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					AttributeReader attrReader = new AttributeReader(parser);
					parser.setInput(new StringReader(this.xml));
					if (parser.nextTag() == XmlPullParser.START_TAG) {
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							subscription = new Subscription(attrReader, unfiltered);
							if (!subscription.isExpired(timeStamp)) {
								tempSubscriptions.add(subscription);
							}
							attrReader.skipToEndTag();
						}
					}
				} catch (XmlPullParserException e) {
					Log.e(TAG, "error parsing document: " + e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, "error parsing document:" + e.getMessage());
				}
				// The sort must come before matchesList, which relies on both lists grouping
				// entries by priority and lock state in the same order. Priorities 2 and 5 compare
				// as 2 - 5 = -3, so 2 comes first; at equal priority a locked entry sorts ahead.
				Collections.sort(tempSubscriptions, new Comparator<SubscriptionList.Subscription>() {

					@Override
					public int compare(Subscription o1, Subscription o2) {
						if (o1.priority != o2.priority) {
							return o1.priority - o2.priority;
						} else if (o1.locked != o2.locked) {
							return o1.locked ? -1 : 1;
						}
						return 0;
					}

				});
			}
			if (!matchesList(tempSubscriptions)) {
				hasChanged = true;
				this.subscriptions = tempSubscriptions;
			}
		}
		return hasChanged;
	}

	/* package */String getXml() {
		// Yields an empty string when no XML has been stored.
		return xml != null ? xml : "";
	}

}
