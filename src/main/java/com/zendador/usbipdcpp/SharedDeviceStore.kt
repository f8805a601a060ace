package com.zendador.usbipdcpp

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice

/**
 * Persists the identity of every USB device the user has selected for sharing.
 *
 * Identity is `vendorId:productId:serialNumber`.  If the serial number cannot be read,
 * an empty string is used and the key degrades to VID:PID.
 *
 * Access to the underlying [SharedPreferences] is serialized via [writeLock].
 */
class SharedDeviceStore(
    context: Context
) {
    data class RememberedDevice(
        val vendorId: Int,
        val productId: Int,
        val serials: List<String>
    )

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Record that the user has selected this USB device for sharing. */
    fun remember(device: UsbDevice) {
        val key = keyOf(device)
        synchronized(writeLock) {
            val current = prefs.getStringSet(KEY_DEVICES, emptySet()) ?: emptySet()
            // The set returned by getStringSet must not be modified, so a copy is edited and
            // written back as a new set.
            val updated = current.toMutableSet()
            if (updated.add(key)) {
                prefs.edit().putStringSet(KEY_DEVICES, updated).apply()
            }
        }
    }

    /**
     * Remove every remembered entry for the VID:PID pair, including serial-specific entries.
     */
    fun forgetModel(vendorId: Int, productId: Int) {
        // The trailing colon keeps vendor 12, product 3 from matching keys for product 34.
        val prefix = "$vendorId:$productId:"
        synchronized(writeLock) {
            val current = prefs.getStringSet(KEY_DEVICES, emptySet()) ?: emptySet()
            val updated = current.filterNot { it.startsWith(prefix) }.toSet()
            // Filtering can only remove entries, so a size change means something was removed.
            if (updated.size != current.size) {
                prefs.edit().putStringSet(KEY_DEVICES, updated).apply()
            }
        }
    }

    /**
     * Removes all remembered shared USB device entries from preferences.
     */
    fun clear() {
        synchronized(writeLock) {
            prefs.edit().remove(KEY_DEVICES).apply()
        }
    }

    /** Returns true if a USB device with this VID:PID was previously marked for sharing. */
    fun isRemembered(device: UsbDevice): Boolean {
        val prefix = "${device.vendorId}:${device.productId}:"
        return synchronized(writeLock) {
            val set = prefs.getStringSet(KEY_DEVICES, emptySet()) ?: emptySet()
            set.any { it.startsWith(prefix) }
        }
    }

    /**
     * Returns all persisted remembered-device entries grouped by VID:PID.
     *
     * Each entry lists the distinct, sorted serials remembered for that model.
     */
    fun rememberedDevices(): List<RememberedDevice> {
        return synchronized(writeLock) {
            val set = prefs.getStringSet(KEY_DEVICES, emptySet()) ?: emptySet()
            val parsed = set.mapNotNull { key ->
                val parts = key.split(':', limit = 3)
                // Entries whose ids are not integers are skipped.
                val vendorId = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                val productId = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
                // An empty serial becomes null, so a model remembered without one gets an empty
                // serials list.
                val serial = parts.getOrNull(2)?.takeIf { it.isNotEmpty() }
                Triple(vendorId, productId, serial)
            }

            parsed
                .groupBy { it.first to it.second }
                .map { (id, items) ->
                    val (vendorId, productId) = id
                    val serials = items
                        .mapNotNull { it.third }
                        .distinct()
                        .sorted()
                    RememberedDevice(
                        vendorId = vendorId,
                        productId = productId,
                        serials = serials
                    )
                }
                .sortedWith(compareBy({ it.vendorId }, { it.productId }))
        }
    }

    private fun keyOf(device: UsbDevice): String {
        // A serial that throws or is null becomes empty, giving a key like "1234:5678:" that still
        // matches the model prefix.
        val serial = runCatching { device.serialNumber }.getOrNull().orEmpty()
        return "${device.vendorId}:${device.productId}:$serial"
    }

    private companion object {
        const val PREFS_NAME = "device_history"
        const val KEY_DEVICES = "shared_devices"
        /**
         * Held in the companion, so every instance that reads and writes the same preferences file
         * shares one lock across its read-modify-write steps.
         */
        val writeLock = Any()
    }
}
