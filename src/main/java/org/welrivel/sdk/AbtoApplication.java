/*
 * Creates the phone object and a database content provider when the application starts, hands both
 * out through getters, and destroys the phone again on terminate.
 */
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.os.RemoteException;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application implements AbtoApplicationInterface {

    public static final String BUILD = "20180515";

    private AbtoPhone abtoPhone;
    private ContentProvider dbProvider;

    @Override
    public AbtoPhone getAbtoPhone() {
        return abtoPhone;
    }

    @Override
    public ContentProvider getContentProvider() {
        return dbProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        abtoPhone = AbtoPhone.init(this);
        dbProvider = new DBProvider(this);
        // The provider is created with new, so the system does not call its onCreate and it is
        // called here before any use.
        dbProvider.onCreate();
    }

    @Override
    public void onTerminate() {
        try {
            // A RemoteException is only printed, so super.onTerminate still runs.
            abtoPhone.destroy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }
}
