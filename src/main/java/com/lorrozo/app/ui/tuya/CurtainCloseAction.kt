/*
 * Click handler that asks the view model to close the given curtain device.
 */
package com.lorrozo.app.ui.tuya

import com.lorrozo.app.data.db.TuyaDeviceEntity

class CurtainCloseAction(
    private val viewModel: TuyaViewModel,
    private val d: TuyaDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.curtain(d, "close")
    }
}
