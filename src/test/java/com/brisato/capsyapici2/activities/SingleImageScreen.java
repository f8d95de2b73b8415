package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brisato.capsyapici2.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.brisato.capsyapici2.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

/** Drives the single-image screen as a user does: load a picture through its gallery request. */
final class SingleImageScreen {

    private SingleImageScreen() {}

    /** Opens the image section if closed, picks "gallery", answers the request with the picture and waits for the preview. */
    static void loadAsGalleryPick(SingleImageCapsActivity single, File picture) throws Exception {
        if (single.findViewById(R.id.btn_change_image) == null) {
            single.findViewById(R.id.frame_text).performClick();
        }
        single.findViewById(R.id.btn_change_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent gallery = shadowOf(single).getNextStartedActivityForResult().intent;
        shadowOf(single).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idleUntil(() -> single.getString(R.string.previewReloaded).equals(
                ((TextView) single.findViewById(R.id.text_preview_info)).getText().toString()));
    }
}
