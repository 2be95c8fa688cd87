/*
 * Runs as a foreground service whose notification uses channel geo_services_channel_01, and
 * creates that channel first on Android O and later, where channels are required. Binding
 * schedules a check that re-posts itself on the handler every DELAY ms for as long as running is
 * true. The startService and stopService overrides on this instance set running, so the chain ends
 * at the first check after stopService.
 */
package com.lorlero.simplywalking.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat

class GeoLocationForegroundWatcher : Service() {

    var running = false
    var DELAY: Long = 5000
    val channel_id = "geo_services_channel_01"
    /**
     * A Handler built with no argument uses the looper of the thread that constructs the service.
     */
    val handler = Handler()

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    channel_id,
                    "Check that the geo service is active while walking",
                    NotificationManager.IMPORTANCE_DEFAULT
                    )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            startForeground(
                    1,
                    NotificationCompat.Builder(this, channel_id)
                            .setContentTitle("")
                            .setContentText("")
                            .build()
                            )
        } else {
            startForeground(
                    1,
                    NotificationCompat.Builder(this, channel_id)
                            .setContentTitle("")
                            .setContentText("")
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build()
                            )
        }
    }

    override fun startService(service: Intent?): ComponentName? {
        running = true
        return super.startService(service)
    }

    override fun stopService(name: Intent?): Boolean {
        running = false
        return super.stopService(name)
    }


    /**
     * Binding returns no IBinder and only posts a new check chain. The first check runs after
     * DELAY even when running is false, and then the chain stops.
     */
    override fun onBind(intent: Intent): IBinder? {
        handler.postDelayed(StateCheckerRunnable(), DELAY)
        return null
    }

    inner class StateCheckerRunnable: Runnable {
        override fun run() {
            if (running) {
                handler.postDelayed(StateCheckerRunnable(), DELAY)
            }
        }
    }
}
