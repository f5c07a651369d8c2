// Stands in for the part of Android's ContentResolver that sends a plain query to a provider in its
// current (CancellationSignal) form; Robolectric's resolver uses the old five-argument form, which a
// DocumentsProvider refuses. Registered for every run through robolectric.properties (shadows=).
package com.nornenix.player.stubs

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class DocumentsQueryShadow : ShadowContentResolver() {
    @Implementation
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = query(uri, projection, selection, selectionArgs, sortOrder, null)
}
