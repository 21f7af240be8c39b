/*
 * Shows a full-screen, untitled alert whose title and message string resources come from intent
 * extras set by newIntent. Each onStart binds those texts, wires one button to open
 * FlavoredMainAcitivity and finish, and the other to finish only, then starts a background flicker
 * loop on a main-thread handler. onStop drops every pending callback on that handler, so the loop
 * runs only while the activity is started. Resources take their locale from the language stored in
 * shared preferences.
 */
package de.garbenor.farmpilot.app.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import java.util.Locale

class FarmpilotDialogActivity : Activity() {


    private var customResources: Resources? = null
    private val white: Int by lazy { ContextCompat.getColor(this, R.color.white) }
    private val black: Int by lazy { ContextCompat.getColor(this, R.color.black) }
    /**
     * Starts at 0, so the first toggle picks white unless white itself resolves to 0.
     */
    private var currentBackground: Int = 0
    /**
     * Bound to the main looper so the flicker runnables may touch views.
     */
    private val flickerHandler = Handler(Looper.getMainLooper())




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_dialog)


    }


    /**
     * Reconfigures once and caches the result, so a language change in preferences applies only to
     * a new activity instance.
     */
    override fun getResources(): Resources {
        if (customResources == null) {
            var configuration = super.getResources().configuration
            configuration.setLocale(Locale(MyApplicationContext.getSharedPreferencesHandler().language))
            customResources = super.getResources()
            customResources?.updateConfiguration(
                configuration,
                super.getResources().displayMetrics
            )
        }
        return customResources!!
    }

    override fun onStart() {
        super.onStart()

        // Both extras are expected from newIntent; an absent one is read as 0.
        findViewById<TextView>(R.id.titleView).setText(intent.getIntExtra(ARG_TITLE_RES_ID, 0))
        findViewById<TextView>(R.id.message).setText(intent.getIntExtra(ARG_MESSAGE_RES_ID, 0))

        findViewById<Button>(R.id.buttonFarmpilot).setOnClickListener {
            val intent = Intent(this, FlavoredMainAcitivity::class.java)
            startActivity(intent)
            finish()
        }
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        findViewById<Button>(R.id.buttonIgnore).setOnClickListener {
            finish()
        }
        startFlickering()
    }

    override fun onStop() {
        // Passing null removes all pending runnables, ending the flicker chain; onStart starts a
        // fresh one.
        flickerHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    // Toggles the background between white and black every 500 ms while the view exists.
    private fun startFlickering() {
        // Each run reposts itself after 500 ms. The chain ends when the background view can
        // no longer be found or the activity stops.
        flickerHandler.postDelayed({
            if(findViewById<View>(R.id.background) == null){
                return@postDelayed
            }
            currentBackground = if (currentBackground == white) black else white

            findViewById<View>(R.id.background)
                ?.setBackgroundColor(currentBackground)
            startFlickering()
        }, 500)
    }

    companion object {
        const val ARG_TITLE_RES_ID = "titleResId"
        const val ARG_MESSAGE_RES_ID = "messageResId"

        @JvmStatic
        fun newIntent(context: Context, titleResId: Int, messageResId: Int) =
                Intent(context, FarmpilotDialogActivity::class.java).apply {
                    putExtra(ARG_TITLE_RES_ID, titleResId)
                    putExtra(ARG_MESSAGE_RES_ID, messageResId)
                    // Needed when the caller's context is not an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
    }
}
