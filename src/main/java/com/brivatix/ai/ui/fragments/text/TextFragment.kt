/*
 * Shows a text media item in one TextView styled from the item's Settings. onCreateView inflates
 * the layout, keeps the TextView and calls loadText at once, so the text is set before the view is
 * returned. loadText gets the media item and stops when it or its settings are missing. Otherwise
 * applyTextStyles sets font, size, colour and visibility, and then the text is assigned.
 * Exceptions are logged and not rethrown, so a bad item leaves the layout's defaults in place.
 */
package com.brivatix.ai.ui.fragments.text

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.domain.model.common.Settings
import com.brivatix.ai.ui.fragments.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

/**
 * Fragment for displaying text-based media items.
 *
 * This fragment handles the display of text content with customizable styling
 * including font family, size, and color.
 * It uses [TextView] to render the text and
 * applies styles from the media item's settings.
 *
 * The fragment automatically loads and displays text when the view is created,
 * using the styles specified in the [Settings].
 */
@AndroidEntryPoint(BaseFragment::class)
class TextFragment : Hilt_TextFragment() {

    /**
     * Nullable, and set only in onCreateView. Styling and text assignment both skip it while it is
     * null.
     */
    private var textView: TextView? = null

    /**
     * Creates and returns the view hierarchy associated with the fragment.
     *
     * @param inflater The LayoutInflater object that can be used to inflate views
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIds.layout.fragment_text, container, false)
        textView = view.findViewById(ResourceIds.id.text_view_content)
        // Runs after textView is found, because loadText writes into it.
        loadText()
        return view
    }

    /**
     * Loads and displays text content from the current media item.
     *
     * This method retrieves the text content from the media settings and applies
     * the specified styles. If the settings are invalid or missing, appropriate
     * error handling is performed.
     */
    private fun loadText() {
        // With no media item this returns without logging, and the view keeps its layout defaults.
        val mediaItem: MediaItem = media ?: return

        try {
            // Missing settings are logged with the item id. Nothing is styled or set in that case.
            val settings = mediaItem.settings ?: run {
                Log.w(TAG, "Text media missing settings: ${mediaItem.id}")
                return
            }

            applyTextStyles(textView, settings)
            textView?.text = settings.text
        } catch (e: Exception) {
            Log.e(TAG, "Error loading text content: ${e.message}", e)
        }
    }

    /**
     * Applies text styles from the media settings to the TextView.
     *
     * This method handles font family, size, and color customization.
     * If any style value is invalid, appropriate defaults or error handling is applied.
     *
     * @param view The TextView to apply styles to
     * @param settings The media settings containing style information
     */
    private fun applyTextStyles(view: TextView?, settings: Settings) {
        view?.let {
            // Each style is wrapped in its own try, so one bad value does not stop the others from
            // being applied.
            settings.fontFamily?.let { fontFamily ->
                try {
                    view.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set font family: $fontFamily", e)
                }
            }

            settings.fontSize?.let { fontSize ->
                try {
                    // The textSize setter reads the value in sp units.
                    view.textSize = fontSize.toFloat()
                } catch (e: Exception) {
                    Log.e(TAG, "applyTextStyles: ", )
                }
            }

            // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000". An unparsable value
            // and a missing fill both give black text.
            settings.fill?.let { color ->
                try {
                    view.setTextColor(Color.parseColor(color))
                } catch (e: Exception) {
                    Log.w(TAG, "Could not parse color: $color, using default", e)
                    view.setTextColor(Color.BLACK)
                }
            } ?: view.setTextColor(Color.BLACK)

            // The view is made visible after styling, whether or not each style succeeded.
            view.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "TextFragment"
    }
}
