/*
 * Shows a panel where the signed-in party picks between accumulating earnings and requesting an
 * immediate payout for a photo-evidence task, and stores that choice on the server through
 * WalletSubmissionClient. bindMissionId fetches the mission's fulfillment context and passes it to
 * bind, which records the binding and token and then calls reload. reload fetches the server view,
 * retries or drops any locally drafted choice, and stores the result in view. A checkbox toggle
 * goes through save, which writes a draft before the network call. Each background thread captures
 * a generation number, and its UI callback applies results only if no newer request has bumped
 * that number.
 */
package com.obrotix.thrallvision.app.mission

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.obrotix.thrallvision.app.MainActivity
import okhttp3.Request
import org.json.JSONArray

/**
 * changed is called at the end of every render, so the host can re-read ready and receipt.
 */
class EvidencePayoutPreference(
    private val activity: MainActivity,
    private val changed: () -> Unit,
) : LinearLayout(activity) {
    /**
     * Holds at most one pending choice per key() as WalletPendingChoice JSON. It survives restarts
     * so reload can retry a save that never confirmed.
     */
    private val drafts = activity.getSharedPreferences("wallet-choice-retry-v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * binding and authToken are read in current(), which the validity lambda given to
     * WalletSubmissionClient also calls while that client runs on background threads.
     */
    @Volatile private var binding: WalletBinding? = null
    @Volatile private var authToken: String? = null
    /**
     * Null until a reload succeeds, and reset to null after any failed load or save.
     */
    private var view: WalletView? = null
    // Bumped on every new request so stale background results are ignored.
    private var generation = 0
    /**
     * True from the start of a load or save until its UI callback runs; while it is set, save
     * returns early and the checkbox stays disabled.
     */
    private var busy = false
    /**
     * Set while render changes isChecked, so the checkbox listener does not treat that
     * programmatic update as a user choice and call save.
     */
    private var rendering = false
    private val immediate = CheckBox(activity)
    private val status = TextView(activity)

    init {
        orientation = VERTICAL
        setPadding(18, 18, 18, 18)
        setBackgroundColor(Color.parseColor("#102239"))
        immediate.text = "Request immediate payout"
        immediate.isChecked = false
        immediate.textSize = 16f
        immediate.setTextColor(Color.WHITE)
        immediate.minHeight = (48 * resources.displayMetrics.density).toInt()
        immediate.setPadding(8, 12, 8, 12)
        addView(immediate)
        addView(text("Unchecked: accumulate eligible earnings for later payout. Checked: request payout only after evidence acceptance, verified commissioner payment capture and authorized payout eligibility. No money moves when selecting this or submitting evidence. No debit card is required to submit evidence."))
        status.textSize = 16f
        status.setTextColor(Color.parseColor("#A5F3FC"))
        addView(status)
        immediate.setOnCheckedChangeListener { _, checked ->
            if (!rendering) save(EvidencePayoutChoice.preference(checked))
        }
    }

    val receipt: WalletReceipt? get() = view?.intent
    /**
     * The view check fails when view is null. So ready means idle, same session, loaded, a
     * preference recorded and no receipt yet.
     */
    val ready: Boolean get() = !busy && current() && view?.legacyEvidenceSubmitted == false && receipt != null &&
        receipt?.receiptId == null

    private fun text(value: String) = TextView(activity).apply { text = value; textSize = 16f; setTextColor(Color.WHITE); setPadding(0, 12, 0, 12) }
    /**
     * Party, mission, assignment and task all go into the key, for example "p1:m1:a1:t1", so
     * drafts for different tasks or parties never overwrite each other.
     */
    private fun key(value: WalletBinding) = "${value.party}:${value.mission}:${value.assignment}:${value.task}"
    /**
     * Turns false as soon as the activity's party or token differs from what bind captured, for
     * instance after logout.
     */
    private fun current() = binding != null && activity.authenticatedPartyIdOrNull() == binding?.party &&
        activity.authenticatedTokenOrNull() == authToken

    private fun render() {
        rendering = true
        immediate.isChecked = EvidencePayoutChoice.checked(receipt?.preference)
        // Disabled once a receipt exists, or when view is null, because the legacy check is then
        // not equal to false.
        immediate.isEnabled = !busy && current() && receipt?.receiptId == null && view?.legacyEvidenceSubmitted == false
        rendering = false
        changed()
    }

    /**
     * Both methods bump generation so in-flight results are ignored. Only clear wipes every draft
     * and re-renders; release leaves drafts for a later reload.
     */
    fun clear() { generation++; binding = null; authToken = null; view = null; busy = false; drafts.edit().clear().apply(); render() }
    fun release() { generation++; binding = null; authToken = null; view = null; busy = false }

    fun bindMissionId(missionId: String) {
        val partyId = activity.authenticatedPartyIdOrNull() ?: return
        val token = activity.authenticatedTokenOrNull() ?: return
        val expected = generation + 1
        generation = expected
        busy = true
        status.text = "Checking Mission preference..."
        render()
        Thread {
            try {
                // The trailing slash is trimmed so the path below joins without a double slash.
                val serverUrl = checkNotNull(activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
                    .getString("server_url", "https://server.example")).trimEnd('/')
                val context = activity.httpClient.newCall(Request.Builder()
                    .url("$serverUrl/api/v1/mission-fulfillment")
                    .header("Authorization", "Bearer $token").build())
                    .execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("Check failed.")
                        val statuses = JSONArray(checkNotNull(response.body).string())
                        (0 until statuses.length()).map { statuses.getJSONObject(it) }.first {
                            it.optString("missionId").equals(missionId, true)
                        }.let { ActiveMissionContext.fromObservationStatus(it) }
                    }
                // The context must name a task and an assignment, and it must belong to the party
                // captured when the request started.
                if (context.taskId == null || context.assignmentId == null ||
                    context.fulfillerPartyId != partyId
                ) throw IllegalStateException("Check failed.")
                activity.runOnUiThread {
                    // Both the generation and the session are checked again, because the user may
                    // have switched accounts while the request ran.
                    if (expected == generation && activity.authenticatedPartyIdOrNull() == partyId &&
                        activity.authenticatedTokenOrNull() == token
                    ) { busy = false; bind(context) }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (expected == generation) {
                        busy = false
                        status.text = "Mission preference could not be confirmed. Reopen this evidence review after reconnecting."
                        render()
                    }
                }
            }
        }.start()
    }

    fun bind(context: ActiveMissionContext) {
        val partyId = activity.authenticatedPartyIdOrNull()
        val task = context.taskId
        val assignment = context.assignmentId
        // A non-PHOTO task or missing IDs hide the panel. The generation bump cancels any request
        // in flight.
        if (partyId == null || task == null || assignment == null || context.requiredEvidenceType != "PHOTO") {
            generation++; binding = null; view = null; visibility = View.GONE; render(); return
        }
        val next = WalletBinding(partyId, context.missionId, assignment, task)
        val nextToken = activity.authenticatedTokenOrNull()
        visibility = View.VISIBLE
        // A repeat bind for the same key and token keeps the current view. It reloads only if
        // nothing is loaded or loading; a loaded view is shown again (status, checkbox, listeners).
        if (binding == next && authToken == nextToken) { if (view == null && !busy) reload() else if (!busy) { showStatus(); render() }; return }
        // Drafts are cleared only when the party or token changes. A new mission for the same
        // session keeps other tasks' drafts, since each draft's key includes the task.
        if (binding?.party != null && (binding?.party != partyId || authToken != nextToken)) {
            drafts.edit().clear().apply()
        }
        binding = next
        authToken = nextToken
        // view is set to null so ready stays false until the new reload finishes.
        view = null
        reload()
    }

    private fun client(bindingValue: WalletBinding) = WalletSubmissionClient(activity.httpClient,
        checkNotNull(activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
            .getString("server_url", "https://server.example")),
        bindingValue, { activity.authenticatedTokenOrNull() }, { binding == bindingValue && current() })

    fun submissionClient(): WalletSubmissionClient {
        // Throws IllegalStateException if the session has changed since bind.
        check(current()); return client(checkNotNull(binding))
    }

    fun reload() {
        val bindingValue = binding ?: return
        val expected = generation + 1; generation = expected; busy = true
        status.text = "Checking authoritative preference and receipt..."; render()
        Thread {
            try {
                var server = client(bindingValue).get()
                // A draft that fails to parse is ignored but stays stored.
                drafts.getString(key(bindingValue), null)?.let { runCatching { gson.fromJson(it, WalletPendingChoice::class.java) }.getOrNull() }?.let { pending ->
                    when (pending.action(server, System.currentTimeMillis())) {
                        WalletPendingAction.RETRY_CHOICE_ONLY -> {
                            // The drafted choice is sent against the fresh server state, and the
                            // response replaces the intent shown.
                            val receipt = client(bindingValue).save(pending.choice, server)
                            server = server.copy(intent = receipt)
                            drafts.edit().remove(key(bindingValue)).apply()
                        }
                        WalletPendingAction.FORGET -> drafts.edit().remove(key(bindingValue)).apply()
                        WalletPendingAction.CONFLICT -> {
                            // The draft is removed before throwing, so the next reload does not
                            // hit the same conflict again.
                            drafts.edit().remove(key(bindingValue)).apply()
                            throw IllegalStateException("Another client or changed terms conflict with the pending choice. Review the saved preference.")
                        }
                    }
                }
                val defaultReady = client(bindingValue).withUncheckedDefault(server)
                // A result that arrives after a newer request or a session change is discarded,
                // leaving busy as the newer request set it.
                activity.runOnUiThread { if (expected == generation && current()) { view = defaultReady; busy = false; showStatus(); render() } }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (expected == generation) {
                        view = null; busy = false
                        status.text = "Preference or receipt could not be confirmed. Reconnect and check before submitting; no automatic upload or payout."
                        render()
                    }
                }
            }
        }.start()
    }

    private fun save(preference: String) {
        val bindingValue = binding ?: return
        val current = view ?: return
        // No save while another request runs, after the session changes, or once a receipt exists.
        if (busy || !current() || current.intent?.receiptId != null) return
        val expected = generation + 1; generation = expected; busy = true
        // commit writes synchronously before the thread starts, so a draft exists even if the
        // process dies mid-request. It stores the version (0 with no intent yet), the terms hash,
        // and an expiry of now plus 900000 ms (15 minutes).
        drafts.edit().putString(key(bindingValue), gson.toJson(WalletPendingChoice(
            preference, current.intent?.version ?: 0, current.terms.sha256,
            System.currentTimeMillis() + 15 * 60 * 1000))).commit()
        status.text = "Saving preference..."; render()
        Thread {
            try {
                val saved = client(bindingValue).save(preference, current)
                activity.runOnUiThread {
                    if (expected == generation && current()) {
                        // The draft is removed only after a confirmed save; after a failure it
                        // stays for reload to handle.
                        drafts.edit().remove(key(bindingValue)).apply()
                        view = current.copy(intent = saved); busy = false; showStatus(); render()
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (expected == generation) {
                        // view is set to null, which disables the checkbox and makes ready false
                        // until reload succeeds again.
                        view = null; busy = false
                        status.text = "Selection is not confirmed. Reconnect and check saved preference. No payout was sent."
                        render()
                    }
                }
            }
        }.start()
    }

    /**
     * Takes the receipt returned by a submission and shows it; throws if the session is no longer
     * current.
     */
    fun confirm(r: WalletReceipt) { check(current()); view = view?.copy(intent = r); showStatus(); render() }

    private fun showStatus() {
        val saved = receipt; val wallet = view
        // Cases are checked in order: legacy submission, then receipt, then recorded preference,
        // then the default text. Any preference other than "IMMEDIATE" is shown as accumulate.
        status.text = when {
            wallet?.legacyEvidenceSubmitted == true -> "Evidence already submitted without a preference. It cannot be relabelled by retrying."
            saved?.receiptId != null -> buildString {
                append("Evidence submitted successfully.\n")
                append(if (saved.acceptanceStatus == "AWAITING_REVIEW") "Commissioner review pending." else "Commissioner review recorded.")
                append("\nRecorded preference: ")
                append(if (saved.preference == "IMMEDIATE") "Immediate payout when eligible" else "Accumulate for later payout")
                append("\nReceipt: ").append(saved.receiptId).append('\n').append(saved.committedAtUtc)
                append("\nThis submission did not send a payout. Earned compensation requires verified acceptance, successful capture and financial finalization; delivery requires separate authorization and readiness.")
            }
            saved != null -> "Preference recorded: ${if (saved.preference == "IMMEDIATE") "Immediate payout when eligible" else "Accumulate for later payout"}. No payout has occurred."
            else -> "Unchecked means accumulate for later payout. No payout occurs now."
        }
    }
}
