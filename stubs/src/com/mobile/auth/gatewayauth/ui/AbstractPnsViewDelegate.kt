// Stand-in for the phone-number-auth SDK: told when the registered layout has been inflated.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View?)
}
