/*
 * Handles each intent on the IntentService worker thread, one at a time. Every extra key and
 * broadcast action is PREFIX plus a suffix, so senders and receivers must use the same full names.
 * result starts as the error action and changes only after the media store insert returns a URI
 * and the default has been set. Any exception, or a null insert, therefore leaves ERROR.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (RingtoneManager.TYPE_RINGTONE), notification sound
 * (TYPE_NOTIFICATION) or alarm sound (TYPE_ALARM): copies the asset from the playlist's folder, or
 * the remote file, to the public folder for that type, adds the copy to the media store and sets
 * it as the default. Sends RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * For example, the item extra is PREFIX + "AUDIO_ITEM" and the success broadcast is PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.SolsaLix.goodapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent; any type other than notification or
        // alarm also falls to the ringtones folder below.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            final File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : Environment.DIRECTORY_RINGTONES);
            // The copy is named after the last path segment of the item's uri, so a uri ending in
            // episode1.mp3 becomes episode1.mp3 in that folder, and an existing file of that name
            // is overwritten. A missing AUDIO_ITEM extra fails here with a RuntimeException and
            // ends in ERROR.
            final File file = new File(dir, new File(item.uri).getName());
            // The result of mkdirs is not checked: if the folder cannot be made, opening the
            // output in copy throws an IOException and the job reports ERROR.
            dir.mkdirs();
            // Assets are opened by relative path, under folder when one is given: folder
            // Audio307994 and uri tone_a.mp3 open Audio307994/tone_a.mp3. Any other item is read
            // from its URL.
            copy(item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream(), file);

            final ContentValues values = new ContentValues();
            // DATA ties the new media row to the copied file's absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for a ringtone, notification or alarm; any
            // other type sets none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A null URI means the provider added no row; result then stays ERROR and the default
            // is left as it was.
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Only reached with a real row, so the default never points at an entry that was
                // not inserted.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable track, no storage, or no grant to write the settings: ERROR below.
            e.printStackTrace();
        }
        // Sent after the try on every path, so each intent produces exactly one of the two actions
        // for local receivers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Streams in into file, closing out in the inner finally and in in the outer one, so the input
     * is closed even when the output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream and may fill less than the buffer, hence
                // write(buffer, 0, n).
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
