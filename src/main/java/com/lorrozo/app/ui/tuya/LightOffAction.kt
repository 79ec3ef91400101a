/*
 * Click handler that turns the given light off through the view model.
 */
package com.lorrozo.app.ui.tuya

import com.lorrozo.app.data.db.TuyaDeviceEntity

class LightOffAction(
    private val viewModel: TuyaViewModel,
    private val d: TuyaDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.light(d, false)
    }
}
