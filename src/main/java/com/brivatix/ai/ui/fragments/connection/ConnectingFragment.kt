/*
 * Shows the connecting screen. newInstance stores a message in the arguments, and once the view
 * exists the fragment logs that message and applies the branding logo to the layout's image view.
 */
package com.brivatix.ai.ui.fragments.connection

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.brivatix.ai.R
import com.brivatix.ai.data.settings.BrandingLogo

class ConnectingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "connection fragment : " + this.arguments?.getString(ARG_MESSAGE))
        // This runs after onCreateView has inflated fragment_content, so the image view can be
        // found here.
        BrandingLogo.apply(view.findViewById<ImageView>(R.id.imageView2))
    }
    companion object {
        private const val ARG_MESSAGE = "message"
        private const val TAG = "ConnectingFragment"

        fun newInstance(message: String) =
            ConnectingFragment().apply {
                // Arguments survive fragment recreation, unlike constructor parameters, so the
                // message stays readable.
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
