/*
 * One process-wide holder created eagerly when the class loads; getInstance always returns that
 * same object. The user stays null until setUser is first called.
 */
package hds.aplications.com.mycasarenta.common;

import hds.aplications.com.mycasarenta.models.User;

/**
 * Holds the logged-in user for the whole app.
 */
public class SAppData {
    private static final SAppData ourInstance = new SAppData();

    private User user;

    public static SAppData getInstance() {
        return ourInstance;
    }

    private SAppData() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
