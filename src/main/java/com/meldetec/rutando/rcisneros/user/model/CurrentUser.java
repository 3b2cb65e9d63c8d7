package com.meldetec.rutando.rcisneros.user.model;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

/**
 * Holds the currently loaded user.
 */
public class CurrentUser {

	/** The user. */
	private User user = null;

	public CurrentUser() {
	}

	/**
	 * Gets the user.
	 * 
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Load user.
	 * 
	 * @param db
	 *            the db
	 * @param tempIdUser
	 *            the temp id user
	 */
	public boolean loadUser(JGDatabase db, long tempIdUser) {
		boolean changed = false;
		// Reloads only when the id differs. The same id returns false without touching the
		// database.
		if (user == null || user.getIdUser() != tempIdUser) {
			if (db.open()) {
				CursorReader reader = db.query("SELECT *, (SELECT group_concat(id_guia, ';') FROM favorites WHERE id_user = users.idUser) AS favGuides FROM users WHERE idUser = " + tempIdUser);
				if (reader.moveToNext()) {
					// The old user's listener is cleared before it is replaced.
					if (user != null && user.getListener() != null) {
						user.setListener(null);
					}
					user = new User(reader);
					changed = true;
				}
				reader.close();
				db.close();
			}
			// If the row is missing or the database won't open, the previous user is kept.
		}
		return changed;
	}

	public boolean setUser(User newUser) {
		boolean changed = false;
		// A user with the same id is not replaced. The existing object stays and false is
		// returned.
		if (user == null || user.getIdUser() != newUser.getIdUser()) {
			changed = true;
			this.user = newUser;

		}
		return changed;
	}

}
