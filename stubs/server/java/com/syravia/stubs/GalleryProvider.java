package com.syravia.stubs;

// Stand-in for the phone's photo gallery: the MediaStore images provider (authority "media",
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI), answering the app's image query (newest first)
// from the image files in one folder; each subfolder is a bucket (album).

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class GalleryProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final Uri IMAGES_URI = Uri.parse("content://media/external/images/media");

    private static File folder;
    private static final Map<String, Long> IDS = new HashMap<String, Long>();
    private static long nextId = 1;
    private static long lastWritten;

    /** Installs the gallery under Robolectric, showing the images under the folder. Call it in each test. */
    public static synchronized void register(File imageFolder) {
        folder = imageFolder;
        folder.mkdirs();
        IDS.clear();
        nextId = 1;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = GalleryProvider.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(GalleryProvider.class).create(info);
    }

    /**
     * Writes a photo of the given size and colour (0xRRGGBB) as folder/bucket/name; ".png" names
     * give a PNG, any other a JPEG. Each file written is dated after the one before, so
     * "date_modified DESC" lists the newest first.
     */
    public static synchronized File writeImage(File imageFolder, String bucket, String name, int width, int height,
                                               int rgb) throws IOException {
        File dir = bucket == null || bucket.isEmpty() ? imageFolder : new File(imageFolder, bucket);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb).darker());
        g.fillRect(0, 0, width / 3, height / 3);
        g.dispose();
        String format = name.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
        if (!ImageIO.write(img, format, file)) {
            throw new IOException("no image writer for " + format);
        }
        long now = Math.max(System.currentTimeMillis(), lastWritten + 1000);
        file.setLastModified(now);
        lastWritten = now;
        return file;
    }

    /** The content Uri of an image file under the registered folder, as a gallery pick hands back. */
    public static synchronized Uri uriOf(File file) {
        return ContentUris.withAppendedId(IMAGES_URI, idOf(file));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<File>();
        collect(folder, files);
        // The app's one query asks for "date_modified DESC": newest first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        MatrixCursor cursor = new MatrixCursor(projection, files.size());
        for (File file : files) {
            Map<String, Object> row = describe(file);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // ---------------------------------------------------------------- files

    private static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                out.add(f);
            }
        }
    }

    private static synchronized long idOf(File file) {
        String key = file.getAbsolutePath();
        Long id = IDS.get(key);
        if (id == null) {
            id = nextId++;
            IDS.put(key, id);
        }
        return id;
    }

    /** The columns the app's query asks for. */
    private static Map<String, Object> describe(File f) {
        Map<String, Object> row = new HashMap<String, Object>();
        File dir = f.getParentFile();
        int[] size = sizeOf(f);
        row.put("_id", idOf(f));
        row.put("_data", f.getAbsolutePath());
        row.put("bucket_id", (long) dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", dir.getName());
        row.put("width", (long) size[0]);
        row.put("height", (long) size[1]);
        return row;
    }

    /** Width and height from the image header, 0 x 0 when no reader knows the format. */
    private static int[] sizeOf(File f) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(f);
            if (in == null) {
                return new int[]{0, 0};
            }
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(in);
                        return new int[]{reader.getWidth(0), reader.getHeight(0)};
                    } finally {
                        reader.dispose();
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // unreadable: no size
        }
        return new int[]{0, 0};
    }
}
