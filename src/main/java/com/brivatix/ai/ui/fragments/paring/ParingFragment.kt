/*
 * Shows a code received as a fragment argument in one TextView, with a space between each
 * character. newInstance stores the code in the argument bundle, onCreateView inflates the layout
 * and keeps the TextView, and onViewCreated reads the argument and formats it.
 */
package com.brivatix.ai.ui.fragments.paring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brivatix.ai.ResourceIds

class ParingFragment : Fragment() {

    /**
     * Assigned in onCreateView, which the fragment lifecycle always runs before onViewCreated
     * reads it.
     */
    private lateinit var paringCodeView: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(ResourceIds.layout.paring_fragment, container, false)
        paringCodeView = view.findViewById(ResourceIds.id.paring_code)
        return  view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paringCode = arguments?.getString(ARG_MESSAGE)
        // A missing argument leaves the TextView with whatever text the layout gives it.
        if (paringCode != null) {
            // Splits the code into characters and joins them with single spaces, for example
            // "AB12" becomes "A B 1 2".
            val paringCodeFormatted = paringCode.toCharArray().joinToString(" ")
            paringCodeView.text = paringCodeFormatted
        }
    }

    companion object{
        const val TAG = "ParingFragment"
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String): ParingFragment {
            val fragment = ParingFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
