/*
 * Switch listener that holds the setup binding, the fragment and a shared reference of its own
 * type. It forwards each checked-change event, with all of them, to SetupFragment's companion
 * handler.
 */
package com.fenvevia.smarttravel.fragments

import android.widget.CompoundButton
import com.fenvevia.smarttravel.databinding.FragmentSetupBinding
import kotlin.jvm.internal.Ref

class SetupCheckedListener(
    private val binding: FragmentSetupBinding,
    private val fragment: SetupFragment,
    private val flagRef: Ref.ObjectRef<SetupCheckedListener>,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        SetupFragment.onSwitchCheckedChanged(binding, fragment, flagRef, button, isChecked, )
    }
}
