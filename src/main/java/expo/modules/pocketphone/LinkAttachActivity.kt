package expo.modules.pocketphone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

// Starts the link service when this phone is paired; otherwise opens the app,
// flagged for the link. Finishes straight away either way.
class LinkAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LinkService.isPaired(this)) {
            LinkService.start(this)
        } else {
            // Not paired: open the app with the pocketLink extra.
            packageManager.getLaunchIntentForPackage(packageName)
                ?.let { startActivity(it.putExtra("pocketLink", true)) }
        }
        // Both branches end here, so the activity never stays on screen; it only starts the
        // service or relaunches the app.
        finish()
    }
}
