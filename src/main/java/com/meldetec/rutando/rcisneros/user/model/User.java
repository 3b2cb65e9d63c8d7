/*
 * Holds one user's row data, favorite guide ids, and the purchase and subscription lists parsed
 * from the row's stored XML. updateFromServer refreshes fields from a server response and reparses
 * both lists, setting each validity flag to whether that list changed, while invalidate clears
 * both flags. save writes login, password, the raw list XML and the last login back to the users
 * table, inserting or updating by idUser.
 */
package com.meldetec.rutando.rcisneros.user.model;

import android.content.ContentValues;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.guidemap.download.ServerResponse;

import java.util.ArrayList;
import java.util.Date;

public class User {

	private String login = "";
	private String pass = "";
	
	private long idUser = 0;
	private boolean loaded = false;
	private String installCode = null;
	private Date lastLogin;
	
	private UserListener listener;
	private String guestPass;
	private ArrayList<Integer> favGuideIds;

	private PurchaseList purchases;
	private SubscriptionList subscriptions;

	private boolean subscriptionValid;

	private boolean purchasesValid;

	/**
	 * Reads columns by name from the cursor's current row; favGuides is read as semicolon-joined
	 * ids, and a null value would fail in parseFavGuides at temp.length(). Both lists start marked
	 * valid. A login equal to the configured guest login gets the configured guest password, and
	 * any other login gets an empty one.
	 */
	User(CursorReader cursor) {
		login = cursor.getStringByName("login");
		lastLogin = cursor.getDateByName("lastLogin");
		pass = cursor.getStringByName("pass");
		idUser = cursor.getLongByName("idUser");
		purchases = new PurchaseList(cursor.getString("purchases", ""));
		subscriptions = new SubscriptionList(cursor.getString("suscription", ""), false);
		subscriptionValid = true;
		purchasesValid = true;
		
		if (login.equals(PlistLoader.getInstance().getString("invitadoLogin", "invitado"))) {
			guestPass = PlistLoader.getInstance().getString("invitadoPass", "anonimo");
		} else {
			guestPass = "";
		}
		
		parseFavGuides(cursor.getStringByName("favGuides"));
	}

	/**
	 * "12;40" becomes [12, 40], and an empty string gives an empty list. A non-numeric id throws
	 * NumberFormatException.
	 */
	private void parseFavGuides(String temp) {
		if (temp.length() > 0) {
			String[] temps = temp.split(";");
			favGuideIds = new ArrayList<Integer>(temps.length);
			for (String string : temps) {
				favGuideIds.add(Integer.parseInt(string));
			}			
		} else {
			favGuideIds = new ArrayList<Integer>();
		}
	}

	private void loadLists(String xmlPurchases, String xmlSub) {
		// Both lists are parsed, purchases first. A null XML leaves that list as it was, so its
		// flag is set to false.
		setValidity(purchases.parseXml(xmlPurchases), subscriptions.parseXml(xmlSub, false));
	}

	private void setValidity(boolean pur, boolean sub) {
		subscriptionValid = sub;
		purchasesValid = pur;
	}

	public long getIdUser() {
		return idUser;
	}

	public void save(JGDatabase db) {
		// Returns without writing when db is null or fails to open.
		if (db == null || !db.open()) return;
		
		String user = String.valueOf(idUser);
		
		// Checks for an existing row to choose between insert and update.
		CursorReader reader = db.query("SELECT * FROM users WHERE idUser = " + user);
		boolean isNew = !reader.hasRows();
		reader.close();
		
		ContentValues values = new ContentValues();
		values.put("login", login);
		values.put("pass", pass);
		values.put("suscription", subscriptions.getXml());
		values.put("purchases", purchases.getXml());
		// Stored in seconds: a lastLogin of 1500 ms is written as 1.5.
		values.put("lastLogin", lastLogin.getTime() * 0.001);
		
		if (isNew) {
			values.put("idUser", idUser);
			db.insert("users", values);
		} else {
			db.update("users", values, "idUser = " + user);
		}
		db.close();
	}

	public void updateFromServer(ServerResponse params) {
		// Each field keeps its current value when the response lacks its key. lastLogin is set to
		// now and loaded becomes true.
		idUser = params.getLong("idUser", idUser);
		loaded = true;
		pass = params.getString("cod", pass);
		installCode = params.getString("install_code", installCode);
		lastLogin = new Date();
		String purchaseXml = params.getString("purchases", null);
		String subscriptionXml = params.getString("suscripciones", null);

		loadLists(purchaseXml,subscriptionXml);
	}

	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	public boolean addFavGuide(int guideId) {
		boolean success = false;
		// An id already present is ignored and gives false; otherwise the id is appended.
		if (favGuideIds.indexOf(guideId) == -1){
			favGuideIds.add(guideId);
			success = true;
		}
		return success;
	}

	public UserListener getListener() {
		return listener;
	}

	public String getLogin() {
		return login;
	}

	public boolean removeFavGuide(int guideId) {
		boolean success = false;
		// Removes by position, so only the first occurrence is removed; the result tells whether
		// the id was found.
		int index = favGuideIds.indexOf(guideId);
		if ( index != -1) {
			favGuideIds.remove(index);
		}
		success = index != -1;
	return success;
	}

	public String getGuestPass() {
		return guestPass;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getInstallCode() {
		return installCode;
	}

	public String getPass() {
		return pass;
	}

	public int[] getFavGuideIds() {
		// Copies the ids into a new array in insertion order, so callers cannot alter the stored
		// list.
		int[] ids = new int[favGuideIds.size()];
			if (ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					ids[i] = favGuideIds.get(i);
				}
			}
		return ids;
	}

	public PurchaseList getPurchases() {
		return purchases;
	}

	public boolean isPurchasesValid() {
		return purchasesValid;
	}

	public boolean isSubscriptionValid() {
		return subscriptionValid;
	}

	public void invalidate() {
		// Both flags stay false until loadLists sets them again.
		purchasesValid = subscriptionValid = false;		
	}

	public SubscriptionList getSubscriptions() {
		return subscriptions;
	}

}
