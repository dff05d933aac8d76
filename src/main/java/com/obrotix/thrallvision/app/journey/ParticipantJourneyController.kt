/*
 * Builds the app's entry flow inside a host FrameLayout: a first-run splash stacked over a role
 * chooser, the splash's startup sound, and the steps from picking a role to its destination or the
 * login screen. initialize must run first, since it assigns the two lateinit layouts that later
 * methods read. Dismissing the splash, by tap, Begin, timer or audio failure, stops sound and
 * speech, slides it away, then routes by permissions and stored session. A role pick runs
 * beginEntryRoleSelection, then a confirmation, a device chooser or a permission request through
 * the listener, then completeEntryRoleSelection, which saves the role and proceeds or shows login.
 */
package com.obrotix.thrallvision.app.journey

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.RegistrationState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns no screens of the activity; it toggles the activity's containers and reports each branch
 * point to the listener, which decides what happens next for permissions, authentication, device
 * choice and destination.
 */
class ParticipantJourneyController(
    private val activity: MainActivity,
    private val listener: ParticipantJourneyListener
) {
    /**
     * Set before any sound is attempted, so the splash sound is tried at most once per controller
     * even when playback fails.
     */
    private var startupGlissandoPlayed = false
    private val STARTUP_GLISSANDO_ENABLED = true  // Startup audio glissando
    /**
     * Shared by the playback code, its completion, error and 6 s timer callbacks, and
     * dismissWelcomeExperience; each clears it only if it still holds the player that callback
     * owns.
     */
    private var startupPlayer: MediaPlayer? = null
    /**
     * Assigned while the role chooser is built, so it stays null until initialize has run and
     * programmatic updates before then do nothing.
     */
    private var operatorToggle: android.widget.Switch? = null
    /**
     * True only while code sets the switch, so its change listener can tell that from a user
     * toggle and skip saving and operator calls.
     */
    private var isRoleChooserSwitchProgrammaticUpdate = false
    /** Set when dismissWelcomeExperience starts the splash's exit animation. */
    private var isWelcomeExperienceDismissing = false

    /**
     * Both layouts are assigned by initialize; other methods guard with isInitialized or require
     * initialize to have run.
     */
    lateinit var welcomeScreenLayout: LinearLayout
    lateinit var welcomeExperienceLayout: FrameLayout

    fun onResume() {
        // Re-reads the stored switch state on resume so the chooser matches a value changed
        // elsewhere; with no saved value the default is on.
        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        setRoleChooserOperatorSwitchCheckedProgrammatically(prefs.getBoolean("operator_pref_role_chooser", true))
    }

    /**
     * Switch fires its listener synchronously inside setChecked, so raising the flag around the
     * assignment makes the listener return at once instead of saving and calling the operator.
     */
    fun setRoleChooserOperatorSwitchCheckedProgrammatically(checked: Boolean) {
        isRoleChooserSwitchProgrammaticUpdate = true
        operatorToggle?.isChecked = checked
        isRoleChooserSwitchProgrammaticUpdate = false
    }

    fun initialize(mainFrameLayoutContainer: FrameLayout, isFirstRun: Boolean) {
        // Order matters: the chooser is added first and the splash second, so the splash draws
        // above it; the chooser starts hidden.
        welcomeScreenLayout = buildWelcomeScreenLayout()
        mainFrameLayoutContainer.addView(welcomeScreenLayout)
        
        // Returns a hidden empty frame when isFirstRun is false, so the visibility check below
        // skips the sound and speech.
        welcomeExperienceLayout = buildWelcomeExperience(isFirstRun)
        mainFrameLayoutContainer.addView(welcomeExperienceLayout)
        
        if (welcomeExperienceLayout.visibility == View.VISIBLE) {
            // Already called during the splash build; the played flag makes this second call
            // return at once.
            playStartupGlissandoOnce()
            // Joan speaks the welcome/orientation shortly after the splash appears (first launch only)
            activity.window.decorView.postDelayed({
                // This callback runs 2.8 s later. It speaks only if the splash is still visible
                // and not on its way out then, so a quick tap on Begin skips the welcome speech.
                if (this@ParticipantJourneyController::welcomeExperienceLayout.isInitialized &&
                    welcomeExperienceLayout.visibility == View.VISIBLE && !isWelcomeExperienceDismissing) {
                    // The audio resource is passed with the text, so the coordinator has both a
                    // recorded clip and the words for this welcome.
                    activity.joanSpeechCoordinator.speak(
                        "Welcome to ThrallVISION. I'm Joan Clarice, your operator. " +
                        "I'm here to help you extend your presence—or borrow someone else's—wherever you need it. " +
                        "I'll stay with you as you explore, go live, host a Vantage, or run a Mission. When you're ready, tap Begin.",
                        com.obrotix.thrallvision.app.R.raw.joan_welcome_orient
                    )
                }
            }, 2800L)
        }
        
        // Runs on every launch; when the splash is hidden or already gone the check fails and
        // nothing happens.
        activity.window.decorView.postDelayed({
            if (this@ParticipantJourneyController::welcomeExperienceLayout.isInitialized &&
                welcomeExperienceLayout.visibility == View.VISIBLE) {
                // Goes through the same dismissal as a tap, so permissions and session routing
                // also apply after the 24 s timeout.
                dismissWelcomeExperience()
            }
        }, 24000L) // Auto-dismiss the welcome experience if it is still showing
    }

    /**
     * Builds the hidden role chooser: a hero image with a menu button, headline, operator switch
     * and five role cards in a scroll view; initialize adds it and showRoleChooserFromSetup makes
     * it visible.
     */
    private fun buildWelcomeScreenLayout(): LinearLayout {
        // Display density turns dp values into pixels; at density 2.75 the 110 dp hero height
        // becomes 302 px after truncation.
        val scale = activity.resources.displayMetrics.density
        
        val rootLayout = LinearLayout(activity)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.gravity = Gravity.CENTER_HORIZONTAL
        rootLayout.setBackgroundColor(Color.parseColor("#0F172A")) // Surface Slate
        rootLayout.visibility = View.GONE
        rootLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val scrollView = ScrollView(activity)
        scrollView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scrollView.isFillViewport = true
        scrollView.clipToPadding = false
        // Bottom padding with clipToPadding off lets the last card scroll 100 dp above the bottom
        // edge while content still draws through the padding.
        scrollView.setPadding(0, 0, 0, (100 * scale).toInt())

        val innerLayout = LinearLayout(activity)
        innerLayout.orientation = LinearLayout.VERTICAL
        innerLayout.gravity = Gravity.CENTER_HORIZONTAL
        val padding = (16 * scale).toInt()
        innerLayout.setPadding(padding, padding, padding, (20 * scale).toInt())
        innerLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 1. Main Hero Image (vantage_glasses_roles)
        val heroContainer = FrameLayout(activity)
        val heroParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (110 * scale).toInt())
        heroParams.setMargins(0, 0, 0, (24 * scale).toInt())
        heroContainer.layoutParams = heroParams

        val heroImage = ImageView(activity)
        heroImage.setImageResource(R.drawable.vantage_glasses_roles)
        heroImage.scaleType = ImageView.ScaleType.CENTER_CROP
        heroImage.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        heroImage.clipToOutline = true
        // Rounded background plus clipToOutline trims the center-cropped image to the card's
        // corners.
        heroImage.background = activity.getRoundedCardBackground("#0F172A", 16f)
        heroContainer.addView(heroImage)

        // Global Navigation Menu button in the top-start corner of the hero image
        val menuButton = TextView(activity)
        menuButton.text = " ☰ "
        menuButton.textSize = 24f
        menuButton.setTextColor(Color.parseColor("#00E5FF"))
        menuButton.typeface = Typeface.DEFAULT_BOLD
        menuButton.gravity = Gravity.CENTER
        menuButton.minimumWidth = (48 * scale).toInt()
        menuButton.minimumHeight = (48 * scale).toInt()
        val menuPadH = (12 * scale).toInt()
        val menuPadV = (8 * scale).toInt()
        menuButton.setPadding(menuPadH, menuPadV, menuPadH, menuPadV)
        menuButton.background = activity.getRoundedCardBackground("#1E293B", 10f)
        menuButton.isClickable = true
        menuButton.isFocusable = true
        menuButton.contentDescription = "Global Navigation Menu"
        menuButton.elevation = 8f
        val menuParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        menuParams.gravity = Gravity.TOP or Gravity.START
        menuParams.setMargins((12 * scale).toInt(), (12 * scale).toInt(), 0, 0)
        menuButton.layoutParams = menuParams
        
        // Plays the confirm sound before opening the drawer, matching the role cards' click order.
        menuButton.setOnClickListener {
            activity.playButtonClickConfirmSound("Menu")
            activity.openGlobalNavigationDrawer()
        }
        heroContainer.addView(menuButton)

        innerLayout.addView(heroContainer)

        // 2. Headline Text
        val headline = TextView(activity)
        headline.text = "What would you like to do today?"
        headline.textSize = 24f
        headline.letterSpacing = 0.01f
        headline.setTextColor(Color.WHITE)
        headline.typeface = Typeface.DEFAULT_BOLD
        headline.gravity = Gravity.CENTER
        headline.setPadding(0, 0, 0, (4 * scale).toInt())
        innerLayout.addView(headline)

        // 3. Subtitle Text
        val subtitle = TextView(activity)
        subtitle.text = "Choose how you'd like to participate right now. You can switch anytime."
        subtitle.textSize = 14f
        subtitle.setTextColor(Color.parseColor("#94A3B8")) // Secondary Slate
        subtitle.gravity = Gravity.CENTER
        subtitle.setPadding(0, 0, 0, (24 * scale).toInt())
        innerLayout.addView(subtitle)

        // Same preference file and key as onResume and the toggle setter, so all three agree on
        // the stored switch state.
        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        
        // Operator toggle row
        val toggleLayout = LinearLayout(activity)
        toggleLayout.orientation = LinearLayout.HORIZONTAL
        toggleLayout.gravity = Gravity.CENTER
        toggleLayout.setPadding(0, 0, 0, (24 * scale).toInt())
        
        val label = TextView(activity)
        label.text = "Hands-Free Operator"
        label.setTextColor(Color.WHITE)
        label.textSize = 16f
        label.setPadding(0, 0, (8 * scale).toInt(), 0)
        toggleLayout.addView(label)

        val switchBtn = android.widget.Switch(activity)
        // Set before the listener is attached, so this initial value does not trigger a save or an
        // operator call.
        switchBtn.isChecked = prefs.getBoolean("operator_pref_role_chooser", true)
        switchBtn.setOnCheckedChangeListener { _, isChecked ->
            if (isRoleChooserSwitchProgrammaticUpdate) return@setOnCheckedChangeListener
            // Saved before any side effect, so the choice persists even if starting or stopping
            // the operator fails.
            prefs.edit().putBoolean("operator_pref_role_chooser", isChecked).apply()
            if (isChecked) {
                // Starts a guide call only when one is not already active, so toggling on again
                // does not open a second session.
                if (activity.activeOperatorConversationMode != MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
                    activity.triggerOperatorCall(
                        operatorMode = MainActivity.OperatorConversationMode.LAUNCH_GUIDE
                    )
                }
            } else {
                // Turning off silences current speech and drops the operator client connection, if
                // one exists.
                activity.stopSpeechSafely()
                activity.a2aClient?.disconnect()
            }
        }
        operatorToggle = switchBtn
        toggleLayout.addView(switchBtn)
        innerLayout.addView(toggleLayout)

        // 4. Glassmorphic Card Components
        fun createCard(title: String, label: String, desc: String, imageRes: Int, onClick: () -> Unit): View {
            // Builds one clickable card: a fixed 80 dp image on the left and a small label, title
            // and two-line description on the right; the local function reuses scale from the
            // enclosing method.
            val card = LinearLayout(activity)
            card.orientation = LinearLayout.HORIZONTAL
            card.background = activity.getRoundedCardBackground("#1E293B", 16f)
            card.setPadding(0, 0, 0, 0)
            val cardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            cardParams.setMargins(0, 0, 0, (8 * scale).toInt())
            card.layoutParams = cardParams
            // Minimum height keeps short cards 92 dp tall, so the MATCH_PARENT image has a height
            // to fill.
            card.minimumHeight = (92 * scale).toInt()
            card.isClickable = true
            card.isFocusable = true
            // Clips the card's children to its rounded background so the image corners follow the
            // card.
            card.clipToOutline = true
            card.elevation = 4f
            // Every card plays the same confirm sound before its own action runs.
            card.setOnClickListener { 
                activity.playButtonClickConfirmSound("Select Role")
                onClick() 
            }

            val img = ImageView(activity)
            img.setImageResource(imageRes)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            img.layoutParams = LinearLayout.LayoutParams((80 * scale).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            img.clipToOutline = true
            img.background = activity.getRoundedCardBackground("#1E293B", 16f)
            card.addView(img)

            val textLayout = LinearLayout(activity)
            textLayout.orientation = LinearLayout.VERTICAL
            val leftPadding = (16 * scale).toInt()
            val verticalPadding = (12 * scale).toInt()
            textLayout.setPadding(leftPadding, verticalPadding, leftPadding, verticalPadding)
            textLayout.gravity = Gravity.CENTER_VERTICAL

            val labelView = TextView(activity)
            labelView.text = label
            labelView.textSize = 11f
            labelView.setTextColor(Color.parseColor("#94A3B8"))
            labelView.typeface = Typeface.DEFAULT_BOLD
            labelView.setPadding(0, 0, 0, (2 * scale).toInt())
            textLayout.addView(labelView)

            val titleView = TextView(activity)
            titleView.text = title
            titleView.textSize = 16f
            titleView.setTextColor(Color.WHITE)
            titleView.typeface = Typeface.DEFAULT_BOLD
            titleView.setPadding(0, 0, 0, (2 * scale).toInt())
            textLayout.addView(titleView)

            val descView = TextView(activity)
            descView.text = desc
            descView.textSize = 12f
            descView.setTextColor(Color.parseColor("#CBD5E1"))
            descView.setLineSpacing(2f, 1.1f)
            // Long descriptions are cut to two lines with an ellipsis, keeping cards near the
            // minimum height.
            descView.maxLines = 2
            descView.ellipsize = android.text.TextUtils.TruncateAt.END
            textLayout.addView(descView)

            card.addView(textLayout)
            return card
        }

        // Role strings passed here are the keys later code tests: "Watcher" and "Guest" skip
        // device choice, and completeEntryRoleSelection maps each one to a display name.
        val seeerCard = createCard("Share my view", "See'er", "Let others experience what you see, live.", R.drawable.seeer_hero) {
            beginEntryRoleSelection("Seeer")
        }

        val watcherCard = createCard("Explore", "Watch'er", "Experience a place, event, or situation through another Participant's perspective.", R.drawable.watcher_hero) {
            beginEntryRoleSelection("Watcher")
        }

        val missionRunCard = createCard("Run Missions", "Missions", "Take on authorized field Missions and get compensated for your time.", R.drawable.missions_hero) {
            beginEntryRoleSelection("MissionRun")
        }

        val liveVantageCard = createCard("Host a Vantage", "Live Vantage Host", "Open a trusted live perspective from a place or experience for others to explore.", R.drawable.live_vantage_host_card) {
            beginEntryRoleSelection("LiveVantage")
        }

        // Reuses the Watch'er image; as a role, "Guest" also skips capture-device selection and
        // login.
        val guestCard = createCard("Explore ThrallVISION", "Guest", "Experience ThrallVISION without an account.", R.drawable.watcher_hero) {
            beginEntryRoleSelection("Guest")
        }

        // Added in this order, so the See'er card is first and the Guest card last in the list.
        innerLayout.addView(seeerCard)
        innerLayout.addView(watcherCard)
        innerLayout.addView(missionRunCard)
        innerLayout.addView(liveVantageCard)
        innerLayout.addView(guestCard)

        scrollView.addView(innerLayout)
        rootLayout.addView(scrollView)

        return rootLayout
    }

    private fun buildWelcomeExperience(isFirstRun: Boolean): FrameLayout {
        // Non-first launches get an empty GONE frame instead of the splash, so the lateinit field
        // is still set and every visibility check on it fails.
        if (!isFirstRun) {
            val hiddenLayout = FrameLayout(activity)
            hiddenLayout.visibility = View.GONE
            return hiddenLayout
        }

        // 1. Play short startup glissando first, before the splash image is shown.
        playStartupGlissandoOnce()

        // 2. Setup Main Root Full Screen Container
        val rootLayout = FrameLayout(activity)
        rootLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Clickable root consumes touches, so taps on the splash never reach the role chooser
        // underneath.
        rootLayout.isClickable = true
        
        // 3. Create Full-Bleed Splash Background Image
        val bgImage = ImageView(activity)
        bgImage.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        bgImage.setImageResource(R.drawable.vantage_glasses_splash)
        bgImage.scaleType = ImageView.ScaleType.CENTER_CROP
        // Starts slightly enlarged so the zoom to 1.10 and upward drift never expose the image
        // edges.
        bgImage.scaleX = 1.04f
        bgImage.scaleY = 1.04f
        rootLayout.addView(bgImage)

        // Slow Ken-Burns style zoom and upward drift on the splash image.
        bgImage.animate()
            .scaleX(1.10f)
            .scaleY(1.10f)
            .translationYBy(-18f * activity.resources.displayMetrics.density)
            .setDuration(4800L)
            .setInterpolator(LinearInterpolator())
            .start()

        // 4. Create Transparent Overlay Shadow Scrim for Contrast
        val scrimView = View(activity)
        scrimView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val scrimGradient = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.parseColor("#26020617"), // semi transparent shadow top
                Color.parseColor("#78020617"), // high vignette bottom-middle
                Color.parseColor("#D9020617")   // heavy slate under texts bottom
            )
        )
        scrimView.background = scrimGradient
        rootLayout.addView(scrimView)

        // 5. App Details & Button Container - centered vertical stack
        val innerLayout = LinearLayout(activity)
        innerLayout.orientation = LinearLayout.VERTICAL
        innerLayout.gravity = Gravity.CENTER
        // Horizontal padding is 40 raw pixels, not dp, unlike the button padding below.
        innerLayout.setPadding(40, 0, 40, 0)
        innerLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // App Name
        val appName = TextView(activity)
        appName.text = "ThrallVISION"
        appName.textSize = 28f
        appName.letterSpacing = 0.02f
        appName.setTextColor(Color.WHITE)
        appName.typeface = Typeface.DEFAULT_BOLD
        appName.gravity = Gravity.CENTER
        appName.alpha = 0f
        // Start delays stagger the reveal: name at 220 ms, version 360, tagline 620, features
        // 1050, button 1300.
        appName.animate().alpha(1f).setStartDelay(220L).setDuration(1000L).start()
        innerLayout.addView(appName)

        // Version Tag
        val versionTv = TextView(activity)
        versionTv.text = "v1.0.76 • Build 630"
        versionTv.textSize = 12f
        versionTv.letterSpacing = 0.08f
        versionTv.setTextColor(Color.parseColor("#94A3B8")) // Slate color
        versionTv.gravity = Gravity.CENTER
        versionTv.setPadding(0, 8, 0, 0)
        versionTv.alpha = 0f
        versionTv.animate().alpha(1f).setStartDelay(360L).setDuration(800L).start()
        innerLayout.addView(versionTv)

        // Tagline
        val taglineTv = TextView(activity)
        taglineTv.text = "One platform, four powerful services.\n"
        taglineTv.textSize = 16f
        taglineTv.letterSpacing = 0.01f
        taglineTv.setTextColor(Color.parseColor("#E2E8F0")) // Bright slate light blueish
        taglineTv.gravity = Gravity.CENTER
        taglineTv.setPadding(8, 16, 8, 12)
        taglineTv.alpha = 0f
        taglineTv.animate().alpha(1f).setStartDelay(620L).setDuration(900L).start()
        innerLayout.addView(taglineTv)

        // Features List
        val featuresTv = TextView(activity)
        featuresTv.text = "• See the World: Experience live events through the eyes of others.\n\n" +
                          "• Go Live: Share your POV and get paid instantly.\n\n" +
                          "• Run Missions: Accept paid gigs that fit your schedule.\n\n" +
                          "• Host Vantages: Command live sessions securely.\n\n" +
                          "• AI Operator: Command your streams hands-free."
        featuresTv.textSize = 14f
        featuresTv.setTextColor(Color.parseColor("#CBD5E1")) // Soft slate tone
        featuresTv.gravity = Gravity.START
        featuresTv.setPadding(16, 0, 16, 34)
        featuresTv.alpha = 0f
        featuresTv.animate().alpha(1f).setStartDelay(1050L).setDuration(900L).start()
        innerLayout.addView(featuresTv)

        // Build button
        val scale = activity.resources.displayMetrics.density
        val beginBtn = android.widget.Button(activity)
        beginBtn.text = "BEGIN"
        beginBtn.textSize = 15f
        beginBtn.letterSpacing = 0.05f
        beginBtn.setTextColor(Color.WHITE)
        beginBtn.typeface = Typeface.DEFAULT_BOLD
        beginBtn.background = activity.getRoundedCardBackground("#0284C7", 14f) // Sky 600 primary
        val btnPadH = (32 * scale).toInt()
        val btnPadV = (12 * scale).toInt()
        beginBtn.setPadding(btnPadH, btnPadV, btnPadH, btnPadV)

        val btnParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        btnParams.gravity = Gravity.CENTER_HORIZONTAL
        btnParams.setMargins(0, (8 * scale).toInt(), 0, (16 * scale).toInt())
        beginBtn.layoutParams = btnParams
        beginBtn.alpha = 0f
        beginBtn.animate().alpha(1f).setStartDelay(1300L).setDuration(800L).start()
        // Begin and a tap anywhere both call the same dismissal, whose visibility and dismissing
        // checks turn repeat calls into no-ops.
        beginBtn.setOnClickListener { dismissWelcomeExperience() }
        
        innerLayout.addView(beginBtn)

        // The headline alignment call after this needs the root, the text stack and the app name,
        // so it runs only once all are attached.
        rootLayout.addView(innerLayout)

        // Let the activity position the text section and headline within the splash
        activity.alignEntryHeadline(rootLayout, innerLayout, appName)

        // 6. Tapping anywhere dismisses the splash
        rootLayout.setOnClickListener {
            // The Begin button handles its own click, so this covers taps anywhere else on the
            // splash.
            dismissWelcomeExperience()
        }
        
        return rootLayout
    }

    /**
     * Runs on the first call only; the second call from initialize returns at the check below.
     */
    internal fun playStartupGlissandoOnce() {
        if (startupGlissandoPlayed) return
        startupGlissandoPlayed = true

        Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] Triggering playStartupGlissandoOnce")
        // Play only the startup glissando splash audio without speaking.
        playFiveSecondSplashSound()
    }

    /**
     * First-run splash audio: tv_brand_open_glissando, stopped after 6 seconds at most.
     */
    private fun playFiveSecondSplashSound() {
        // Each failure path schedules a dismissal so the splash does not wait the full 24 s
        // timeout when no sound plays.
        if (!STARTUP_GLISSANDO_ENABLED) {
            Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] STARTUP_GLISSANDO_ENABLED=false")
            activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 7000L)
            return
        }
        // Any exception while creating or starting the player is caught below and turned into a
        // dismissal 4 s later.
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // Created with media usage and music content attributes and audio session 0.
            val player = MediaPlayer.create(activity,
                com.obrotix.thrallvision.app.R.raw.tv_brand_open_glissando, attrs, 0)
            // Here return leaves the whole function, because runCatching takes an inline lambda,
            // so a null player only schedules a dismissal.
            if (player == null) {
                Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] MediaPlayer.create returned null for tv_brand_open_glissando")
                activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 4000L)
                return
            }
            // Stored so dismissWelcomeExperience can stop the sound early when the user taps
            // through.
            startupPlayer = player
            player.setVolume(1.0f, 1.0f)
            // Releases the player when the clip ends on its own; the field is cleared only if it
            // still points to this player.
            player.setOnCompletionListener { p ->
                runCatching { p.release() }
                if (startupPlayer == p) startupPlayer = null
            }
            // Returning true marks the error handled, so no completion callback follows.
            player.setOnErrorListener { p, what, extra ->
                Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] MediaPlayer error: what=$what extra=$extra")
                runCatching { p.release() }
                if (startupPlayer == p) startupPlayer = null
                true
            }
            player.start()
            Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] Glissando playing successfully (duration=${player.duration}ms)")
            // Caps playback at 6 s; the release is wrapped because completion, error or dismissal
            // may have released the player first.
            activity.window.decorView.postDelayed({
                runCatching { if (player.isPlaying) player.stop(); player.release() }
                if (startupPlayer == player) startupPlayer = null
            }, 6000L)
        }.onFailure { e ->
            Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] Error playing startup glissando: ${e.message}", e)
            // Same 4 s fallback as a null player, so a playback exception still leads out of the
            // splash.
            activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 4000L)
        }
    }

    /**
     * Safe to call repeatedly: sound and speech are stopped on every call, but the slide-out and
     * routing start only while the splash is visible and not already leaving.
     */
    fun dismissWelcomeExperience() {
        activity.stopSpeechSafely()
        // Wrapped because the player may already be released by its own callbacks; the field is
        // cleared regardless.
        runCatching {
            startupPlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
            startupPlayer = null
        }
        // A second tap or a timer during the exit animation does not start it again.
        if (this::welcomeExperienceLayout.isInitialized && welcomeExperienceLayout.visibility == View.VISIBLE && !isWelcomeExperienceDismissing) {
            // Set before the animation starts, so a tap or timer during the 1065 ms slide fails
            // the check above.
            isWelcomeExperienceDismissing = true
            // Check whether location or microphone permission is still missing
            val isLocationNeeded = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
            // Both checks are taken once, before the animation, and the end action uses these
            // saved values rather than checking again.
            val isAudioNeeded = activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED

            // Told at the start of the exit, so the permission flow can begin while the splash
            // slides away.
            if (isLocationNeeded || isAudioNeeded) {
                listener.onInitialPermissionsRequired()
            }

            // Slides the splash up 180 dp while fading it out over 1065 ms.
            welcomeExperienceLayout.animate()
                .translationYBy(-180f * activity.resources.displayMetrics.density)
                .alpha(0f)
                .setDuration(1065)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    // Restores alpha and translation after hiding, so the layout is in its normal
                    // state if shown again.
                    welcomeExperienceLayout.visibility = View.GONE
                    welcomeExperienceLayout.alpha = 1f
                    welcomeExperienceLayout.translationY = 0f
                    // Cleared only after the splash is gone; later calls then fail the visibility
                    // check instead.
                    isWelcomeExperienceDismissing = false

                    // After dismissing the welcome screen, present the role chooser only when
                    // an existing authenticated session is present. A logged-out installation
                    // must proceed directly to account authentication and must not flash role-entry
                    // options through the transition animation.
                    if (!activity.isAuthValidationPending && !isLocationNeeded && !isAudioNeeded) {
                        // Routing is skipped while auth validation is pending or either permission
                        // is missing. A valid session opens the chooser; otherwise a restorable
                        // session is refreshed first, and anything else goes to authentication.
                        if (activity.secureSessionStore.hasAuthenticatedSession()) {
                            showRoleChooserFromSetup()
                        } else if (activity.secureSessionStore.canAttemptSessionRestoration()) {
                            // Token refresh is suspending, so it runs in the activity's lifecycle
                            // scope on the main thread and the UI result follows the refresh.
                            activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                                // A non-null token counts as refreshed, but the chooser still
                                // needs the session store to report an authenticated session
                                // afterward.
                                val refreshed = activity.ensureFreshToken(false) != null
                                if (refreshed && activity.secureSessionStore.hasAuthenticatedSession()) {
                                    showRoleChooserFromSetup()
                                } else {
                                    listener.onAuthenticationRequired()
                                }
                            }
                        } else {
                            // Route to Authentication/Login Screen
                            listener.onAuthenticationRequired()
                        }
                    }
                }
                .start()
        }
    }

    /**
     * Used when the session is already known valid: slides the splash out if showing, then opens
     * the chooser; unlike dismissWelcomeExperience it checks no permissions or session.
     */
    fun dismissWelcomeExperienceForValidatedSession() {
        if (this::welcomeExperienceLayout.isInitialized && welcomeExperienceLayout.visibility == View.VISIBLE) {
            welcomeExperienceLayout.animate()
                .translationYBy(-180f * activity.resources.displayMetrics.density)
                .alpha(0f)
                .setDuration(1065)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    welcomeExperienceLayout.visibility = View.GONE
                    showRoleChooserFromSetup()
                }
                .start()
        } else {
            showRoleChooserFromSetup()
        }
    }

    /**
     * Needs initialize to have run, since it reads the lateinit welcomeScreenLayout without a
     * check and would throw otherwise.
     */
    fun showRoleChooserFromSetup() {
        // Hides the three role containers so only the chooser shows; these reads assume the
        // activity has built them.
        activity.vantageSetupScreenLayout.visibility = View.GONE
        activity.consumerHomeContainer.visibility = View.GONE
        activity.missionRunContainer.visibility = View.GONE
        
        // Resets alpha and offset left by a fade in showLoginScreenFromEntry before making the
        // chooser visible.
        welcomeScreenLayout.alpha = 1f
        welcomeScreenLayout.translationY = 0f
        welcomeScreenLayout.visibility = View.VISIBLE
        
        activity.rootScrollView.visibility = View.GONE
        
        activity.roleNavigationBar?.visibility = View.GONE
        activity.bottomAppNavigationBar?.visibility = View.GONE
        activity.topHamburgerButton?.visibility = View.GONE

        // Records the chooser as the authenticated destination, then lets the activity apply this
        // page's operator setting.
        activity.rememberAuthenticatedDestination("RoleChooser")
        activity.enforceCurrentPageOperatorPreference()
    }

    /**
     * Entry point for every role card: notifies the guide if active, sets the role on the
     * activity's signalRManager, then either completes at once or routes through device
     * confirmation, permission request or device chooser.
     */
    fun beginEntryRoleSelection(role: String) {
        // The prompt reaches the operator client only in guide mode; a null client skips it.
        if (activity.activeOperatorConversationMode == MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
            activity.a2aClient?.sendTextPrompt("SYSTEM_UI_UPDATE: User selected role '$role'. Now checking device connection or permissions.")
        }

        // Role is set on the activity's signalRManager before any dialog, so it applies even if
        // the user backs out.
        activity.signalRManager.setRole(role)

        // Only viewing roles skip device choice: "Watcher" and "Guest" give false, while "Seeer",
        // "MissionRun" and "LiveVantage" give true.
        val lowerRole = role.lowercase()
        val requiresCaptureDevice = role != "Watcher" && !lowerRole.contains("watcher") &&
            !lowerRole.contains("watch'er") && role != "Guest"
        if (!requiresCaptureDevice) {
            completeEntryRoleSelection(role)
            return
        }

        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        // The in-memory choice wins over the stored name; only a blank or missing result falls
        // through to permissions and the chooser.
        val rememberedDeviceName = activity.userSelectedDeviceName ?: prefs.getString("selected_device_name", null)
        if (!rememberedDeviceName.isNullOrBlank()) {
            // A stored preference is useful as a default, but it must not imply an active
            // Glasses/phone-camera stream. See'er capture must be an explicit person action.
            showRememberedCaptureDeviceConfirmation(role, rememberedDeviceName)
            return
        }

        // Scan and connect permissions exist only from Android 12 (API 31), so older versions
        // report none missing.
        val missingBluetoothPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ).filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        } else emptyList()

        // The listener receives the role and the missing permissions so it can request them and
        // resume this step.
        if (missingBluetoothPermissions.isNotEmpty()) {
            listener.onNearbyDevicesPermissionRequired(role, missingBluetoothPermissions.toTypedArray())
            return
        }

        // Prefer the OFFICIAL SDK list first. Bluetooth bond state is only labelled as a
        // secondary connection aid because it does not prove SDK/app capture eligibility.
        showCaptureDeviceChooser(role)
    }

    /**
     * Lists capture devices: eligible SDK devices, bonded Bluetooth hints, then both phone
     * cameras; the confirmed choice is stored in the activity and preferences, reported to the
     * listener, then completes role selection.
     */
    fun showCaptureDeviceChooser(role: String) {
        // Initialises the SDK and refreshes the activity's device list before reading devices, and
        // starts registration if not registered; a failed start is ignored and the dialog still
        // opens.
        activity.ensureSdkInitialized()
        activity.populateDeviceDropdown()
        if (activity.latestRegistrationState != RegistrationState.REGISTERED) {
            runCatching { activity.startRegistration() }
        }

        // Linked set drops duplicates across the three sources and keeps first-seen order, with
        // activity-discovered devices first.
        val allKnown = linkedSetOf<DeviceIdentifier>()
        allKnown.addAll(activity.discoveredDevices)
        // Each SDK read is wrapped on its own, so one failure still leaves the other sources in
        // the list.
        runCatching { allKnown.addAll(Wearables.devices.value) }
        runCatching { allKnown.addAll(Wearables.devicesMetadata.keys) }

        // Each choice pairs the label shown in the dialog with its SDK identifier (null for non-SDK entries)
        val choices = allKnown.map { id -> id to activity.buildDeviceCandidate(id) }
            .filter { it.second.appEligibility }
            .mapTo(mutableListOf<Pair<String, DeviceIdentifier?>>()) { (id, c) ->
                val status = if (c.connectionState == "CONNECTED") "Connected" else "Paired — connect needed"
                "${c.name} ($status)" to id
            }

        // Bonded Bluetooth devices that look like Meta glasses are added as hints
        // when the SDK list doesn't already name them.
        runCatching {
            // A missing adapter gives an empty set; any exception from the adapter skips all
            // Bluetooth hints.
            val bondedDevices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty()
            bondedDevices.forEach { device ->
                val btName = device.name.orEmpty()
                // Case-insensitive substring match; a device with no name becomes an empty string,
                // matches none of these, and is skipped.
                val looksLikeMeta = btName.contains("Meta", true) || btName.contains("Oakley", true) ||
                    btName.contains("Ray-Ban", true) || btName.contains("HSTN", true) ||
                    btName.contains("01RV", true) || btName.contains("0553", true)
                // Skips a bonded device whose name already appears in an SDK label; others go to
                // index 0, so hints list above SDK devices.
                if (looksLikeMeta && choices.none { it.first.contains(btName, ignoreCase = true) }) {
                    choices.add(0, "$btName (Bluetooth Paired)" to null)
                }
            }
        }

        // Both phone cameras are always last, so the list is never empty and index 0 is always
        // valid.
        choices.add("Phone rear camera" to null)
        choices.add("Phone front camera" to null)

        val labels = choices.map { it.first }.toTypedArray()
        // Preselects the entry whose SDK identifier matches the stored stable id, else index 0.
        // With no stored stable id, null matches null, so the first entry without an SDK
        // identifier is preselected.
        var selected = choices.indexOfFirst { it.second?.identifier == activity.userSelectedDeviceStableId }
            .takeIf { it >= 0 } ?: 0

        // Single-choice clicks only update selected; nothing is stored until the positive button,
        // and Back just closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle("Choose capture device")
            .setSingleChoiceItems(labels, selected) { _, which -> selected = which }
            .setNegativeButton("Back", null)
            .setPositiveButton("Use selected device") { _, _ ->
                val (label, identifier) = choices[selected]
                // Entries without an SDK identifier are told apart by label prefix: the two phone
                // cameras, then any Bluetooth hint.
                val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
                if (identifier == null) {
                    if (label.startsWith("Phone rear")) {
                        activity.userSelectedDeviceName = "Rear Camera"
                        activity.userSelectedDeviceStableId = null
                        prefs.edit().putString("selected_device_name", "Rear Camera").remove("selected_device_stable_id").putBoolean("selected_device_explicit", true).apply()
                        listener.onCaptureDeviceSelected(null, "Rear Camera", role)
                    } else if (label.startsWith("Phone front")) {
                        activity.userSelectedDeviceName = "Front Camera"
                        activity.userSelectedDeviceStableId = null
                        prefs.edit().putString("selected_device_name", "Front Camera").remove("selected_device_stable_id").putBoolean("selected_device_explicit", true).apply()
                        listener.onCaptureDeviceSelected(null, "Front Camera", role)
                    } else {
                        // Strips the suffix added above: "X (Bluetooth Paired)" becomes "X".
                        val btLabel = label.substringBefore(" (")
                        // Bluetooth-only hints use the device name as both name and stable id.
                        activity.userSelectedDeviceName = btLabel
                        activity.userSelectedDeviceStableId = btLabel
                        prefs.edit().putString("selected_device_name", btLabel).putString("selected_device_stable_id", btLabel).putBoolean("selected_device_explicit", true).apply()
                        listener.onCaptureDeviceSelected(btLabel, btLabel, role)
                    }
                } else {
                    // Rebuilt from the identifier so the stored name and stable id reflect the
                    // candidate at confirm time, not when the list was built.
                    val candidate = activity.buildDeviceCandidate(identifier)
                    activity.userSelectedDeviceName = candidate.name
                    activity.userSelectedDeviceStableId = candidate.stableId
                    prefs.edit().putString("selected_device_name", candidate.name).putString("selected_device_stable_id", candidate.stableId).putBoolean("selected_device_explicit", true).apply()
                    activity.updateSelectedDeviceUI()
                    listener.onCaptureDeviceSelected(candidate.stableId, candidate.name, role)
                }
                // Runs after every branch, so role selection finishes only once a device is
                // confirmed.
                completeEntryRoleSelection(role)
            }
            .show()
    }

    /**
     * Offers the remembered device; confirming reports it and completes role selection, Choose
     * another reopens the full chooser, and Back does nothing.
     */
    internal fun showRememberedCaptureDeviceConfirmation(role: String, remembered: String) {
        AlertDialog.Builder(activity)
            .setTitle("Use your last capture device?")
            .setMessage("Last used: $remembered\n\nChoose Use this device to continue, or Choose another to select different glasses or a phone camera. Nothing will start streaming.")
            .setNegativeButton("Back", null)
            .setNeutralButton("Choose another") { _, _ -> showCaptureDeviceChooser(role) }
            .setPositiveButton("Use this device") { _, _ ->
                val phoneCamera = remembered.equals("Front Camera", true) || remembered.equals("Rear Camera", true)
                // Phone cameras, matched case-insensitively by name, report a null id; other
                // devices report the activity's in-memory stable id, not one from preferences.
                listener.onCaptureDeviceSelected(
                    if (phoneCamera) null else activity.userSelectedDeviceStableId,
                    remembered,
                    role
                )
                completeEntryRoleSelection(role)
            }
            .show()
    }

    /**
     * Finishes a role pick: maps it to a display name, stores it in the activity and preferences,
     * then goes to the destination if the session allows, refreshes a restorable session, or shows
     * login.
     */
    internal fun completeEntryRoleSelection(role: String) {
        // Local helper shared by the direct path and the post-refresh path; its role parameter
        // shadows the outer one.
        fun proceedToDestination(role: String, uiRole: String) {
            activity.vantageSetupScreenLayout.visibility = View.GONE
            // The listener handles the destination; only LiveVantage also gets direct container
            // changes here.
            listener.onJourneyDestinationSelected(role)

            // For LiveVantage, shows the consumer home container, hides the root scroll view and
            // loads the requests.
            if (role == "LiveVantage") {
                activity.consumerHomeContainer.visibility = View.VISIBLE
                activity.rootScrollView.visibility = View.GONE
                activity.loadLiveVantageRequests()
            }

            // Guide mode gets a prompt naming the dashboard by display name, such as "Live Vantage
            // Host".
            if (activity.activeOperatorConversationMode == MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
                activity.a2aClient?.sendTextPrompt("SYSTEM_UI_UPDATE: User has landed on the $uiRole dashboard. Give a quick overview of the dashboard features.")
            }
        }

        // Any unlisted role maps to the last branch, so both "Watcher" and "Guest" show as
        // "Watch'er".
        val uiRole = when (role) {
            "Seeer" -> "See'er"
            "LiveVantage" -> "Live Vantage Host"
            "MissionRun" -> "Mission Run"
            else -> "Watch'er"
        }
        // Confirmed before the session check, so the listener hears about the role even when login
        // follows.
        listener.onRoleConfirmed(uiRole)

        // Role is kept in memory and preferences before authentication, so it survives a detour
        // through login.
        activity.currentRole = role
        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        prefs.edit().putString("selected_role", role).apply()

        // If userType is guest or authenticated, bypass login
        if (role == "Guest" || activity.secureSessionStore.hasAuthenticatedSession()) {
            // Guest skips every session check and goes straight to its destination.
            proceedToDestination(role, uiRole)
        } else if (activity.secureSessionStore.canAttemptSessionRestoration()) {
            activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                // As in dismissWelcomeExperience, refresh counts only if a token comes back and
                // the store then reports a session.
                val refreshed = activity.ensureFreshToken(false) != null
                if (refreshed && activity.secureSessionStore.hasAuthenticatedSession()) {
                    proceedToDestination(role, uiRole)
                } else {
                    activity.showLoginScreenFromEntry()
                }
            }
        } else {
            // Route to Authentication/Login Screen first!
            activity.showLoginScreenFromEntry()
        }
    }

    /**
     * Fades the chooser out and the login screen in, hiding every role container and bar that
     * exists.
     */
    internal fun showLoginScreenFromEntry() {
        // Returns before touching any view if initialize has not run, since the fade below needs
        // welcomeScreenLayout.
        if (!this::welcomeScreenLayout.isInitialized) return
        
        // Each activity container is checked before use, because this can run before the activity
        // has built them.
        if (activity.isConsumerHomeContainerInitialized()) {
            activity.consumerHomeContainer.visibility = View.GONE
        }
        if (activity.isMissionRunContainerInitialized()) {
            activity.missionRunContainer.visibility = View.GONE
        }
        if (activity.isVantageSetupScreenLayoutInitialized()) {
            activity.vantageSetupScreenLayout.visibility = View.GONE
        }
        
        activity.roleNavigationBar?.visibility = View.GONE
        activity.bottomAppNavigationBar?.visibility = View.GONE
        activity.topHamburgerButton?.visibility = View.GONE
        
        if (activity.isRootScrollViewInitialized()) {
            activity.rootScrollView.visibility = View.GONE
        }
        
        // Login starts transparent and 24 dp lower, then rises and fades in over 650 ms while the
        // chooser fades out in 450 ms.
        activity.loginScreenLayout.alpha = 0f
        activity.loginScreenLayout.translationY = 24f * activity.resources.displayMetrics.density
        activity.loginScreenLayout.visibility = View.VISIBLE
        
        welcomeScreenLayout.animate()
            .alpha(0f)
            .translationY(-16f * activity.resources.displayMetrics.density)
            .setDuration(450)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Restores the chooser's alpha and offset after hiding so showRoleChooserFromSetup
                // can show it at full opacity.
                welcomeScreenLayout.visibility = View.GONE
                welcomeScreenLayout.alpha = 1f
                welcomeScreenLayout.translationY = 0f
            }
            .start()

        activity.loginScreenLayout.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(650)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
            
        // Announces the sign-in prompt through the activity once both animations have started.
        activity.announceDeviceStatus("Sign in to continue to ThrallVISION.")
    }
}
