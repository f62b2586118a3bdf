/*
 * Fixed File locations under the external storage root, computed once when the class is first
 * loaded and never recomputed. Each category has a visible folder under the app's top-level
 * directory and a dot-prefixed twin for hidden copies of the same category. Nothing here creates a
 * directory, so callers must run mkdirs or a directory-creation step before writing into one. The
 * cache directory holds contact icons stored as PNG files named after the trimmed contact title.
 * The last entry points at the WhatsApp statuses folder.
 */
package com.ralleto.LClasses;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    /**
     * The path is read once at class load, so every path here reflects the storage root as it was
     * at that moment.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final File whatsChatRecoverDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover");
    /**
     * Each visible folder sits directly under whatsChatRecoverDir, so that parent must exist
     * before mkdir on a single child can succeed.
     */
    public static final File imagesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Images");
    public static final File videosDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Videos");
    public static final File documentsDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Documents");
    public static final File audioDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Audio");
    public static final File voiceNotesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Voice Notes");
    public static final File statusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/WhatsChat Recover Status");
    /**
     * The deleted-message notification builds this same path from a string literal, so the two
     * must change together.
     */
    public static final File cacheDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.ralleto.recover.message.deleted/.cache");

    /**
     * The leading dot on each hidden folder name is the only difference from its visible twin.
     */
    public static final File hiddenImagesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Images");
    public static final File hiddenVideosDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Videos");
    public static final File hiddenDocumentsDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Documents");
    public static final File hiddenAudioDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Audio");
    public static final File hiddenVoiceNotesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Voice Notes");
    public static final File hiddenStatusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsChat Recover/.WhatsChat Recover Status");
    public static final File whatsAppStatusesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
}
