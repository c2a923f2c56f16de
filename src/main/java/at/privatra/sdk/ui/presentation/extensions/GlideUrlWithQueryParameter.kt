package at.privatra.sdk.ui.presentation.extensions

import com.bumptech.glide.load.model.GlideUrl

/**
 * An image URL whose query (e.g. a signature that changes) is sent but not part of Glide's cache
 * key, so the same image is cached once; null (Glide shows no image) without a URL.
 */
@Suppress("FunctionName")
internal fun GlideUrlWithQueryParameter(baseUrl: String, query: String): GlideUrl? =
    if (baseUrl.isEmpty()) null
    else object : GlideUrl(if (query.isEmpty()) baseUrl else "$baseUrl?$query") {
        override fun getCacheKey(): String = baseUrl
    }
