/*
 * Loads a cover image from a URL as a bitmap with Glide when run, using the application context
 * reached through the cover loader's player callback, and hands the result to that loader's
 * songCoverTarget.
 */
package com.av.android.radionator;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class CoverImageLoader implements Runnable {
    public final String imageUrl;
    public final MusicService.PlayerCallback.CoverLoader coverLoader;

    public CoverImageLoader(final MusicService.PlayerCallback.CoverLoader coverLoader, final String imageUrl) {
        this.coverLoader = coverLoader;
        this.imageUrl = imageUrl;
    }

    @Override
    public void run() {
        RequestBuilder<Bitmap> request = Glide.with(coverLoader.getPlayerCallback().getService().getApplicationContext()).asBitmap();
        request.load(imageUrl);
        // Gives up after 2000 ms, scales and center-crops to 512 by 512, and shows the no_cover_3
        // drawable when loading fails.
        request.timeout(2000).override(512, 512).centerCrop()
                .error(R.drawable.no_cover_3).into(coverLoader.songCoverTarget);
    }
}
