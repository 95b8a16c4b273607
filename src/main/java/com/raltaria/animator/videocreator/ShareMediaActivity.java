/*
 * Opens from createIntent, whose extras onCreate reads back to fill the title and cover and to set
 * up the share button. A click then builds an ACTION_SEND intent for the media and offers it
 * through a chooser. A file URI is first turned into a shareable one by ShareFileHelper, and a
 * null result ends in a toast instead of a share.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.files.ShareFileHelper;

import java.io.File;

/**
 * Shows a media item's name and cover with a button that shares it with another app. A file URI
 * goes out as a content URI of the app's FileProvider.
 */
public class ShareMediaActivity extends Activity {

    /** NEW_TASK lets the intent be started from a context that is not an activity. */
    public static Intent createIntent(Context context, String mediaName, Uri mediaUri, String mediaMime, Uri coverUri) {
        Intent intent = new Intent(context, ShareMediaActivity.class);
        intent.putExtra("media_name", mediaName);
        intent.putExtra("media_uri", mediaUri);
        intent.putExtra("media_mime", mediaMime);
        intent.putExtra("media_cover_uri", coverUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_media);
        final Intent intent = getIntent();
        // Final so the click lambda can keep it; the same URI stands in as the cover when no cover
        // URI was given.
        final Uri mediaUri = intent.getParcelableExtra("media_uri");
        Uri coverUri = intent.getParcelableExtra("media_cover_uri");
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("media_name"));
        ((ImageView) findViewById(R.id.cover)).setImageURI(coverUri != null ? coverUri : mediaUri);
        findViewById(R.id.share).setOnClickListener(v -> share(mediaUri, intent.getStringExtra("media_mime")));
    }

    private void share(Uri mediaUri, String mediaMime) {
        // Only the "file" scheme is converted; content and other URIs are shared as given.
        Uri uri = "file".equals(mediaUri.getScheme())
                ? ShareFileHelper.getUriForFile(this, new File(mediaUri.getPath())) : mediaUri;
        if (uri == null) {
            Toast.makeText(this, R.string.toast_error_share_file, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mediaMime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the URI in EXTRA_STREAM without holding its own permission
        // for it.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share_media_title)));
    }
}
