/*
 * Click handler that sends the stop command for the given curtain device.
 */
package com.lorrozo.app.ui.tuya

import com.lorrozo.app.data.db.TuyaDeviceEntity

class CurtainStopAction(
    private val viewModel: TuyaViewModel,
    private val d: TuyaDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.curtain(d, "stop")
    }
}
