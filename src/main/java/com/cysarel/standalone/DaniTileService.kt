package com.cysarel.standalone

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import app.ui.ChatStore
import app.ui.TileServiceHelper
import app.ui.VoiceControl

/**
 * Quick-Settings tile for the background "Hey Dani" voice service. It shows whether the service is
 * on and a tap switches it. DaniVoiceService and VoiceControl.setVoiceNotify ask the system to
 * refresh it (TileServiceHelper.requestListening) whenever the service starts, stops or is toggled.
 */
class DaniTileService : TileService() {

  override fun onStartListening() {
    super.onStartListening()
    updateTileState()
  }

  override fun onClick() {
    super.onClick()
    // The tile switches the same preference as the drawer's "Speak when screen is off" toggle.
    val enabled = ChatStore.isVoiceNotifyServiceEnabled(this)
    VoiceControl.setVoiceNotify(this, !enabled)
    updateTileState()
    TileServiceHelper.requestListening(this)
  }

  private fun updateTileState() {
    val tile = qsTile ?: return
    // A temporary conversation service (preference off) does not count: the tile shows what a tap
    // switches.
    val on = ChatStore.isVoiceNotifyServiceEnabled(this)
    tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    tile.icon = Icon.createWithResource(this, R.drawable.ic_qs_dani)
    tile.label = getString(R.string.tile_label)
    tile.updateTile()
  }
}
