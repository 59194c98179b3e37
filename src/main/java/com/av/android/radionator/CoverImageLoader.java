package com.av.android.radionator;

import com.bumptech.glide.g_2;

/**
 * Loads imageUrl with the outer service's application context and delivers the result to the
 * CoverLoader's coverTarget.
 */
public class CoverImageLoader implements Runnable {
    public final String imageUrl;
    public final MusicService.PlayerCallback.CoverLoader service;

    public CoverImageLoader(final MusicService.PlayerCallback.CoverLoader service, final String imageUrl) {
        this.service = service;
        this.imageUrl = imageUrl;
    }

    @Override
    public void run() {
        g_2 request = com.bumptech.glide.b_2.d(service.outer.outer.getApplicationContext()).l();
        request.y(imageUrl);
        request.o(2000).i(512, 512).b()
                .f(R.drawable.no_cover_3).v(service.coverTarget);
    }
}
