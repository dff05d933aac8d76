/*
 * Builds the participant screen's two navigation surfaces in code: a five-item bottom bar laid
 * over the main frame, and a scrollable side drawer that holds navigation buttons, views moved in
 * by the caller, and three stream-setting spinners. Taps and spinner choices are not handled here;
 * they are passed to ParticipantNavigationListener as destinations or new compression and
 * frame-interval values. The drawer layout is not created here either: appDrawerLayout must be
 * assigned before setupDrawer runs, or the finished menu is built but never attached and the bar's
 * More item does nothing.
 */
package com.obrotix.thrallvision.app.navigation

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.obrotix.thrallvision.app.MainActivity

/**
 * Both setup methods cast activity to MainActivity for its background and spinner-styling helpers
 * and its saved settings, so passing any other Activity fails with a ClassCastException on the
 * first call.
 */
class ParticipantNavigationController(
    private val activity: Activity,
    private val listener: ParticipantNavigationListener
) {
    /**
     * Assigned from outside; every use first checks isInitialized, so a missing drawer silently
     * skips opening, closing and attaching instead of throwing.
     */
    lateinit var appDrawerLayout: androidx.drawerlayout.widget.DrawerLayout
    /**
     * Created by setupDrawer; it is the single column that every drawer row is added to, including
     * the version text added after it is attached.
     */
    lateinit var drawerMenu: LinearLayout
    /**
     * Set only at the end of setupBottomNavigation, after the bar is already in the container;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var bottomAppNavigationBar: LinearLayout

    /**
     * The bar is added to mainFrameLayoutContainer with bottom gravity and navHorizontalMargin on
     * both sides, so it floats over the frame's content rather than taking space from it.
     */
    fun setupBottomNavigation(mainFrameLayoutContainer: FrameLayout, navHorizontalMargin: Int) {
        val activityMain = activity as MainActivity
        val bottomNavLayout = LinearLayout(activity).apply {
            // The caller must make the bar VISIBLE through bottomAppNavigationBar; nothing in this
            // method shows it.
            visibility = View.GONE // Hidden by default
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER 
            setPadding(8, 8, 8, 8)
            background = activityMain.getRoundedCardBackground("#F0121A2B", 18f)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ).apply {
                setMargins(navHorizontalMargin, 0, navHorizontalMargin, 16)
            }
        }

        // Local helper that builds one tappable tile, an icon above its label, and wires the tap
        // to onClick; it is reused for all five items.
        fun bottomAppItem(icon: Int, label: String, onClick: () -> Unit): LinearLayout {
            return LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                contentDescription = label
                background = activityMain.getRoundedCardBackground("#263449", 12f)
                // Zero width with weight 1 splits the bar's width equally among the five tiles;
                // the 56 is in dp, so at density 2.0 the tile is 112 px tall, while margins and
                // paddings here are raw pixels.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    (56 * resources.displayMetrics.density).toInt(),
                    1f
                ).apply {
                    setMargins(3, 0, 3, 0)
                }
                
                val iv = ImageView(activity).apply {
                    setImageResource(icon)
                    // Tints the system drawable white so every icon matches the white label on the
                    // dark tile.
                    setColorFilter(Color.WHITE)
                    layoutParams = LinearLayout.LayoutParams(
                        (22 * resources.displayMetrics.density).toInt(),
                        (22 * resources.displayMetrics.density).toInt()
                    )
                }
                addView(iv)
                
                val tv = TextView(activity).apply {
                    text = label
                    textSize = 9f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                addView(tv)
                setOnClickListener { onClick() }
            }
        }

        // The tile labelled HOME sends ROLES; the drawer's Home entry is the one that sends HOME.
        bottomNavLayout.addView(bottomAppItem(android.R.drawable.ic_menu_sort_by_size, "HOME") { listener.onNavigate(NavigationDestination.ROLES) })
        bottomNavLayout.addView(bottomAppItem(android.R.drawable.ic_menu_camera, "Live POV") { listener.onNavigate(NavigationDestination.LIVE_POV) })
        bottomNavLayout.addView(bottomAppItem(android.R.drawable.ic_btn_speak_now, "Operator") { listener.onNavigate(NavigationDestination.OPERATOR_CHAT) })
        bottomNavLayout.addView(bottomAppItem(android.R.drawable.ic_menu_myplaces, "Contacts") { listener.onNavigate(NavigationDestination.CONTACTS) })
        // More does not navigate; it opens the drawer from the start edge, provided
        // appDrawerLayout is already set.
        bottomNavLayout.addView(bottomAppItem(android.R.drawable.ic_menu_more, "More") { if (::appDrawerLayout.isInitialized) appDrawerLayout.openDrawer(Gravity.START) })

        mainFrameLayoutContainer.addView(bottomNavLayout)
        bottomAppNavigationBar = bottomNavLayout
    }

    /**
     * The drawer content is stacked top to bottom as: six navigation buttons, the diagnostic
     * views, the resolution, quality and frame-rate spinners, the optional developer panel, the
     * session header and the version text. It is then wrapped in a ScrollView so a long list stays
     * reachable on short screens.
     */
    fun setupDrawer(diagnosticViews: List<View>, developerPanelCardView: View?, userSessionHeaderLayout: View) {
        val activityMain = activity as MainActivity
        drawerMenu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1A1A1A"))
            setPadding(40, 60, 40, 60)
            // These 300dp, start-gravity DrawerLayout params are meant for the drawer child; they
            // are handed to the ScrollView below, and drawerMenu receives plain frame params.
            layoutParams = DrawerLayout.LayoutParams((300 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START)
        }

        // Each button reports its destination and then closes the drawer, so the new screen is not
        // left covered.
        fun addDrawerButton(label: String, targetDest: NavigationDestination) {
            val btn = Button(activity).apply {
                text = label
                setTextColor(Color.WHITE)
                background = activityMain.getRoundedCardBackground("#3A3A3A", 12f)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 16)
                }
                setOnClickListener {
                    listener.onNavigate(targetDest)
                    if (::appDrawerLayout.isInitialized) appDrawerLayout.closeDrawer(Gravity.START)
                }
            }
            drawerMenu.addView(btn)
        }

        addDrawerButton("Operator Chat", NavigationDestination.OPERATOR_CHAT)
        addDrawerButton("Contacts", NavigationDestination.CONTACTS)
        addDrawerButton("Home (Consumer)", NavigationDestination.HOME)
        addDrawerButton("Diagnostics", NavigationDestination.DIAGNOSTICS)
        addDrawerButton("Video Settings", NavigationDestination.VIDEO_SETTINGS)
        addDrawerButton("Audio Link", NavigationDestination.META_AUDIO_SETUP)

        // A View that already has a parent cannot be added elsewhere, so each diagnostic view is
        // first detached from wherever the caller built it.
        diagnosticViews.forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            drawerMenu.addView(view)
        }

        val drawerMenuResolutionLabelText = TextView(activity).apply {
            text = "Target Resolution (Broadcaster Selected)"
            textSize = 10f
            setTextColor(Color.GRAY)
            setPadding(0, 8, 0, 2)
        }
        drawerMenu.addView(drawerMenuResolutionLabelText)

        val drawerMenuResolutionSpinner = Spinner(activity).apply {
            background = activityMain.getRoundedCardBackground("#2A2A2A", 6f)
            setPadding(20, 16, 20, 16)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
        }
        // The subclass only restyles the views the base adapter returns: white text for the closed
        // spinner, and white on dark grey with extra padding for dropdown rows.
        val resolutionAdapter = object : ArrayAdapter<String>(
            activity,
            android.R.layout.simple_spinner_item,
            listOf("LOW (360 x 640)", "MEDIUM (504 x 896)", "HIGH (720 x 1280)")
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getView(position, convertView, parent).apply { activityMain.safeStyleSpinnerView(this, Color.WHITE, null) }
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getDropDownView(position, convertView, parent).apply {
                    activityMain.safeStyleSpinnerView(this, Color.WHITE, Color.parseColor("#2A2A2A"))
                    setPadding(24, 20, 24, 20)
                }
            }
        }
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        drawerMenuResolutionSpinner.adapter = resolutionAdapter
        // Always starts on the HIGH entry; this spinner has no selection listener, so its choice
        // is not passed on.
        drawerMenuResolutionSpinner.setSelection(2)
        drawerMenu.addView(drawerMenuResolutionSpinner)

        val drawerMenuJpegLabelText = TextView(activity).apply {
            text = "Video Compression Quality (Broadcaster Selected)"
            textSize = 10f
            setTextColor(Color.GRAY)
            setPadding(0, 8, 0, 2)
        }
        drawerMenu.addView(drawerMenuJpegLabelText)

        val drawerMenuJpegSpinner = Spinner(activity).apply {
            background = activityMain.getRoundedCardBackground("#2A2A2A", 6f)
            setPadding(20, 16, 20, 16)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
        }
        val jpegAdapter = object : ArrayAdapter<String>(
            activity,
            android.R.layout.simple_spinner_item,
            listOf("Low (30% Quality)", "Medium (60% Quality)", "High (85% Quality, Clear)", "Ultra (95% Quality, HD)")
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getView(position, convertView, parent).apply { activityMain.safeStyleSpinnerView(this, Color.WHITE, null) }
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getDropDownView(position, convertView, parent).apply {
                    activityMain.safeStyleSpinnerView(this, Color.WHITE, Color.parseColor("#2A2A2A"))
                    setPadding(24, 20, 24, 20)
                }
            }
        }
        jpegAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        drawerMenuJpegSpinner.adapter = jpegAdapter
        // The saved quality is selected (85% by default); the spinner reports it again at its first layout.
        drawerMenuJpegSpinner.setSelection(listOf(30, 60, 85, 95).indexOf(activityMain.jpegQuality).takeIf { it >= 0 } ?: 2)
        // Each choice, including the one reported at first layout, reaches the listener as a
        // quality number, not as a position.
        drawerMenuJpegSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions follow the label order; for example "Medium (60% Quality)" is position
                // 1 and sends 60.
                val quality = when (position) {
                    0 -> 30
                    1 -> 60
                    2 -> 85
                    3 -> 95
                    else -> 85
                }
                listener.onUpdateJpegCompression(quality)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        drawerMenu.addView(drawerMenuJpegSpinner)

        val drawerMenuFpsLabelText = TextView(activity).apply {
            text = "Target Frame Rate (Broadcaster Selected)"
            textSize = 10f
            setTextColor(Color.GRAY)
            setPadding(0, 8, 0, 2)
        }
        drawerMenu.addView(drawerMenuFpsLabelText)

        val drawerMenuFpsSpinner = Spinner(activity).apply {
            background = activityMain.getRoundedCardBackground("#2A2A2A", 6f)
            setPadding(20, 16, 20, 16)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 12) }
        }
        val fpsAdapter = object : ArrayAdapter<String>(
            activity,
            android.R.layout.simple_spinner_item,
            listOf("15 FPS", "7 FPS", "24 FPS", "30 FPS", "2 FPS")
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getView(position, convertView, parent).apply { activityMain.safeStyleSpinnerView(this, Color.WHITE, null) }
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getDropDownView(position, convertView, parent).apply {
                    activityMain.safeStyleSpinnerView(this, Color.WHITE, Color.parseColor("#2A2A2A"))
                    setPadding(24, 20, 24, 20)
                }
            }
        }
        drawerMenuFpsSpinner.adapter = fpsAdapter
        // The saved interval is selected; by default index 3, "30 FPS", the 33ms interval.
        drawerMenuFpsSpinner.setSelection(listOf(66L, 142L, 41L, 33L, 500L).indexOf(activityMain.frameIntervalMs).takeIf { it >= 0 } ?: 3)
        // Works like the quality spinner, but sends a frame interval in milliseconds instead of a
        // rate.
        drawerMenuFpsSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each interval is about 1000 divided by the labelled rate, so 15 FPS gives 66 ms
                // and 2 FPS gives 500 ms; the list order is not sorted by speed.
                val fpsVal = when (position) {
                    0 -> 66L
                    1 -> 142L
                    2 -> 41L
                    3 -> 33L
                    4 -> 500L
                    else -> 41L
                }
                listener.onUpdateFpsLimit(fpsVal)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        drawerMenu.addView(drawerMenuFpsSpinner)

        // isFillViewport stretches a short menu to the drawer's full height, and reusing
        // drawerMenu's params gives the ScrollView the 300dp width and start gravity the
        // DrawerLayout needs to treat it as the drawer.
        val drawerMenuScrollView = ScrollView(activity).apply { 
            isFillViewport = true 
            layoutParams = drawerMenu.layoutParams
        }
        // ScrollView is a FrameLayout, so its single child needs frame params; wrap_content height
        // lets the menu grow past the screen and scroll.
        drawerMenu.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The panel is optional; when it is present, it is detached from its old parent before
        // being added, as with the diagnostic views.
        developerPanelCardView?.let { panel ->
            (panel.parent as? ViewGroup)?.removeView(panel)
            drawerMenu.addView(panel)
        }
        
        (userSessionHeaderLayout.parent as? ViewGroup)?.removeView(userSessionHeaderLayout)
        // The session header is moved from its current parent to the drawer, so it no longer
        // appears where the caller first placed it.
        drawerMenu.addView(userSessionHeaderLayout)

        drawerMenuScrollView.addView(drawerMenu)
        // Without an initialized appDrawerLayout the built menu is dropped here and no drawer
        // content is ever shown.
        if (::appDrawerLayout.isInitialized) appDrawerLayout.addView(drawerMenuScrollView)

        val drawerMenuVersionText = TextView(activity).apply {
            text = "ThrallVISION\nv1.0.76 • Build 630"
            textSize = 12f
            setTextColor(Color.GRAY)
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 24)
        }
        // Added after the menu is attached, but it still appears last in the drawer because it
        // joins the same drawerMenu column.
        drawerMenu.addView(drawerMenuVersionText)
    }
}
