package com.zentalix.blizzard.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException

/**
 * Derives online state and a GOOD/POOR/OFFLINE quality from the active network plus a count of
 * recent transport failures, and publishes both as LiveData.
 */
class NetworkStateMonitor(private val context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isOnline = MutableLiveData<Boolean>()
    val isOnline: LiveData<Boolean> = _isOnline

    // Public network quality (GOOD/POOR/OFFLINE)
    private val _quality = MutableLiveData(ConnectivityQuality.OFFLINE)
    val qualityLive: LiveData<ConnectivityQuality> = _quality

    // Track network failures - use AtomicInteger for thread safety
    private val recentFailures = AtomicInteger(0)
    private val failureThreshold = 2 // After 2 real transport failures, mark as POOR
    @Volatile
    private var lastFailureTime = 0L
    /**
     * With a threshold of 2 and this 60 000 ms window, two transport failures give POOR until 60 s
     * after the latest one. After that, the next quality check clears the count and returns GOOD.
     */
    private val failureResetMs = 60_000L

    /**
     * Optional hook invoked when connectivity becomes reliable.
     */
    private var onBecameReliable: (() -> Unit)? = null
    fun setOnBecameReliableListener(listener: () -> Unit) {
        onBecameReliable = listener
    }

    @Volatile
    private var wasReliable: Boolean = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refresh()
        }

        override fun onLost(network: Network) {
            // A lost network counts as a full threshold of failures. A network that becomes
            // available soon after is reported POOR for up to 60 s, unless recordSuccess clears
            // the count first.
            recentFailures.set(failureThreshold)
            lastFailureTime = System.currentTimeMillis()
            refresh()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            refresh()
        }
    }

    init {
        // refresh runs before registration so both LiveData fields hold a value before any
        // callback arrives.
        refresh()
        registerNetworkCallback()
    }

    private fun registerNetworkCallback() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun unregister() {
        // Any exception is swallowed, so a repeated call or a call after a failed registration
        // does not throw.
        try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (e: Exception) {}
    }

    /**
     * Check initial network state
     */
    fun checkInitialState() {
        refresh()
    }

    /**
     * PUBLIC: Refresh cached online/quality values and notify observers.
     * Also invokes the became-reliable hook when the network recovered. Synchronized, so two threads
     * refreshing at once see one transition and the hook runs once.
     */
    @Synchronized
    fun refresh() {
        val online = isCurrentlyOnline()
        // postValue allows refresh to run on callback or request threads; observers get the value
        // later on the main thread.
        _isOnline.postValue(online)

        val q = computeQuality()
        _quality.postValue(q)

        // Detect recovery and call optional hook
        val reliable = q == ConnectivityQuality.GOOD
        // The hook fires only on the transition into GOOD, not on every GOOD refresh. init runs
        // refresh before a listener can be set, so a network that is already GOOD at construction
        // never triggers it.
        if (reliable && !wasReliable) {
            onBecameReliable?.invoke()
        }
        wasReliable = reliable
    }

    /**
     * PUBLIC: Full 3-state quality
     */
    fun quality(): ConnectivityQuality {
        return computeQuality()
    }

    /**
     * True if we have VALIDATED internet capability.
     */
    fun isCurrentlyOnline(): Boolean {
        // Below API 23 there is no VALIDATED capability, so any connected network counts as
        // online. On newer APIs the network must have both INTERNET and VALIDATED.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val info = connectivityManager.activeNetworkInfo
            info?.isConnected ?: false
        } else {
            val network = connectivityManager.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * RELIABLE connectivity check.
     * Returns TRUE if quality is GOOD.
     */
    fun isNetworkReliable(): Boolean {
        return computeQuality() == ConnectivityQuality.GOOD
    }

    private fun computeQuality(): ConnectivityQuality {
        // 1. OFFLINE
        if (!isCurrentlyOnline()) return ConnectivityQuality.OFFLINE

        // 2. Check recent failures
        val failures = recentFailures.get()
        if (failures >= failureThreshold) {
            val timeSinceFailure = System.currentTimeMillis() - lastFailureTime
            return if (timeSinceFailure < failureResetMs) {
                ConnectivityQuality.POOR
            } else {
                // The expired failure count is cleared here as a side effect, so quality() and
                // isNetworkReliable() also reset it.
                resetFailureCount()
                ConnectivityQuality.GOOD
            }
        }

        // 3. GOOD otherwise
        return ConnectivityQuality.GOOD
    }

    /**
     * Record a real network failure (timeout / DNS / conn error)
     */
    fun recordNetworkFailure() {
        recentFailures.incrementAndGet()
        lastFailureTime = System.currentTimeMillis()
        refresh()
    }

    /**
     * Only record a network failure if the error indicates transport issues
     * (timeout, connect reset, DNS, SSL). Do not change state for HTTP-level
     * errors like 404/401/403 or normal API failures.
     */
    fun recordTransportFailure(error: Throwable?) {
        // A null error is recorded as a failure; only a non-null error that is not transport-level
        // is ignored.
        if (error != null && !isTransportFailure(error)) return
        recordNetworkFailure()
    }

    /**
     * Resets failures
     */
    fun resetFailureCount() {
        recentFailures.set(0)
        lastFailureTime = 0L
    }

    /**
     * Called when a request succeeds -> network must be GOOD
     */
    fun recordSuccess() {
        resetFailureCount()
        refresh()
    }

    /**
     * More detailed quality info for debugging/display
     */
    fun getNetworkQualityInfo(): String {
        val q = quality()

        if (q == ConnectivityQuality.OFFLINE) return "Offline"

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "${q.label()} (failures: ${recentFailures.get()})"
        }

        val network = connectivityManager.activeNetwork ?: return q.label()
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return q.label()

        val isMetered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // The bandwidth is whatever the platform reports for the link and is shown as-is.
        val downKbps = caps.linkDownstreamBandwidthKbps
        val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        // Ethernet is labelled WiFi. Any other metered network is labelled Cellular, and an
        // unmetered non-WiFi network is labelled Unknown.
        val type = when {
            isWifi -> "WiFi"
            isMetered -> "Cellular"
            else -> "Unknown"
        }

        return "$type (${q.label()}, report ${downKbps}Kbps, failures: ${recentFailures.get()})"
    }

    companion object {
        // Walk the cause chain and detect transport-level exceptions that should
        // mark the network as POOR. HTTP-level failures (404, 401, etc.) are
        // not matched.
        fun isTransportFailure(error: Throwable): Boolean {
            var cur: Throwable? = error
            // Walks the cause chain so that a transport exception wrapped in another exception
            // still counts. Any IOException at any depth matches.
            while (cur != null) {
                when (cur) {
                    is SocketTimeoutException -> return true
                    is UnknownHostException -> return true
                    is SSLException -> return true
                    is IOException -> return true
                }

                // Some runtimes throw more specific exceptions that extend these
                // core classes but whose class names help us detect intent without
                // adding explicit imports.
                val cls = cur.javaClass.name
                // Name fragments also match exceptions outside the IOException hierarchy whose
                // class names contain them.
                if (cls.contains("ConnectException") || cls.contains("NoRouteToHost") || cls.contains("ProtocolException") || cls.contains("InterruptedIOException")) return true

                cur = cur.cause
            }
            return false
        }
    }
}
