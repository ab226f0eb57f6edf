/*
 * Extension helpers that convert between dp, px and sp using the system display density, and load
 * image URLs into an ImageView with Glide. The two-argument loadUrl adds a cache signature built
 * from Utils.lastCacheTime and delegates to the options overload. Every overload skips loading
 * when context or url is null.
 */
package com.solvotia.player

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

fun Int.toDp() : Int =
        (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Truncates toward zero; for example, 150 at density 2.75 gives 412.
 */
fun Int.toPx() : Int =
    (this * Resources.getSystem().displayMetrics.density).toInt()

fun Float.toSp(): Float =
    this / Resources.getSystem().displayMetrics.density

fun ImageView.loadUrl(context : Context?, url: String?) {
    // Keying the signature on lastCacheTime means that changing that value makes Glide treat
    // earlier cached images as stale.
    var options = RequestOptions()
        .signature(ObjectKey(Utils.lastCacheTime))
    this.loadUrl(context, url, options)
}

fun ImageView.loadUrl(context : Context?, url: String?, options : RequestOptions) {
    if (context != null && url != null) {
        Glide.with(context)
            .load(url)
            .apply(options)
            .into(this)
    }
}

/**
 * Same as the options overload, but also reports load success or failure to the listener.
 */
fun ImageView.loadUrl(context : Context?, url: String?, options : RequestOptions, listener: RequestListener<Drawable>) {
    if (context != null && url != null) {
        Glide.with(context)
            .load(url)
            .apply(options)
            .listener(listener)
            .into(this)
    }
}
