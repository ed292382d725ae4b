/*
 * Contract for an application object that exposes the shared phone and content provider.
 */
package org.welrivel.sdk;

import android.content.ContentProvider;

public interface AbtoApplicationInterface {

    AbtoPhone getAbtoPhone();

    ContentProvider getContentProvider();
}
