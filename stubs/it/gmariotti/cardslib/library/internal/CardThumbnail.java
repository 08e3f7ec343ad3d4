/*
 * Stand-in for the card library (cardslib), which no registry here serves: a card's image, from
 * a drawable resource or a custom source whose bitmap is cached by tag.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import it.gmariotti.cardslib.library.utils.CacheUtil;

public class CardThumbnail {

    public interface CustomSource {
        String getTag();

        Bitmap getBitmap();
    }

    protected Context mContext;
    private int mDrawableResource;
    private CustomSource mCustomSource;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public void setDrawableResource(int resId) {
        mDrawableResource = resId;
    }

    public void setCustomSource(CustomSource source) {
        mCustomSource = source;
    }

    /** Shows the image in the given view. */
    public void showIn(ImageView view) {
        if (mCustomSource != null) {
            String tag = mCustomSource.getTag();
            Bitmap bitmap = tag != null ? CacheUtil.getMemoryCache().get(tag) : null;
            if (bitmap == null) {
                // The custom bitmap is fetched right here on the calling thread; the library loads
                // thumbnails in a background task instead.
                bitmap = mCustomSource.getBitmap();
                if (bitmap != null && tag != null)
                    CacheUtil.getMemoryCache().put(tag, bitmap);
            }
            view.setImageBitmap(bitmap);
        } else if (mDrawableResource != 0) {
            view.setImageResource(mDrawableResource);
        }
    }
}
