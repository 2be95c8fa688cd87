/*
 * Callback through which a dialog reports a changed value as text.
 */
package com.lorlero.simplywalking.common

interface IDialogValueChanged {
    fun valueChanged(value: String)
}
