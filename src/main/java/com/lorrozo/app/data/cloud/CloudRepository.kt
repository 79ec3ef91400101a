package com.lorrozo.app.data.cloud

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single DataStore instance for the "cloud" file, shared across all Context receivers.
 */
private val Context.cloudStore: DataStore<Preferences> by preferencesDataStore(name = "cloud")
