/*
 * Hilt module that builds the app-wide singletons: a lenient Gson, the cookie jar, an OkHttp
 * client with bearer auth and token refresh, Retrofit and the API service on top of it, the Room
 * database, and a network-state monitor. Each request passes through the auth interceptor, then
 * the Accept-header interceptor, then logging. On a 401, the auth interceptor refreshes tokens
 * under TokenManager's refreshLock using a separate client, saves the new pair and retries the
 * request once. TokenManager and the cookie jar are shared by the main and refresh clients.
 */
package com.zentalix.blizzard.di

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.util.CookieManager
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.TokenManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** The server, from the system property blizzard.base_url; runs and tests point it elsewhere. */
    private fun baseUrl(): String = System.getProperty("blizzard.base_url", "https://api.example/")

    /**
     * Lenient parsing accepts some malformed JSON instead of throwing; the same instance feeds
     * both the main Retrofit and the refresh Retrofit.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson =
        GsonBuilder()
            .setLenient()
            .create()

    @Provides
    @Singleton
    fun provideOkHttpClient(
        cookieJar: CookieJar,
        @ApplicationContext context: Context,
        sessionManager: SessionManager,
        tokenManager: TokenManager,
        gson: Gson,
    ): OkHttpClient {
        // Tests the debuggable bit in the manifest flags, so full body logging only happens in
        // debuggable builds and other builds log nothing.
        val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val logging = HttpLoggingInterceptor().apply {
            level = if (isDebuggable) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
            // Authorization values are masked in logged headers, so bearer tokens stay out of
            // debug logs.
            redactHeader("Authorization")
        }
        
        // header() replaces any Accept value a caller set rather than adding a second one.
        val acceptHeaderInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val requestWithHeaders = originalRequest.newBuilder()
                .header("Accept", "application/json")
                .build()
            chain.proceed(requestWithHeaders)
        }

        // Only /login, /refresh (rotation), and /logout skip the bearer.
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            val path = original.url.toString()
            // Matches substrings of the whole URL, query included; for example
            // .../api/v1/auth/refresh goes out with no Authorization header and is never retried
            // by the 401 handling below.
            val skipBearerOn = path.contains("/api/v1/auth/login") ||
                path.contains("/api/v1/auth/refresh") ||
                path.contains("/api/v1/auth/logout")
            val accessForRequest = if (!skipBearerOn) {
                // Falls back to peekAccessToken only when getAccessToken returns null; if both are
                // null the request is sent without a bearer.
                tokenManager.getAccessToken() ?: tokenManager.peekAccessToken()
            } else {
                null
            }
            val requestToProceed = original.newBuilder().apply {
                accessForRequest?.let { header("Authorization", "Bearer $it") }
            }.build()

            val response = chain.proceed(requestToProceed)

            // Only clear tokens when the server explicitly rejects the refresh token (401/403);
            // any other refresh failure keeps the session.
            if (response.code == 401 && !skipBearerOn && tokenManager.hasRefreshToken()) {
                // Serializes refreshes, so concurrent 401s trigger one refresh call; threads that
                // waited then take the check below.
                synchronized(tokenManager.refreshLock) {
                    val currentAccess = tokenManager.getAccessToken()
                    // Example: two calls both sent T1 and both got 401; the first refreshes to T2,
                    // and the second then sees T2 != T1 and retries with T2 without refreshing
                    // again.
                    if (currentAccess != null && currentAccess != accessForRequest) {
                        // Another thread already refreshed; rebuild with the fresh bearer and retry once.
                        response.close()
                        val retry = original.newBuilder()
                            .header("Authorization", "Bearer $currentAccess")
                            .build()
                        return@Interceptor chain.proceed(retry)
                    }
                    val refreshToken = tokenManager.getRefreshToken()
                    if (refreshToken != null) {
                        try {
                            // A bare client without these interceptors, so the refresh call cannot
                            // recurse into this interceptor; it still shares cookies and is
                            // rebuilt on each refresh.
                            val refreshClient = OkHttpClient.Builder()
                                .cookieJar(cookieJar)
                                .connectTimeout(15, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .writeTimeout(20, TimeUnit.SECONDS)
                                .build()
                            val refreshApiService = Retrofit.Builder()
                                .baseUrl(baseUrl())
                                .client(refreshClient)
                                .addConverterFactory(GsonConverterFactory.create(gson))
                                .build()
                                .create(BlizzardApiService::class.java)
                            // runBlocking bridges the suspend API into the interceptor's blocking
                            // thread; the lock is held until this returns or times out.
                            val refreshRsp = runBlocking {
                                refreshApiService.refreshToken(refreshToken)
                            }
                            // Success needs both an HTTP 2xx and success == true in the body,
                            // which also makes the !! below non-null.
                            if (refreshRsp.isSuccessful && refreshRsp.body()?.success == true) {
                                val tokens = refreshRsp.body()!!
                                tokenManager.saveTokens(
                                    tokens.accessToken,
                                    tokens.refreshToken,
                                    tokens.expiresIn
                                )
                                // The 401 response is closed before proceeding again so its
                                // connection is released.
                                response.close()
                                val retry = original.newBuilder()
                                    .header("Authorization", "Bearer ${tokens.accessToken}")
                                    .build()
                                return@Interceptor chain.proceed(retry)
                            } else {
                                // In every branch here the caller receives the original 401; only
                                // 401 and 403 from the refresh endpoint end the session.
                                when (refreshRsp.code()) {
                                    401, 403 -> {
                                        Log.w(
                                            "NetworkModule",
                                            "Refresh token rejected (${refreshRsp.code()}); signing out"
                                        )
                                        tokenManager.clearTokens()
                                        sessionManager.clearSession()
                                    }
                                    else -> {
                                        Log.w(
                                            "NetworkModule",
                                            "Refresh failed HTTP ${refreshRsp.code()}; keeping session"
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Network and parsing failures leave both tokens untouched.
                            Log.e("NetworkModule", "Refresh error (session kept)", e)
                        }
                    }
                }
            }
            // Reached whenever no retry was issued, returning the first response unclosed for the
            // caller to consume.
            response
        }

        // Application interceptors run in the order added, so the Accept and logging interceptors
        // see the bearer set by auth, and each retry passes through them again. These timeouts are
        // shorter than the refresh client's.
        return OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(authInterceptor)
            .addInterceptor(acceptHeaderInterceptor)
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * CookieManager is itself the CookieJar, so the main and refresh clients share one cookie
     * store.
     */
    @Provides
    @Singleton
    fun provideCookieJar(cookieManager: CookieManager): CookieJar = cookieManager

    /**
     * baseUrl() is read once here; as a singleton, later changes to the system property do not
     * reach this Retrofit.
     */
    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): BlizzardApiService =
        retrofit.create(BlizzardApiService::class.java)

    /**
     * Migrations chain schema versions 1 through 9. When no path exists,
     * fallbackToDestructiveMigration drops and recreates the tables, losing local data. The
     * callback overrides nothing.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): BlizzardDatabase =
        Room.databaseBuilder(context, BlizzardDatabase::class.java, "blizzard_database")
            .addMigrations(
                BlizzardDatabase.MIGRATION_1_2,
                BlizzardDatabase.MIGRATION_2_3,
                BlizzardDatabase.MIGRATION_3_4,
                BlizzardDatabase.MIGRATION_4_5,
                BlizzardDatabase.MIGRATION_5_6,
                BlizzardDatabase.MIGRATION_6_7,
                BlizzardDatabase.MIGRATION_7_8,
                BlizzardDatabase.MIGRATION_8_9
            )
            .addCallback(object : RoomDatabase.Callback() {})
            .fallbackToDestructiveMigration()
            .build()

    /**
     * Uses the application context, so this singleton does not keep an Activity alive.
     */
    @Provides
    @Singleton
    fun provideNetworkStateMonitor(@ApplicationContext context: Context): NetworkStateMonitor =
        NetworkStateMonitor(context)
}
