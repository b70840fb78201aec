/*
 * Stores UI choices and cached catalog data in one private SharedPreferences file, keeping sets,
 * maps and lists as JSON text built by a new Gson instance on each call. Every save uses apply(),
 * so the disk write happens asynchronously, but later reads in the same process already see the
 * new value. Every getter falls back to null or an empty collection when its key is absent, and
 * the collection getters also do so when the stored JSON cannot be parsed.
 */
package com.zentalix.blizzard.util

import android.content.Context
import android.content.SharedPreferences
import com.zentalix.blizzard.data.api.ServiceCatalogItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "blizzard_prefs", Context.MODE_PRIVATE
    )

    fun saveLastSelectedRoute(route: String?) {
        // Passing a null route removes the key, so the getter returns null again afterwards.
        prefs.edit().putString("last_selected_route", route).apply()
    }

    fun getLastSelectedRoute(): String? {
        return prefs.getString("last_selected_route", null)
    }

    /**
     * Scopes the route to a tab by appending the tab name to the key: tab "north" writes
     * last_selected_route_north, which is separate from the untabbed key.
     */
    fun saveLastSelectedRoute(tab: String, route: String?) {
        prefs.edit().putString("last_selected_route_$tab", route).apply()
    }

    fun getLastSelectedRoute(tab: String): String? {
        return prefs.getString("last_selected_route_$tab", null)
    }

    fun saveSelectedRoutes(tab: String, routes: Set<String>) {
        val routesJson = com.google.gson.Gson().toJson(routes)
        prefs.edit().putString("selected_routes_$tab", routesJson).apply()
    }

    fun getSelectedRoutes(tab: String): Set<String> {
        val routesJson = prefs.getString("selected_routes_$tab", null)
        return if (routesJson != null) {
            try {
                // The set was saved as a JSON array, so it is read back as Array<String> and
                // turned into a set, which drops duplicates. Any parse error returns an empty set
                // instead of throwing.
                com.google.gson.Gson().fromJson(routesJson, Array<String>::class.java).toSet()
            } catch (e: Exception) {
                emptySet()
            }
        } else {
            emptySet()
        }
    }

    // Save and get shared selected routes (JSON)
    fun saveSharedSelectedRoutes(routes: Set<String>) {
        val routesJson = com.google.gson.Gson().toJson(routes)
        prefs.edit().putString("shared_selected_routes", routesJson).apply()
    }

    fun getSharedSelectedRoutes(): Set<String> {
        val routesJson = prefs.getString("shared_selected_routes", null)
        return if (routesJson != null) {
            try {
                com.google.gson.Gson().fromJson(routesJson, Array<String>::class.java).toSet()
            } catch (e: Exception) {
                emptySet()
            }
        } else {
            emptySet()
        }
    }

    // Search query shared across tabs
    fun saveSharedSearchQuery(query: String?) {
        prefs.edit().putString("shared_search_query", query).apply()
    }

    fun getSharedSearchQuery(): String? {
        return prefs.getString("shared_search_query", null)
    }

    fun saveServiceCatalogRevision(revision: Int) {
        prefs.edit().putInt("service_catalog_revision", revision).apply()
    }

    fun getServiceCatalogRevision(): Int {
        // Returns 0 until a revision has been saved.
        return prefs.getInt("service_catalog_revision", 0)
    }

    fun saveMobilizationModes(modesByOrg: Map<String, String>) {
        val json = com.google.gson.Gson().toJson(modesByOrg)
        prefs.edit().putString("mobilization_modes_json", json).apply()
    }

    fun getMobilizationModes(): Map<String, String> {
        val json = prefs.getString("mobilization_modes_json", null)
        if (json == null) return emptyMap()
        return try {
            // Gson parses into an untyped Map here, and the cast is unchecked, so entry types are
            // not verified at this point.
            com.google.gson.Gson().fromJson(json, Map::class.java) as Map<String, String>
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun saveServiceCatalogItems(items: List<ServiceCatalogItem>) {
        val json = com.google.gson.Gson().toJson(items)
        prefs.edit().putString("service_catalog_items_json", json).apply()
    }

    fun getServiceCatalogItems(): List<ServiceCatalogItem> {
        val json = prefs.getString("service_catalog_items_json", null)
        if (json == null) return emptyList()
        return try {
            // The TypeToken keeps the element type, so Gson builds ServiceCatalogItem objects
            // rather than generic maps. A null parse result becomes an empty list.
            val type = object : com.google.gson.reflect.TypeToken<List<ServiceCatalogItem>>() {}.type
            com.google.gson.Gson().fromJson<List<ServiceCatalogItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
