/*
 * Shows a placeholder screen when there is nothing to play. It inflates a fixed layout, applies
 * the branding logo to its image view, and shows or hides two help text views according to
 * PlayerConfig.hideHelpfulMessages. The message passed to newInstance is written only to the debug
 * log and is never displayed.
 */
package com.brivatix.ai.ui.fragments.nocontent

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.data.settings.BrandingLogo
import com.brivatix.ai.data.settings.PlayerConfig

class NoContentFragment : Fragment() {

    companion object {
        private const val TAG = "NoContentFragment"
        private const val ARG_MESSAGE = "message"
        
        /**
         * Stores the message in the fragment arguments, so it survives the framework recreating
         * the fragment through the no-argument constructor.
         */
        fun newInstance(message: String): NoContentFragment {
            val fragment = NoContentFragment()
            val args = Bundle().apply {
                putString(ARG_MESSAGE, message)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(ResourceIds.layout.fragment_no_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "no-content fragment : " + arguments?.getString(ARG_MESSAGE))
        BrandingLogo.apply(view.findViewById(ResourceIds.id.imageView2))
        // The setting is read once each time the view is created, so a change takes effect only
        // when the view is next created.
        val hide = PlayerConfig.hideHelpfulMessages
        listOf(ResourceIds.id.textView, ResourceIds.id.textView2).forEach { id ->
            view.findViewById<View>(id).visibility = if (hide) View.GONE else View.VISIBLE
        }
    }
}
