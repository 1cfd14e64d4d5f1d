package com.syravia.stubs;

// Stand-in for the phone's photo gallery: the MediaStore images provider (authority "media",
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI), answering image queries and opening picked
// images from the image files in one folder; each subfolder is a bucket (album).

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

    private static final String[] ALL_COLUMNS = {
            "_id", "_data", "_display_name", "title", "bucket_id", "bucket_display_name", "width", "height",
            "date_added", "date_modified", "datetaken", "mime_type", "_size", "orientation"
    };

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
        String[] columns = projection == null || projection.length == 0 ? ALL_COLUMNS : projection;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        long onlyId = itemId(uri);
        for (File file : images()) {
            Map<String, Object> row = describe(file);
            if ((onlyId < 0 || ((Long) row.get("_id")) == onlyId) && matches(row, selection, selectionArgs)) {
                rows.add(row);
            }
        }
        sort(rows, sortOrder);
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        long id = itemId(uri);
        if (id < 0) {
            return "vnd.android.cursor.dir/image";
        }
        File file = fileOf(id);
        return file == null ? null : mimeOf(file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(itemId(uri));
        if (file == null) {
            throw new FileNotFoundException("没有这张照片：" + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("图库只读，不能添加照片：" + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        long onlyId = itemId(uri);
        for (File file : images()) {
            Map<String, Object> row = describe(file);
            if ((onlyId < 0 || ((Long) row.get("_id")) == onlyId) && matches(row, selection, selectionArgs)
                    && file.delete()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("图库只读，不能修改照片：" + uri);
    }

    // ---------------------------------------------------------------- files

    private static synchronized List<File> images() {
        List<File> list = new ArrayList<File>();
        if (folder != null) {
            collect(folder, list);
        }
        Collections.sort(list);
        for (File f : list) {
            idOf(f);
        }
        return list;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (mimeOf(f) != null) {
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

    private static synchronized File fileOf(long id) {
        images();
        for (Map.Entry<String, Long> e : IDS.entrySet()) {
            if (e.getValue() == id) {
                File f = new File(e.getKey());
                return f.exists() ? f : null;
            }
        }
        return null;
    }

    private static long itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "media".equals(segments.get(2))) {
            try {
                return Long.parseLong(segments.get(3));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private static String mimeOf(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".webp")) {
            return "image/webp";
        } else if (n.endsWith(".bmp")) {
            return "image/bmp";
        }
        return null;
    }

    private static Map<String, Object> describe(File f) {
        Map<String, Object> row = new HashMap<String, Object>();
        File dir = f.getParentFile();
        int[] size = sizeOf(f);
        long modified = f.lastModified();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        row.put("_id", idOf(f));
        row.put("_data", f.getAbsolutePath());
        row.put("_display_name", name);
        row.put("title", dot > 0 ? name.substring(0, dot) : name);
        row.put("bucket_id", (long) dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", dir.getName());
        row.put("width", (long) size[0]);
        row.put("height", (long) size[1]);
        row.put("date_added", modified / 1000);
        row.put("date_modified", modified / 1000);
        row.put("datetaken", modified);
        row.put("mime_type", mimeOf(f));
        row.put("_size", f.length());
        row.put("orientation", 0L);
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

    // ---------------------------------------------------------------- selection and order

    /**
     * A selection of simple terms "column op ?" or "column op value" (op: = != <> > >= < <=) joined
     * by AND / OR (OR binds loosest); parentheses are ignored and terms it cannot read hold.
     */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        String s = selection.replace("(", " ").replace(")", " ");
        int[] argIndex = {0};
        boolean any = false;
        for (String disjunct : s.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String term : disjunct.split("(?i)\\s+and\\s+")) {
                all &= term(row, term.trim(), args, argIndex);
            }
            any |= all;
        }
        return any;
    }

    private static boolean term(Map<String, Object> row, String term, String[] args, int[] argIndex) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\w+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+)").matcher(term);
        if (!m.matches()) {
            return true;
        }
        String raw = m.group(3).trim();
        String value;
        if ("?".equals(raw)) {
            value = args != null && argIndex[0] < args.length ? args[argIndex[0]] : null;
            argIndex[0]++;
        } else {
            value = raw.replaceAll("^'(.*)'$", "$1");
        }
        Object actual = row.get(m.group(1));
        if (actual == null || value == null) {
            return true;
        }
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(actual.toString()), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            cmp = actual.toString().compareTo(value);
        }
        switch (m.group(2)) {
            case "=": return cmp == 0;
            case "!=":
            case "<>": return cmp != 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "<": return cmp < 0;
            default: return cmp <= 0;
        }
    }

    /** Sorts by "col [ASC|DESC], col2 ...", any column of the row, asked for or not. */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        String order = sortOrder.split("(?i)\\s+limit\\s+")[0];
        final List<String> keys = new ArrayList<String>();
        final List<Boolean> desc = new ArrayList<Boolean>();
        for (String part : order.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (Arrays.asList(ALL_COLUMNS).contains(words[0])) {
                keys.add(words[0]);
                desc.add(words.length > 1 && "desc".equalsIgnoreCase(words[1]));
            }
        }
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (int k = 0; k < keys.size(); k++) {
                    int c = compareValues(a.get(keys.get(k)), b.get(keys.get(k)));
                    if (c != 0) {
                        return desc.get(k) ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
