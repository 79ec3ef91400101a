/*
 * Click handler that asks the view model to open the given curtain device.
 */
package com.lorrozo.app.ui.tuya

import com.lorrozo.app.data.db.TuyaDeviceEntity

class CurtainOpenAction(
    private val viewModel: TuyaViewModel,
    private val d: TuyaDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.curtain(d, "open")
    }
}
