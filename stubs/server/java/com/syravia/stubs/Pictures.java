package com.syravia.stubs;

// Part of the stand-in for the print site's server (see StandInServer): draws the seeded photos,
// the captcha images and packs the update download.

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pictures {

    private static final Map<String, byte[]> CACHE = new HashMap<String, byte[]>();

    private Pictures() {
    }

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** A PNG of the given size: the colour with a lighter diagonal band, so photos differ visibly. */
    static synchronized byte[] photo(int width, int height, Color color) {
        String key = width + "x" + height + "#" + Integer.toHexString(color.getRGB());
        byte[] cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.setStroke(new BasicStroke(Math.max(4, Math.min(width, height) / 8f)));
        g.drawLine(0, height, width, 0);
        g.dispose();
        byte[] png = encode(img, "png");
        CACHE.put(key, png);
        return png;
    }

    /** "#rrggbb" to a colour; anything else gives grey. */
    static Color color(String hex) {
        try {
            return new Color(Integer.parseInt(hex.replace("#", ""), 16));
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }

    /** A colour of its own for the n-th generated photo. */
    static Color colorFor(int n) {
        return Color.getHSBColor((n * 0.137f) % 1f, 0.55f, 0.8f);
    }

    /** The captcha picture: the characters of the text on a noisy background. */
    static byte[] captcha(String text) {
        Random random = new Random(text.hashCode());
        int width = 30 * text.length() + 20;
        int height = 44;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(236, 240, 245));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(160) + 60, random.nextInt(160) + 60, random.nextInt(160) + 60));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), random.nextInt(120)));
            g.drawString(String.valueOf(text.charAt(i)), 12 + i * 30, 32 + random.nextInt(6) - 3);
        }
        g.dispose();
        return encode(img, "png");
    }

    /**
     * The update download: 256 KiB of zeros, so the download's progress (counted in KiB) moves. It
     * is no APK; what the package manager reads from it is for tests to set.
     */
    static byte[] updatePackage() {
        return new byte[256 * 1024];
    }

    /** A content type from the first bytes of a stored file. */
    static String sniff(byte[] data, String fallback) {
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        if (data.length > 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
            return "application/vnd.android.package-archive";
        }
        return fallback == null || fallback.isEmpty() ? "application/octet-stream" : fallback;
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
