/*
 * Resolves an icon reference to a bitmap and wraps it in a BitmapDrawable, scaled and tinted.
 * loadIcon first swaps the reference for its configured value. It then tries the path joined to
 * the storage path, the path as given, and finally a lookup by file name. byName tries the storage
 * "assets" folder, the bundled assets and then a drawable resource, and stops at the first bitmap
 * found. Every public method ends in drawable(), which turns a missing bitmap into null.
 */
package com.ralsavia.reader.util.ui;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads icons: an image file under the storage path's "assets" folder first, else an asset or a
 * drawable resource of that name. Icons are scaled to the given size in dp (0 or less keeps the
 * natural size) and tinted with the given colour unless its alpha is 0. Every method answers null
 * when the icon cannot be loaded.
 */
public class BrowserIconLoader {

    /**
     * Supplies display density, drawable lookup and BitmapDrawable creation. assets may be null,
     * which only skips the bundled-asset step.
     */
    private final Resources resources;
    private final AssetManager assets;

    public BrowserIconLoader(Resources resources, AssetManager assets) {
        this.resources = resources;
        this.assets = assets;
    }

    /**
     * ref is a configuration key whose value names the icon, a path relative to the storage path
     * ("/assets/x.png"), or an icon name.
     */
    public BitmapDrawable loadIcon(String ref, int size, int tintColor) {
        if (TextUtils.isEmpty(ref)) {
            return null;
        }
        String icon = ref;
        AppConfig config = AppConfig.getInstance();
        // With no AppConfig instance, or no non-empty value for ref, ref itself names the icon.
        String configured = config != null ? config.getValue(ref) : null;
        if (!TextUtils.isEmpty(configured)) {
            icon = configured;
        }
        Bitmap bitmap = null;
        // A slash marks a path. For example, "/assets/x.png" is tried joined to the storage path,
        // then as given, then as "x.png" through byName.
        if (icon.contains("/")) {
            bitmap = decodeFile(new File(StringUtils.getStoragePath(), icon));
            if (bitmap == null) {
                bitmap = decodeFile(new File(icon));
            }
            if (bitmap == null) {
                bitmap = byName(new File(icon).getName());
            }
        } else {
            bitmap = byName(icon);
        }
        return drawable(bitmap, size, tintColor);
    }

    public BitmapDrawable loadFromFile(String path, int size, int tintColor) {
        return TextUtils.isEmpty(path) ? null : drawable(decodeFile(new File(path)), size, tintColor);
    }

    public BitmapDrawable loadByName(String name, int size, int tintColor) {
        return TextUtils.isEmpty(name) ? null : drawable(byName(name), size, tintColor);
    }

    /**
     * Both pass tint 0, whose alpha byte is 0, so these icons are never tinted.
     */
    public BitmapDrawable getIcon(String name, int size) {
        return loadByName(name, size, 0);
    }

    public BitmapDrawable loadDrawable(String name, int size) {
        return loadByName(name, size, 0);
    }

    private Bitmap byName(String name) {
        // Names without a short extension get ".png". "close" becomes "close.png", while
        // "close.webp" is kept.
        String fileName = hasExtension(name) ? name : name + ".png";
        Bitmap bitmap = decodeFile(new File(new File(StringUtils.getStoragePath(), "assets"), fileName));
        if (bitmap == null) {
            bitmap = decodeAsset(fileName);
        }
        if (bitmap == null) {
            bitmap = decodeResource(name);
        }
        return bitmap;
    }

    private static boolean hasExtension(String name) {
        int dot = name.lastIndexOf('.');
        // The extension must follow a dot that is not the first character, and at most 5
        // characters from the dot on. "icon.png" gives 8 - 4 = 4 (true). "v1.2_icon" gives 9 - 2 =
        // 7 (false), so it gets ".png".
        return dot > 0 && name.length() - dot <= 5;
    }

    private static Bitmap decodeFile(File file) {
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private Bitmap decodeAsset(String fileName) {
        if (assets == null) {
            return null;
        }
        try {
            // A missing asset throws IOException, which is answered with null. The finally block
            // closes the stream even when decoding throws.
            InputStream in = assets.open(fileName);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decodeResource(String name) {
        // Drawable resource names allow only lowercase letters, digits and underscores, so
        // "Ic-Back.png" is looked up as "ic_back".
        String resourceName = (hasExtension(name) ? name.substring(0, name.lastIndexOf('.')) : name)
                .replace('-', '_').toLowerCase();
        int id = resources.getIdentifier(resourceName, "drawable", ReaderApp.getInstance().getPackageName());
        // getIdentifier answers 0 when no drawable has that name.
        if (id == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        if (bitmap != null) {
            return bitmap;
        }
        // not a bitmap file (e.g. a vector or shape drawable): draw it
        Drawable drawable;
        try {
            drawable = resources.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        // Bitmap.createBitmap rejects sizes of 0, so a drawable without an intrinsic size, such as
        // a plain colour, is drawn at 1 pixel.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private BitmapDrawable drawable(Bitmap bitmap, int size, int tintColor) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = bitmap;
        if (size > 0) {
            // Only the height follows size, and the width keeps the aspect ratio. At 24 dp and
            // density 2, a 100x50 bitmap becomes 96x48 pixels. Math.max keeps both sides at 1 or
            // more.
            int height = Math.round(size * resources.getDisplayMetrics().density);
            int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
            scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, height), true);
        }
        BitmapDrawable drawable = new BitmapDrawable(resources, scaled);
        // tintColor >>> 24 is the alpha byte. SRC_IN keeps the icon's own alpha as its shape and
        // fills it with the tint colour.
        if ((tintColor >>> 24) != 0) {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }
}
