/*
 * Click handler that turns the given light on through the view model.
 */
package com.lorrozo.app.ui.tuya

import com.lorrozo.app.data.db.TuyaDeviceEntity

class LightOnAction(
    private val viewModel: TuyaViewModel,
    private val d: TuyaDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.light(d, true)
    }
}
