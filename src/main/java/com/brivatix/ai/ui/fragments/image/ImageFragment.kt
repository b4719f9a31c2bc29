/*
 * Shows one media item in a single ImageView, choosing how to load it from the media type.
 * Stickers are read as SVG files from the local path that FileUtils resolves, then rotated and
 * animated. Shapes are drawn from SVG markup held in mediaUrl itself. Every other type is loaded
 * by Glide with a scale type picked from the ratio setting. Loading runs once, from onCreateView,
 * after imageView is bound.
 */
package com.brivatix.ai.ui.fragments.image

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.brivatix.ai.ui.fragments.BaseFragment
import com.bumptech.glide.Glide
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.data.AnimUtils
import com.brivatix.ai.utils.FileUtils
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class ImageFragment : Hilt_ImageFragment() {

    companion object {
        private const val TAG = "ImageFragment"
    }

    private lateinit var imageView: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(ResourceIds.layout.fragment_imageview, container, false)
        imageView = view.findViewById(ResourceIds.id.imageView)
        loadImage()
        return view
    }

    private fun loadImage() {
        // With no media the view stays empty and no transition runs.
        val media = media ?: return

        if (media.mediaType == "sticker") {
            Log.d(TAG, "sticker found ..... !!!")
            imageView.scaleType = ImageView.ScaleType.FIT_XY

            // Get the sticker URL (from settings.remoteSrc or media.mediaUrl)
            val stickerUrl = media.settings?.remoteSrc ?: media.mediaUrl

            // A blank URL stops before the rotation and transition are applied.
            if (stickerUrl.isNullOrBlank()) {
                Log.w(TAG, "Sticker URL is null or blank")
                return
            }

            val localPath = FileUtils.getFilePath(stickerUrl, requireActivity())
            val stickerFile = java.io.File(localPath)

            // If the file is missing, nothing is drawn, but rotation and transition below still
            // apply to the empty view.
            if (stickerFile.exists()) {
                val imageLoader = coil.Coil.imageLoader(imageView.context)
                val imageRequest = ImageRequest.Builder(imageView.context)
                    .data(stickerFile)
                    .target(imageView)
                    .decoderFactory(SvgDecoder.Factory())
                    .build()
                imageLoader.enqueue(imageRequest)
            }

            // The setting is in whole degrees; View.rotation takes a float.
            media.settings?.rotation?.let { rotationDegrees ->
                Log.d(TAG, "Applying sticker rotation: $rotationDegrees degrees")
                imageView.rotation = rotationDegrees.toFloat()
            }
            val transitionEffect = media.settings?.transition
            AnimUtils.applyTransition(imageView, transitionEffect)
            return
        }


        if (media.mediaType == "shape") {
            Log.d(TAG, "loading svgs ....")
            // The URL string's own bytes are handed to the SVG decoder, so mediaUrl must contain
            // SVG markup, not a location.
            val svgBytes = media.mediaUrl.toByteArray()
            val imageLoader = coil.Coil.imageLoader(imageView.context)
            val imageRequest = ImageRequest.Builder(imageView.context)
                .data(svgBytes)
                .target(imageView)
                .decoderFactory(SvgDecoder.Factory())
                .build()
            imageLoader.enqueue(imageRequest)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return
        }

        // A null or unknown ratio falls to FIT_XY, which stretches the image to the view's bounds;
        // the three fill ratios crop instead.
        val ratio = media.settings?.ratio

        // Set scale type based on ratio
        imageView.scaleType = when (ratio) {
            "zoom_to_fill", "crop_to_fill_region", "fill_region" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_XY
        }

        val localPath = FileUtils.getFilePath(media.mediaUrl, requireActivity())
        Glide.with(this)
            .load(localPath)
            .into(imageView)

        val transitionEffect = media.settings?.transition
        AnimUtils.applyTransition(imageView, transitionEffect)
    }
}
