package helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout

import com.meengal.tnfdc.R
import com.solsator.posbytzcustomerapp.MainActivity

/**
 * Follows connectivity changes: the offline screen covers the page while the connection is down, and when it comes
 * back a page that had failed to load is loaded again.
 */
class ConnectivityReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val offlineScreen = activity.findViewById<RelativeLayout>(R.id.offline_screen)
        if (activity.checkConn()) {
            offlineScreen.visibility = View.GONE
            if (activity.hasLoadError) activity.loadWebPage()
        } else {
            offlineScreen.visibility = View.VISIBLE
        }
    }
}
